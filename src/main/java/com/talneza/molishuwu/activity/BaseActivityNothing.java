package com.talneza.molishuwu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talneza.molishuwu.util.ApplicationAttrs;

/**
 * Base of every screen. It keeps the screen in ApplicationAttrs' list from onCreate to onDestroy,
 * so closeAllActivity()/resetApp() can close it, and offers it as baseActivity to subclasses.
 */
public class BaseActivityNothing extends FragmentActivity {
    // Set before a subclass's onCreate body runs.
    protected BaseActivityNothing baseActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = this;
        ApplicationAttrs.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ApplicationAttrs.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
