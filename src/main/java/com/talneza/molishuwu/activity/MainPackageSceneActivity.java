/*
 * Shows a scene as a draggable picture: a background image with each part image placed over it at
 * its own coordinates, and lets the user buy a part by tapping it. The scene and its part list
 * arrive as JSON strings in the intent and are parsed once in onCreate. One touch listener, set on
 * the background and on every part, both pans the shared layout and detects taps. A tap on an
 * unbought part opens a confirm dialog whose OK button posts the purchase on a worker thread, and
 * MyHandler, on the main looper, turns the reply state into a toast and, on success, redraws the
 * part.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.model.MainPackageScene;
import com.talneza.molishuwu.model.MainPackageScenePart;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageLoadingListenerMy;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainPackageSceneActivity extends BaseActivity implements View.OnTouchListener{
	/**
	 * lastX and lastY hold the previous move point for incremental panning, and firstX and firstY
	 * hold the touch-down point for tap detection; layoutWidth and layoutHeight are the background
	 * bitmap size and stay 0 until that bitmap loads.
	 */
	private int lastX,lastY,firstX,firstY,layoutWidth,layoutHeight;
	/**
	 * Index 0 is used as the visible width and index 1 as the visible height in every bound check
	 * below.
	 */
	private int[] windowArr = new int[2];
	private Context context;
	private LoadingDialog dialog;
	private DisplayUtil displayUtil = new DisplayUtil();
	private MainPackageScene scene = new MainPackageScene();
	private List<MainPackageScenePart> partList = new ArrayList<MainPackageScenePart>();
	private MyHandler handler;
	private ViewGroup mainLayout;
	private ImageLoadingListener grayListener;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and setFeatureInt
		// then installs the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		setContentView(R.layout.activity_main_package_scene);  
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title); 
		context = this;
		imageOptions = new ImageOptions().createOptions();
		grayListener = new ImageLoadingListenerMy().grayListener();
		imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, so init runs only on whichever screen reaches it
		// first.
		if (!imageLoader.isInited()) {imageLoader.init(ImageLoaderConfiguration.createDefault(context));}
		// Bound to the looper of the thread running onCreate, the main thread, so handleMessage
		// can touch views while the network call runs elsewhere.
		handler = new MyHandler(Looper.myLooper());
		dialog = new LoadingDialog(context, true, null);
		
		windowArr = displayUtil.GetDisplayWindow(MainPackageSceneActivity.this);
		scene = new JsonToModel().analyze(getIntent().getStringExtra("sceneString"), MainPackageScene.class);
		partList = new JsonToModelList().analyze(getIntent().getStringExtra("partListString"), MainPackageScenePart.class);
		
        findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        ViewGroup windowTitleLayout = (ViewGroup) findViewById(R.id.windowTitleLayout);
    	ViewGroup.LayoutParams windowTitleParams=windowTitleLayout.getLayoutParams();  
		// The title bar is pinned to the screen width, so it keeps that width even after the
		// window is resized to the image.
		windowTitleParams.width = windowArr[0];
		windowTitleLayout.setLayoutParams(windowTitleParams);
        ((TextView) findViewById(R.id.titleText)).setText(R.string.MainPackageScene);
        
        mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
        ImageView bgView = new ImageView(context);
        // The background shares the touch listener, so dragging anywhere pans the scene; it has no
        // tag, so a tap on it takes the null-part branch in onTouch.
        bgView.setOnTouchListener(this);
        mainLayout.addView(bgView);
        imageLoader.displayImage(context.getString(R.string.appIpUpload) + scene.getBgImg(), bgView, imageOptions, 
        		new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				layoutWidth = loadedImage.getWidth();
				layoutHeight = loadedImage.getHeight();
		        getWindow().setLayout(layoutWidth < windowArr[0] ? windowArr[0] : layoutWidth, 
		        		layoutHeight < windowArr[1] ? windowArr[1] : layoutHeight);
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {}
		});
        for (final MainPackageScenePart part : partList) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Left and top margins place each part at its scene coordinates relative to
            // mainLayout, so parts move with the background when it is panned.
            layoutParams.setMargins(part.getXPosition(), part.getYPosition(), 0, 0);
        	
        	ImageView imageView = new ImageView(context);
        	imageView.setLayoutParams(layoutParams);
        	imageView.setOnTouchListener(this);
        	// The tag carries the part to onTouch and, through the view sent in the reply message,
        	// to MyHandler.
        	imageView.setTag(part);
            mainLayout.addView(imageView);
            
        	// Parts with isBuy 1 load in normal colour; every other value loads through
        	// grayListener.
        	if (part.getIsBuy() == 1) {
        		imageLoader.displayImage(context.getString(R.string.appIpUpload) + part.getImagePath(), imageView, imageOptions);
        	} else {
        		imageLoader.displayImage(context.getString(R.string.appIpUpload) + part.getImagePath(), imageView, imageOptions, grayListener);
        	}
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {  
        case MotionEvent.ACTION_DOWN://获取手指第一次接触屏幕的坐标
        	lastX = (int) event.getRawX();//获取触摸事件触摸位置的原始X,Y坐标  
        	lastY = (int) event.getRawY();
        	firstX = lastX;
        	firstY = lastY;
			break;
		case MotionEvent.ACTION_MOVE://拖动中
            // Deltas are measured from the previous move, not from touch-down, so each event
            // shifts the layout only by the finger's travel since the last one.
            int dx = (int) event.getRawX() - lastX;
            int dy = (int) event.getRawY() - lastY;
            int l = mainLayout.getLeft() + dx;
            if (l > 0) {l = 0;}//防止移至边界外
            // With a 1500 wide image on a 1080 wide screen, l is held between -420 and 0. When the
            // image is narrower, or not loaded yet so layoutWidth is 0, the next check pins l at
            // 0.
            if (l < -(layoutWidth - windowArr[0])) {l = -(layoutWidth - windowArr[0]);}
            if (layoutWidth < windowArr[0]) {l = 0;}
            // The vertical position is bounded the same way using the heights.
            int t = mainLayout.getTop() + dy;
            if (t > 0) {t = 0;}
            if (t <= -(layoutHeight - windowArr[1])) {t = -(layoutHeight - windowArr[1]);}
            if (layoutHeight < windowArr[1]) {t = 0;}
            int r = l + layoutWidth;
            int b = t + layoutHeight;
            // Places mainLayout directly at the clamped offset, sized to the background bitmap.
            mainLayout.layout(l, t, r, b);
            lastX = (int) event.getRawX();
            lastY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			int dxUp = (int) event.getRawX() - firstX;
			int dyUp = (int) event.getRawY() - firstY;
			// A release close to the touch-down point counts as a tap
			if (Math.abs(dxUp) < 6 && Math.abs(dyUp) < 6) {
				// Null when the touched view is the background, which has no tag.
				final MainPackageScenePart part = (MainPackageScenePart) v.getTag();
				// A null part or any isBuy other than 0 only shows the
				// MainPackageSceneBuyAlertYesed toast and sends no request.
				if (part == null || part.getIsBuy() != 0) {
		        	Toast.makeText(context, R.string.MainPackageSceneBuyAlertYesed, Toast.LENGTH_SHORT).show();
				} else {
					// The custom content is set after show(), so it replaces the layout the dialog
					// installs when shown.
					final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
					Window window = alertDialog.getWindow();
					window.setContentView(R.layout.alert_dialog_sentence);
					TextView titleText = (TextView) window.findViewById(R.id.titleText); 
					TextView sentenceText = (TextView) window.findViewById(R.id.sentenceText); 
					titleText.setText(R.string.MainPackageSceneBuyAlertTitie);
					// The format string receives the price first, then the name.
					sentenceText.setText(String.format(getString(R.string.MainPackageSceneBuyAlertSentence), part.getPrice(), part.getName()));
					window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View btnView) {
							alertDialog.dismiss();
							// The loading dialog stays up until MyHandler has handled the reply,
							// whatever its outcome.
							dialog.show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
								        Map<String, Object> params = new HashMap<String, Object>();
								        params.put("partID", part.getId());
								        // The reply is parsed as JSON; a network error or a
								        // missing or non-integer state field throws and ends in
								        // message 9999.
								        String respStr = new MainService().post(context, "/data/itemScene/buySceneItemPart", params);
								        Message message = new Message();
								        message.what = new JSONObject(respStr).getInt("state");
								        // The touched view goes with the result so the handler can
								        // redraw that same part.
								        message.obj = v;
								        handler.sendMessage(message);
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(9999);
									}
								}
							}).start();
						}
					});
					window.findViewById(R.id.noBtn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View btnView) {
							alertDialog.dismiss();
						}
					});
				}
	        	// A tap returns false here without reaching performClick.
	        	return false;
			}
			break;
        }
		// Drags and all DOWN and MOVE events end here; returning true keeps the rest of the
		// gesture coming to this listener.
		v.performClick();
		return true;  
	}
	private class MyHandler extends Handler{
		public MyHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// State 0 marks the part bought in memory and reloads its image without a listener, so
			// it no longer gets the gray treatment.
			if (msg.what == 0) {
				ImageView imageView = (ImageView) msg.obj;
				MainPackageScenePart part = (MainPackageScenePart) imageView.getTag();
				part.setIsBuy(1);
        		imageLoader.displayImage(context.getString(R.string.appIpUpload) + part.getImagePath(), imageView, imageOptions, null);
	        	Toast.makeText(context, R.string.MainPackageSceneBuyAlertYes, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 2) {
	        	Toast.makeText(context, R.string.MainPackageSceneBuyAlertNoBuyed, Toast.LENGTH_LONG).show();
			} else if (msg.what == 4) {
	        	Toast.makeText(context, R.string.MainPackageSceneBuyAlertNoPrice, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
			}
			// The loading dialog is dismissed after every outcome.
			dialog.dismiss();
		}
	}
}
