/*
 * A download progress dialog whose visible window is a second, inner Dialog. The constructor
 * inflates a layout holding a RoundProgressBar and sets it as the content of an inner Dialog
 * styled loadingDialog. The outer dialog, through super, and the inner one get the same cancelable
 * flag and cancel listener. show and dismiss act on the inner dialog, and setMax and setProgress
 * forward to the bar.
 */
package com.talneza.molishuwu.weidgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talneza.yixiaobu.R;

public class DownLoadingDialog extends Dialog {

    private RoundProgressBar progressBar;
    private Dialog loadingDialog;

    public DownLoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated against a throwaway LinearLayout with attachToRoot false, so its
        // root gets LinearLayout params without being attached to anything.
        View v = inflater.inflate(R.layout.loading_dialog_download, new LinearLayout(context), false);
        progressBar = (RoundProgressBar) v.findViewById(R.id.progressBar);

        loadingDialog = new Dialog(context, R.style.loadingDialog);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setOnCancelListener(cancelListener);
        loadingDialog.setContentView(v,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));

    }

    public void setMax(long max){
        this.progressBar.setMax(max);
    }

    public void setProgress(int progress){
        this.progressBar.setProgress(progress);
    }

    @Override
    public void show() {
        // Progress is reset to zero before each display, so a reused dialog does not open showing
        // the previous download's value.
        this.progressBar.setProgress(0L);
        this.loadingDialog.show();
    }

    @Override
    public void dismiss() {
        this.loadingDialog.dismiss();
    }


    public RoundProgressBar getProgressBar() {
        return progressBar;
    }


    /**
     * The new bar becomes the target of setMax, setProgress and show, but the view inside the
     * inner dialog remains the inflated one.
     */
    public void setProgressBar(RoundProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
