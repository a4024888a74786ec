/*
 * Works like DownLoadingDialog and adds a cancel text to the layout. A click on that text does not
 * dismiss anything or call the cancel listener. It only sets the progress bar's tag from false to
 * true, so a download loop has to read the request through getProgressBar().getTag(). The
 * cancelable flag and listener still govern back-press cancelling of the inner dialog separately
 * from this tag.
 */
package com.talneza.molishuwu.weidgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talneza.yixiaobu.R;

public class DownLoadingDialogWithCancel extends Dialog {

    private RoundProgressBar progressBar;
    private Dialog loadingDialog;
    private TextView cancelText;

    public DownLoadingDialogWithCancel(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog_download_with_cancel, new LinearLayout(context), false);
        progressBar = (RoundProgressBar) v.findViewById(R.id.progressBar);
        // 进度条的 tag 标记是否已点击取消
        progressBar.setTag(false);
        cancelText = (TextView) v.findViewById(R.id.cancelText);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so after setProgressBar the tag lands on the
                // replacement bar.
                progressBar.setTag(true);
            }
        });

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
        // Only progress is reset here. A tag set to true by an earlier click stays true when the
        // dialog is shown again.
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
     * A replacement bar carries whatever tag it already has, so it should start at false for the
     * cancel check to work.
     */
    public void setProgressBar(RoundProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
