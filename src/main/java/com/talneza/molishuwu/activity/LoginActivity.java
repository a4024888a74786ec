/*
 * Checks the typed e-mail and password on the UI thread, then sends them to "/data/loginV_2" on a
 * new worker thread, which reports back through MyHandler. onClick writes the email and password
 * fields before it starts LoginThread, and LoginThread reads them from there. The loading dialog
 * is shown just before the thread starts and is dismissed in handleMessage, so every run of
 * LoginThread must end in one message, either 0 or 1.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.EmailUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Log in with e-mail and password. On success the login is saved in the prefs "UserInfo" (email,
 * password, loginType 2) for IndexActivity's auto-login, and MainActivity opens.
 */
public class LoginActivity extends BaseActivityNothing implements OnClickListener {
    private Context context;
    private EditText emailEdit, passwordEdit;
    private LoadingDialog dialog;
    private String email, password;
    /**
     * Built in onCreate on Looper.myLooper(), which is the UI thread's looper, so handleMessage
     * may safely touch the dialog, the toasts and the screens.
     */
    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView and setFeatureInt after it, because
        // Android throws if a feature is requested once content has been set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_login);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ((TextView) findViewById(R.id.titleText)).setText(R.string.login);
        context = this;
        dialog = new LoadingDialog(context, false, null);
        handler = new MyHandler(Looper.myLooper());
        emailEdit = findViewById(R.id.emailEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        findViewById(R.id.returnBtn).setOnClickListener(this);
        findViewById(R.id.signUpBtn).setOnClickListener(this);
        findViewById(R.id.forgetText).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returnBtn:
                finish();
                break;
            case R.id.forgetText:
                startActivity(new Intent(context, ForgetActivity.class));
                break;
            case R.id.signUpBtn:
                email = emailEdit.getText().toString();
                password = passwordEdit.getText().toString();
                // Only an exactly empty string is refused here, so input made of spaces passes
                // this check and goes on to EmailUtil.
                if (email.equals("") || password.equals("")) {
                    Toast.makeText(context, R.string.toastInput, Toast.LENGTH_SHORT).show();
                } else if (!new EmailUtil().isEmail(email)) {
                    Toast.makeText(context, R.string.toastEmail, Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog stays up until MyHandler gets the result, 0 or 1.
                    dialog.show();
                    new Thread(new LoginThread()).start();
                }
                break;
        }
    }

    private class LoginThread implements Runnable {
        @Override
        public void run() {
            try {
                Map<String, Object> requestMap = new HashMap<String, Object>();
                requestMap.put("accountName", email);
                requestMap.put("password", password);
                // A reply that is not JSON, or that has no int "state", throws inside the try and
                // ends as message 1, the same as a non-zero state.
                String response = new MainLoginService().post(context, "/data/loginV_2", requestMap);
                if (new JSONObject(response).getInt("state") == 0) {
                    // Saved only after a successful login, in the keys IndexActivity reads.
                    SharedPreferences.Editor editor = getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
                    editor.putString("email", email);
                    editor.putString("password", password);
                    editor.putInt("loginType", ApplicationAttrs.getInstance().getLoginNormal());
                    // commit() writes synchronously, which is acceptable here because this runs on
                    // the worker thread.
                    editor.commit();
                    // Runs after the prefs commit. If it throws, control goes to the catch and
                    // message 1 is sent, but the saved login stays in the prefs.
                    new UserService().getMyself(context);
                    ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginNormal());
                    handler.sendEmptyMessage(0);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on a non-zero state or on any exception, so the dialog is always dismissed.
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * 0: logged in, the screens before login close and MainActivity opens; 1: loginFail toast.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dialog.dismiss();
            if (msg.what == 0) {
                // This runs before MainActivity is started. MainActivity adds itself to the list
                // only in its own onCreate, so closeAllActivity cannot close it.
                ApplicationAttrs.getInstance().closeAllActivity();
                startActivity(new Intent(context, MainActivity.class));
                finish();
            } else {
                Toast.makeText(context, R.string.loginFail, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
