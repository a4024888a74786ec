/*
 * Handles being logged in elsewhere. While the activity is resumed, a receiver listens for the
 * "BeenLogout" broadcast, and a JSON "msg" extra with state 1 opens a dialog that cannot be
 * cancelled. The dialog's exit button clears the saved password and login type, resets app state
 * and opens WelcomeActivity. The relogin button repeats the login on a background thread, using
 * the stored login type. All UI work returns to the main thread through BaseHandler: code 1 shows
 * the dialog, 2 ticks a five-second countdown that clicks exit, 3 hides the loading dialog after
 * success, and 4 clicks exit after failure. Subclasses also get a permission-result handler that
 * explains a granted, denied or permanently denied request.
 */
package com.talneza.molishuwu.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.MacUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*  总页面控制器
 */

public class BaseActivity extends BaseActivityNothing {

    //region ==================Var==================
    private BaseHandler baseHandler;
    // 等待窗口
    private LoadingDialog baseDialog;
    // 其他登录时显示的窗口
    private AlertDialog baseAlertDialog;
    // 权限
    private String basePermission;
    //endregion

    //region ======================================WindowsControll==================================

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to the looper of the thread running onCreate, the UI thread, so
        // messages sent from the relogin thread run handleMessage there.
        baseHandler = new BaseHandler(Looper.myLooper());
        // One loading dialog is created here and reused; it is shown while relogin runs and
        // dismissed by message 3 or 4.
        baseDialog = new LoadingDialog(baseActivity, false, null);
    }

    /*
     *  显示信息
     */
    private void baseShowExitDialog() {
        // 必须是null或者不显示的时候才会显示 | 防止多次启动
        if (baseAlertDialog == null || !baseAlertDialog.isShowing()) {
            // AlertDialog
            baseAlertDialog = new AlertDialog.Builder(baseActivity).create();
            // Not cancelable, so the back key cannot close it; the user has to choose exit or
            // relogin, or let the countdown choose exit.
            baseAlertDialog.setCancelable(false);
            baseAlertDialog.show();
            // 窗口
            Window window = baseAlertDialog.getWindow();
            // The custom layout is set after show(), once the dialog has built its window, so it
            // replaces the default alert content.
            window.setContentView(R.layout.alert_dialog_sentence);
            // title
            TextView titleText = (TextView) window.findViewById(R.id.titleText);
            titleText.setText(R.string.alertTitle);
            // text
            TextView sentenceText = (TextView) window.findViewById(R.id.sentenceText);
            sentenceText.setText(R.string.alertOtherLogin);
            // okBtn | 我不用了
            final Button okBtn = (Button) window.findViewById(R.id.okBtn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null token clears every queued message, including the pending countdown
                    // tick, so a late tick cannot click this button a second time.
                    baseHandler.removeCallbacksAndMessages(null);
                    baseAlertDialog.dismiss();
                    // 清空密码
                    SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Storing null for a key in SharedPreferences removes it, so the next start
                    // has no saved password.
                    editor.putString("password", null);
                    // -1 is the same "no login type" value that the relogin thread checks before
                    // trying any login.
                    editor.putInt("loginType", -1);
                    // commit() writes synchronously, so the cleared values are on disk before the
                    // app state is reset and the welcome screen starts.
                    editor.commit();
                    // 重置
                    ApplicationAttrs.getInstance().resetApp();
                    // 退回第一页
                    startActivity(new Intent(baseActivity,WelcomeActivity.class));
                }
            });
            // noBtn | 重新登录
            Button noBtn = (Button) window.findViewById(R.id.noBtn);
            noBtn.setText(R.string.alertOtherLoginRelogin);
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Stops the countdown first, otherwise it would auto-click exit while the
                    // relogin request is still running.
                    baseHandler.removeCallbacksAndMessages(null);
                    baseAlertDialog.dismiss();
                    baseDialog.show();
                    // 执行登录
                    new Thread(new Runnable() {
                        @SuppressLint("SdCardPath")
                        @Override
                        public void run() {
                            // The login requests block, so they run off the UI thread; any
                            // exception (network, JSON parse, missing key) is printed and falls
                            // through to the failure message below.
                            try {
                                ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
                                Map<String, Object> loginMap = new HashMap<>();
                                // A value of -1 skips straight to failure; a normal or guest value
                                // takes its own branch, and any other value is treated as a
                                // third-party login type.
                                int loginType = applicationAttrs.getLoginType();
                                if (loginType != -1) {
                                    // 如果是普通登录
                                    if (loginType == applicationAttrs.getLoginNormal()) {
                                        // Credentials come from the in-memory user info, not from
                                        // the preferences that the exit path clears.
                                        loginMap.put("accountName", applicationAttrs.getUserInfo().getEmail());
                                        loginMap.put("password",applicationAttrs.getUserInfo().getPassword());
                                        // 发出请求并等响应
                                        String loginResponse = new MainLoginService().post(baseActivity, "/data/loginV_2", loginMap);
                                        // 登录成功
                                        if (new JSONObject(loginResponse).getInt("state") == 0) {
                                            // 提交一下登录状态
                                            Map<String, Object> checkLoginMap = new HashMap<String, Object>();
                                            // After a successful login, checkLogin sends the push
                                            // ID; its response is not read.
                                            checkLoginMap.put("pushID", applicationAttrs.getPushID());
                                            // 发出请求
                                            new MainService().post(baseActivity, "/data/user/checkLogin", checkLoginMap);

                                            // Message 3 only hides the loading dialog, and the
                                            // return skips the failure message at the end of
                                            // run().
                                            baseHandler.sendEmptyMessage(3);
                                            // 直接结束。登录成功的话就发一个登录成功的信号，退出登录就发一个信号！
                                            return;
                                        }
                                    } else if (loginType == applicationAttrs.getLoginGuset()) {
                                        // 该请求的参数
                                        loginMap.put("mac", new MacUtil().getAddress(baseActivity));
                                        loginMap.put("deviceType", "75");
                                        // 发出请求并等响应
                                        String loginResponse = new MainLoginService().post(baseActivity,"/data/visitorLogin", loginMap);
                                        // 登录成功
                                        if (new JSONObject(loginResponse).getString("id") != null) {
                                            // 提交一下登录状态
                                            Map<String, Object> checkLoginMap = new HashMap<String, Object>();
                                            // This is reached only when the response has an "id";
                                            // JSONObject.getString throws when the key is absent,
                                            // so such a response ends in the catch and the failure
                                            // message.
                                            checkLoginMap.put("pushID", applicationAttrs.getPushID());
                                            // 发出请求
                                            new MainService().post(baseActivity, "/data/user/checkLogin", checkLoginMap);

                                            baseHandler.sendEmptyMessage(3);
                                            // 直接结束。登录成功的话就发一个登录成功的信号，退出登录就发一个信号！
                                            return;
                                        }
                                    } else { // 如果都不是那么就是第三方登录
                                        // 获得登录
                                        SharedPreferences sharedPreferences = baseActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                                        // The social identity is read from the "UserInfo"
                                        // preferences; a missing entry becomes a null value in the
                                        // request map.
                                        String socialID = sharedPreferences.getString("socialID", null);
                                        String socialNickName = sharedPreferences.getString("socialNickName", null);
                                        String socialPortrait = sharedPreferences.getString("socialPortrait", null);
                                        // 该请求的参数
                                        loginMap.put("type", loginType);
                                        loginMap.put("socialID", socialID);
                                        loginMap.put("deviceType", "73");
                                        loginMap.put("nickName", socialNickName);
                                        loginMap.put("portrait", socialPortrait);
                                        // 发出请求并等响应
                                        String loginResponse = new MainLoginService().post(baseActivity,"/data/otherLoginForMoli", loginMap);
                                        // Success is state 0 or 1 together with a "msg" field; a
                                        // missing "state" or "msg" key throws and is reported as
                                        // failure.
                                        JSONObject loginJSONObject = new JSONObject(loginResponse);
                                        // 如果登录成功
                                        if ((loginJSONObject.getInt("state") == 0 || loginJSONObject.getInt("state") == 1) && loginJSONObject.getString("msg") != null) {
                                            // 提交一下登录状态
                                            Map<String, Object> checkLoginMap = new HashMap<>();
                                            checkLoginMap.put("pushID", applicationAttrs.getPushID());
                                            // 发出请求
                                            new MainService().post(baseActivity, "/data/user/checkLogin", checkLoginMap);

                                            // Same success path as the other two branches: hide
                                            // the loading dialog and skip the failure message.
                                            baseHandler.sendEmptyMessage(3);
                                            // 直接结束。登录成功的话就发一个登录成功的信号，退出登录就发一个信号！
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Only printed; execution continues to the failure message.
                                e.printStackTrace();
                            }
                            // 失败
                            Message msg = new Message();
                            // Message 4 carries okBtn, so the handler clicks exit on the UI
                            // thread: the credentials are cleared and WelcomeActivity opens.
                            msg.what = 4;
                            msg.obj = okBtn;
                            baseHandler.sendMessage(msg);
                        }
                    }).start();
                }
            });
            // 发送信息控制okBtn的提示
            Message msg = new Message();
            // Starts the countdown: arg1 counts elapsed seconds from 0, and the handler posts
            // itself again every second until it reaches 5.
            msg.what = 2;
            msg.obj = okBtn;
            msg.arg1 = 0;
            baseHandler.sendMessage(msg);
        }
    }
    // 权限回调
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Only the SD-card and record request codes set basePermission, which the rationale check
        // and the re-request below both use.
        if (requestCode == getResources().getInteger(R.integer.appPermissionSdCard)) {
            basePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else if (requestCode == getResources().getInteger(R.integer.appPermissionRecord)) {
            basePermission = Manifest.permission.RECORD_AUDIO;
        }
        // AlertDialog
        final AlertDialog alertDialog = new AlertDialog.Builder(baseActivity).create();
        // Not cancelable, so the result is always acknowledged through okBtn.
        alertDialog.setCancelable(false);
        alertDialog.show();
        // 窗口
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.alert_dialog_warn);
        // title
        TextView titleText = (TextView) window.findViewById(R.id.titleText);
        TextView warnText = (TextView) window.findViewById(R.id.warnText);
        Button okBtn = (Button) window.findViewById(R.id.okBtn);

        titleText.setText(R.string.alertTitle);
        // 被成功允许
        if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // text
            warnText.setText(R.string.alertYesPermission);
            // 设置点击事件
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        } else { // 被拒绝
            // 可以继续请求
            if (ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, basePermission)) {
                // text
                warnText.setText(R.string.alertNoPermissionNormal);
                // After an ordinary denial the rationale check returns true, so OK asks again with
                // the same requestCode, and the next result comes back into this method.
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // 再次向系统请求
                        ActivityCompat.requestPermissions(baseActivity,new String[]{basePermission}, requestCode);
                    }
                });
            } else {// 被永久拒绝
                // 调整宽度
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) warnText.getLayoutParams();
                // The permanent-denial text is widened to the full width and its line height is
                // multiplied by 1.3.
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                warnText.setLayoutParams(params);
                // text
                warnText.setText(R.string.alertNoPermissionNever);
                // 调整间距
                warnText.setLineSpacing(0, 1.3f);
                // noBtn
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only closes the dialog; there is no re-request in this case.
                        alertDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * The receiver is registered here and unregistered in onPause, so only the foreground activity
     * reacts; the two calls must stay paired, or unregisterReceiver throws for a receiver that was
     * never registered.
     */
    protected void onResume() {
        // 接收退出登录的广播
        // Only senders that hold the app's own signature permission reach it.
        registerReceiver(logoutReceiver, new IntentFilter("BeenLogout"), "com.talneza.yixiaobu.permission.BEEN_LOGOUT", null);
        super.onResume();
    }

    protected void onPause() {
        baseActivity.unregisterReceiver(logoutReceiver);
        super.onPause();
    }

    /**
     * Lets callers send codes to the handler, for example what 1 to open the exit dialog.
     */
    public BaseHandler getBaseHandler() {
        return baseHandler;
    }

    public class BaseHandler extends Handler {
        public BaseHandler(Looper looper) {
            super(looper);
        }

        /**
         * Dispatches the four codes that the dialog and the relogin thread use.
         */
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // 顶
            if (msg.what == 1) {
                baseShowExitDialog();
            } else if (msg.what == 2) {// 控制导出提示语的
                Button okBtn = (Button) msg.obj;
                // The label shows the seconds left: arg1 0 shows 5 and arg1 4 shows 1.
                okBtn.setText(String.format(getString(R.string.alertOtherLoginExit), 5 - msg.arg1));
                // 如果一切正常但是已经计数满5次了，直接就退出应用
                if (msg.arg1 == 5) {
                    // At arg1 5, about five seconds after the dialog opened, exit is clicked
                    // automatically; pressing either button earlier clears the queue, so this tick
                    // never arrives.
                    okBtn.performClick();
                } else { // 计数+1
                    Message msg1 = new Message();
                    msg1.what = 2;
                    msg1.obj = okBtn;
                    msg1.arg1 = msg.arg1 + 1;
                    // Each tick schedules the next one a second later with arg1 + 1, so arg1 runs
                    // from 0 to 5: six label updates in all.
                    baseHandler.sendMessageDelayed(msg1, 1000);
                }
            } else if (msg.what == 3) { // 取消dialog
                baseDialog.dismiss();
            } else if (msg.what == 4) {// 这是登录失败的消息。登录失败就直接点击退出按钮
                Button okBtn = (Button) msg.obj;
                // The exit path runs first (clear credentials, reset, open WelcomeActivity), then
                // the loading dialog is hidden.
                okBtn.performClick();
                baseDialog.dismiss();
            }
        }
    }

    // \要运行在UI线程\广播 | 用来管理被挤出去的情况的
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Expects extras holding a "msg" string of JSON; missing extras, a missing key or
                // bad JSON throw and are only printed.
                JSONObject dataJson = new JSONObject(intent.getExtras().getString("msg"));
                if (dataJson.getInt("state") == 1) {
                    // The dialog method itself refuses to open a second dialog while one is
                    // showing, so repeated broadcasts are harmless.
                    baseShowExitDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //endregion
}
