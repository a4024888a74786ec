/*
 * Registers a new account from an email, nickname, password and a portrait file, then logs
 * straight in and opens the main screen. onCreate fixes one time-stamped PNG path in a
 * registration folder under external storage, and filePath and uri both point to it. The camera
 * and album flows write the portrait there, and onActivityResult shows an oval preview of it.
 * Pressing sign up checks the fields and starts a background thread. That thread uploads the form
 * with the file at filePath, saves the credentials, logs in and posts a result code to MyHandler,
 * which shows a toast on the main thread and closes the loading dialog.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.server.MainFileNoSessionService;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.BitmapUtil;
import com.talneza.molishuwu.util.EmailUtil;
import com.talneza.molishuwu.util.MacUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivityNothing implements OnClickListener {
    private Context context;
    private ImageView shotImg, portraitImg;
    private TextView signUpBtn;
    private EditText emailEdit, nickEdit, passwordEdit;
    private LoadingDialog dialog;
    /**
     * Copied from the edit boxes on the UI thread just before the registration thread starts,
     * which then reads these fields; filePath is set once in onCreate and reused for every upload
     * and crop.
     */
    private String email, nickName, password, filePath;
    /**
     * Request codes for startActivityForResult; the camera flow relaunches a crop under ALBUM, so
     * the camera and album paths both end in the same result branch.
     */
    private int CAMERA = 0, ALBUM = 1;
    /**
     * Receives result codes from the registration thread and turns them into toasts on the thread
     * that built it.
     */
    private MyHandler handler;
    /**
     * File URI for filePath, handed to the camera, the picker and the cropper as EXTRA_OUTPUT so
     * that each writes the portrait to the same file that registration uploads.
     */
    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_signup);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ((TextView) findViewById(R.id.titleText)).setText(R.string.SignUp);
        findViewById(R.id.returnBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        context = this;
        // Shown while registration runs; MyHandler dismisses it after every message, success or
        // failure.
        dialog = new LoadingDialog(context, false, null);
        // onCreate runs on the main thread, so this looper is the main one and handleMessage may
        // touch views and show toasts.
        handler = new MyHandler(Looper.myLooper());
        String uriDir = Environment.getExternalStorageDirectory() + getString(R.string.appDirectory) + "/portrait/regist/";
        File fileDir = new File(uriDir);
        // Creates the whole folder chain on first run so the camera and cropper have a place to
        // write the portrait.
        if (fileDir.exists() == false) {
            fileDir.mkdirs();
        }
        // Portrait file named after the current time, on the 24-hour clock so that no two times of
        // one day share a name
        String name = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance(Locale.getDefault())).toString() + ".png";
        // A photo taken at 14:05:09 gives a path ending in _140509.png inside the regist folder.
        filePath = uriDir + name;
        uri = Uri.fromFile(new File(filePath));
        portraitImg = findViewById(R.id.portraitImg);
        shotImg = findViewById(R.id.shotImg);
        signUpBtn = findViewById(R.id.signUpBtn);
        emailEdit = findViewById(R.id.emailEdit);
        nickEdit = findViewById(R.id.nickEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        shotImg.setOnClickListener(this);
        signUpBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signUpBtn:
                email = emailEdit.getText().toString();
                nickName = nickEdit.getText().toString();
                password = passwordEdit.getText().toString();
                // getText().toString() does not return null, so the empty-string checks do the
                // real work; a field of spaces passes this check.
                if (nickName == null || nickName.equals("") || email == null || email.equals("")
                        || password == null || password.equals("")) {
                    Toast.makeText(context, R.string.SignUpToastNone, Toast.LENGTH_SHORT).show();
                } else {
                    EmailUtil emailUtil = new EmailUtil();
                    // Only the address format is checked here; server state codes 2 and 4 get
                    // their own toasts in MyHandler.
                    if (emailUtil.isEmail(email) == false) {
                        Toast.makeText(context, R.string.SignUpToastEmail, Toast.LENGTH_SHORT).show();
                    } else {
                        dialog.show();
                        // Network calls run off the main thread; every outcome reaches the UI only
                        // through handler messages.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Map<String, Object> requestMap = new HashMap<>();
                                    requestMap.put("type", "1");
                                    requestMap.put("nickname", nickName);
                                    // Only the registration copy is trimmed; the saved preference
                                    // and the login request use email exactly as typed.
                                    requestMap.put("email", email.trim());
                                    requestMap.put("password", password);
                                    requestMap.put("languageID", "00000000000000000001");
                                    requestMap.put("deviceType", "73");
                                    requestMap.put("deviceMac", new MacUtil().getAddress(context));
                                    // Sends the form fields with the portrait file at filePath and
                                    // returns the response body, which must be JSON with an int
                                    // state or the catch below reports failure.
                                    String response = new MainFileNoSessionService().post(context, "/data/appuser/registerNew", filePath, requestMap);
                                    JSONObject obj = new JSONObject(response);
                                    int state = obj.getInt("state");
                                    // State 0 is success; any other state is forwarded unchanged
                                    // as the message code, so 2 and 4 map to specific toasts and
                                    // the rest to the server toast.
                                    if (state == 0) {
                                        // The credentials are saved before the login attempt, so
                                        // they remain stored even if that login fails.
                                        SharedPreferences preferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("email", email);
                                        editor.putString("password", password);
                                        editor.putInt("loginType", ApplicationAttrs.getInstance().getLoginNormal());
                                        editor.commit();
                                        // Log in right after a successful registration
                                        Map<String, Object> loginMap = new HashMap<>();
                                        loginMap.put("accountName", email);
                                        loginMap.put("password", password);
                                        response = new MainLoginService().post(context, "/data/loginV_2", loginMap);
                                        JSONObject object = new JSONObject(response);
                                        if (object.getInt("state") == 0) {
                                            new UserService().getMyself(context);
                                            ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginNormal());
                                            // The main screen starts and this one finishes before
                                            // the success message is posted; the toast and the
                                            // dialog dismissal still run afterwards on the main
                                            // looper.
                                            startActivity(new Intent(context, MainActivity.class));
                                            finish();
                                            handler.sendEmptyMessage(0);
                                        } else {
                                            // 9999 matches no specific branch in MyHandler, so a
                                            // failed login after a successful registration shows
                                            // the generic server toast, as does any exception
                                            // below.
                                            handler.sendEmptyMessage(9999);
                                        }
                                    } else {
                                        handler.sendEmptyMessage(state);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(9999);
                                }
                            }
                        }).start();
                    }
                }
                break;
            case R.id.shotImg:
                // Lets the user choose between camera and album; tapping outside closes it without
                // starting either.
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                Window window = alertDialog.getWindow();
                window.setContentView(R.layout.alert_dialog_photo);
                TextView camera = window.findViewById(R.id.cameraText);
                camera.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // With EXTRA_OUTPUT set, the camera writes the full photo to uri instead
                        // of returning it, which the crop step in onActivityResult then reads.
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(camera, CAMERA);
                        alertDialog.dismiss();
                    }
                });
                TextView album = window.findViewById(R.id.albumText);
                album.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent picture = new Intent(Intent.ACTION_GET_CONTENT);
                        picture.setType("image/*");
                        // These crop extras ask for a square 150 by 150 PNG; they take effect only
                        // in pickers that read them.
                        picture.putExtra("crop", "true");
                        picture.putExtra("aspectX", 1);
                        picture.putExtra("aspectY", 1);
                        picture.putExtra("outputX", 150);
                        picture.putExtra("outputY", 150);
                        picture.putExtra("scale", true);
                        picture.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                        picture.putExtra("return-data", false);
                        picture.putExtra("noFaceDetection", true);
                        // A picker that crops writes the image to uri instead of returning it in
                        // the intent, because return-data is false.
                        picture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(picture, ALBUM);
                        alertDialog.dismiss();
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera run does nothing, so no crop is started and the preview keeps its
        // previous image.
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            // Crop the captured photo; the result comes back as ALBUM
            Intent intent = new Intent("com.android.camera.action.CROP");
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
            startActivityForResult(intent, ALBUM);
        }
        // This branch runs for any result code, including a cancelled pick or crop; resultCode is
        // passed on to readPicked rather than checked here.
        if (requestCode == ALBUM) {
            try {
                BitmapUtil bitmapUtil = new BitmapUtil();
                // An image the picker returned as data is saved at filePath, which registration uploads.
                Bitmap bitmap = bitmapUtil.readPicked(this, resultCode, data, uri, filePath);
                // The oval shape is for the preview only; the file at filePath keeps whatever
                // readPicked saved there.
                bitmap = bitmapUtil.toOvalBitmap(bitmap);
                portraitImg.setImageBitmap(bitmap);
            } catch (Exception e) {
                // A failed read leaves the preview unchanged and registration uploads whatever
                // file exists at filePath.
                e.printStackTrace();
            }
        }
    }

    private class MyHandler extends Handler {
        public MyHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 0 is the success path; 2 and 4 are server registration states; every other code,
            // including 9999, falls through to the server toast.
            if (msg.what == 0) {
                Toast.makeText(context, R.string.SignUpToastSuccess, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                Toast.makeText(context, R.string.SignUpToastFailEmail, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                Toast.makeText(context, R.string.SignUpToastFailNick, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.toastServer, Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
        }
    }
}
