package com.talneza.molishuwu.weidgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talneza.yixiaobu.R;

/**
 * 等待窗口. As in DownLoadingDialog, what appears on screen is the inner loadingDialog; show and
 * dismiss forward to it. dismiss() may be called when nothing is showing.
 */
public class LoadingDialog extends Dialog {

    private Dialog loadingDialog;

    public LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, new LinearLayout(context), false);

        loadingDialog = new Dialog(context, R.style.loadingDialog);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setOnCancelListener(cancelListener);
        loadingDialog.setContentView(v,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        this.loadingDialog.show();
    }

    @Override
    public void dismiss() {
        this.loadingDialog.dismiss();
    }
}
