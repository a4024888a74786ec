/*
 * Replaces the user's portrait image. onCreate picks a time-stamped PNG path under the app's
 * portrait directory on external storage and shows the current portrait. The camera or the gallery
 * then writes a square-cropped image to that path. onActivityResult shows it as an oval preview,
 * and submit uploads the file at that path from a worker thread. The server's state code goes to a
 * main-looper handler, which refreshes the profile and closes the screen on success.
 */
package com.talneza.molishuwu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.BitmapUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class ModifyUserPortraitActivity extends BaseActivity implements OnClickListener {
	
	private ImageView headPhoto, photoButton, returnBtn;
	private Button submitButton;
	
	private LoadingDialog  dialog=null;
	private ModifyUserPortraitHandler modifyUserPortraitHandler;
	/**
	 * uri and filePath name the same file: camera, crop and gallery all write to uri, and submit
	 * reads filePath.
	 */
	private Uri uri;
	private String filePath;
	private Context context;
	/**
	 * Request codes: CAMERA for the raw photo, RESULT for any cropped or picked image. They
	 * differ, so onActivityResult runs at most one of its two branches per reply.
	 */
	private int CAMERA = 0,RESULT=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_modify_portrait);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
	    TextView textTitle=(TextView) findViewById(R.id.titleText);
		textTitle.setText(R.string.modifyPortrait); 
		context=this;
		dialog = new LoadingDialog(context,false,null);
		modifyUserPortraitHandler = new ModifyUserPortraitHandler(Looper.myLooper());
		
		String uriDir=Environment.getExternalStorageDirectory()+getString(R.string.appDirectory)+"/portrait/regist/";
        File fileDir=new File(uriDir);
        if(!fileDir.exists()){
        	// mkdirs creates every missing level of the path.
        	fileDir.mkdirs();
        }
        // "kk" is the 24-hour clock, so no two times of the same day give the same file name.
        String tempName = DateFormat.format("yyyyMMdd_kkmmss",
                Calendar.getInstance(Locale.CHINA)) + ".png";
        filePath=uriDir+tempName;
        uri = Uri.fromFile(new File(filePath));
		
		returnBtn =  (ImageView) findViewById(R.id.returnBtn);
		submitButton = (Button) findViewById(R.id.submit);
		headPhoto = (ImageView) findViewById(R.id.head_photo);
		photoButton = (ImageView) findViewById(R.id.head_shot);
		UserService userService = new UserService();
		// Shows the portrait currently on record until a new image is chosen.
		userService.getPortrait(context, headPhoto);
		
		headPhoto.setOnClickListener(this);
		photoButton.setOnClickListener(this);
        returnBtn.setOnClickListener(this);
        submitButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_shot:
			final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		    alertDialog.setCanceledOnTouchOutside(true);
		    alertDialog.show();
		    Window window = alertDialog.getWindow();
		    window.setContentView(R.layout.alert_dialog_photo);
		    TextView cameraText = (TextView) window.findViewById(R.id.cameraText);
		    cameraText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					// The camera writes the full photo to uri; the crop step in onActivityResult
					// then overwrites the same file.
					startActivityForResult(camera, CAMERA);
					alertDialog.dismiss();
				}
			});
		    TextView albumText = (TextView) window.findViewById(R.id.albumText);
		    albumText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The gallery pick asks for the crop directly. Its output is asked to go to uri
					// instead of coming back as data, and the reply arrives under RESULT, like the
					// camera path after cropping.
					Intent picture = new Intent(Intent.ACTION_GET_CONTENT, null);
					picture.setType("image/*");
					picture.putExtra("crop", "true");
		            picture.putExtra("aspectX", 1);
		            picture.putExtra("aspectY", 1);
		            // Crop output is 150 by 150 pixels, and aspectX and aspectY of 1 keep the
		            // selection square.
		            picture.putExtra("outputX", 150);
		            picture.putExtra("outputY", 150);
		            picture.putExtra("scale", true);
		            picture.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		            picture.putExtra("return-data", false);
		            picture.putExtra("noFaceDetection", true);
		            picture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		            startActivityForResult(picture, RESULT);
					alertDialog.dismiss();
				}
			});
			break;
		case R.id.returnBtn:
			finish();
			break;
		case R.id.submit:
			// The file exists only after an image was written to it, so submitting before choosing
			// one gives the no-portrait toast.
			if (filePath != null && !filePath.equals("")) {
				File file = new File(filePath);
				if (file.exists()) {
					dialog.show();
					new Thread(new ModifyUserPortraitThread()).start();
				} else {
					Toast.makeText(context, R.string.toast_portrait_none, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, R.string.toast_portrait_none, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera shot skips the crop, so no RESULT reply follows.
		if(requestCode == CAMERA && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            // The crop reads from uri and writes back to it, replacing the raw photo with the 150
            // by 150 square.
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 150);
            intent.putExtra("outputY", 150);
            intent.putExtra("scale", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            startActivityForResult(intent, RESULT);
        }
        // resultCode only decides whether data is read. If the file cannot be opened or decoded,
        // the error is logged and the current image stays.
        if (requestCode == RESULT) {
        	try {
        		// An image the picker returned as data is saved at filePath, which submit uploads.
        		Bitmap bitmap = new BitmapUtil().readPicked(this, resultCode, data, uri, filePath);
        		// toOvalBitmap turns the image into the round preview, and the default_avatar
        		// background shows in the 6-pixel padding around it.
        		bitmap = new BitmapUtil().toOvalBitmap(bitmap);
            	headPhoto.setBackgroundResource(R.drawable.default_avatar);
            	headPhoto.setPadding(6, 6, 6, 6);
            	headPhoto.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	private class ModifyUserPortraitHandler extends Handler {

		public ModifyUserPortraitHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// getMyself runs on its own thread because handleMessage runs on the main looper. The
			// activity finishes without waiting for it, so the refresh may end after the screen
			// has closed.
			if (msg.what == 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						new UserService().getMyself(context);
					}
				}).start();
				Toast.makeText(context, R.string.toast_portrait_success, Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(context, R.string.toast_portrait_fail, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.toastServer, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * 修改头像
	 */
	public class ModifyUserPortraitThread implements Runnable {

		@Override
		public void run() {
			try {
				// Uploads the file at filePath with no extra fields; a reply that is not JSON or
				// has no numeric state throws and becomes -1.
				String result=new MainFileService().post(context, "/data/appuser/imageSave",filePath,null);
				JSONObject object=new JSONObject(result);
				int state=object.getInt("state");
				modifyUserPortraitHandler.sendEmptyMessage(state);
			} catch (Exception e) {
				e.printStackTrace();
				modifyUserPortraitHandler.sendEmptyMessage(-1);
			}
		}
	}
	
}
