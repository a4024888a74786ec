/*
 * Shows how the word passed in the intent is written: a stroke video plays in a loop beside a
 * StrokeView for practice, and a switch hides the large sample text. The extras word, pinyin and
 * path drive it. With a path the video is played directly; otherwise a background thread asks the
 * server for the word's video id and downloads the mp4 into the app's cache folder. Either way the
 * thread sets uri and the font face, then posts 0 to MyHandler on success or 1 on any failure. The
 * handler then starts playback or shows a dialog that closes the screen.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.StrokeView;
import com.talneza.molishuwu.weidgets.SwitchButton;
import com.talneza.yixiaobu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StrokeActivity extends BaseActivity implements OnClickListener, OnCompletionListener, OnPreparedListener {
    private Context context;
    private StrokeView strokeView;
    private TextView wordText, exerciseText, showText, mTVCharName, mTvPinyin;
    private VideoView videoView;
    /**
     * Read from the intent extras; path, when present, is a video location used as is with no
     * server lookup.
     */
    private String word, pinyin, path;
    /**
     * Set by the loading thread before it posts message 0; play() reads it each time it starts the
     * video.
     */
    private Uri uri;
    /**
     * Loaded from assets on the loading thread together with uri, then applied to wordText when
     * message 0 arrives.
     */
    private Typeface face;
    private LoadingDialog dialog;
    private MyHandler handler;
    private SwitchButton showSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_stroke);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ((TextView) findViewById(R.id.titleText)).setText(R.string.write);
        findViewById(R.id.returnBtn).setOnClickListener(this);
        context = this;
        word = getIntent().getStringExtra("word");
        pinyin = getIntent().getStringExtra("pinyin");
        path = getIntent().getStringExtra("path");
        handler = new MyHandler(Looper.myLooper());
        dialog = new LoadingDialog(context, false, null);
        // Shown at once and dismissed by MyHandler when the loading thread reports either result.
        dialog.show();
        strokeView = findViewById(R.id.strokeView);
        wordText = findViewById(R.id.wordText);
        showSwitch = findViewById(R.id.showSwitch);
        exerciseText = findViewById(R.id.exerciseText);
        showText = findViewById(R.id.showText);
        mTVCharName = findViewById(R.id.tvCharName);
        mTvPinyin = findViewById(R.id.tvPinyin);
        exerciseText.setOnClickListener(this);
        showText.setOnClickListener(this);
        mTVCharName.setText(String.format(getString(R.string.writeChinese), word));
        mTvPinyin.setText(String.format(getString(R.string.writePinyin), pinyin));
        // A missing pinyin extra hides the pinyin line and replaces pinyin with a placeholder
        // string.
        if (pinyin == null) {
            pinyin = getString(R.string.writeNonePinyin);
            mTvPinyin.setVisibility(View.GONE);
        }
        videoView = findViewById(R.id.videoView);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        showSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the switch hides the sample text so the user practises without it;
                // unchecking shows it again.
                if (isChecked) {
                    wordText.setVisibility(View.GONE);
                } else {
                    wordText.setVisibility(View.VISIBLE);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A given path skips the server lookup and download entirely.
                    if (path != null) {
                        face = Typeface.createFromAsset(getAssets(), "SIMKAI.TTF");
                        uri = Uri.parse(path);
                        handler.sendEmptyMessage(0);
                    } else {
                        // Look up the stroke video id for the word and fetch it into the local cache
                        Map<String, Object> requestMap = new HashMap<>();
                        requestMap.put("word", word);
                        String response = new MainService().post(context, "/data/voice/getIDByWord", requestMap);
                        // The response's msg field is the video id, so the file is fetched as
                        // /voice/mp4/<id>.mp4; a null return is treated as failure.
                        String returnPath = new DownloadUtil().DownloadFileWithCache(context, "/voice/mp4/" + new JSONObject(response).getString("msg") + ".mp4");
                        if (returnPath != null) {
                            face = Typeface.createFromAsset(getAssets(), "SIMKAI.TTF");
                            // The playable URI is rebuilt from the app directory on external
                            // storage and the same relative path, rather than taken from
                            // returnPath.
                            uri = Uri.parse(Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory) + "/voice/mp4/" + new JSONObject(response).getString("msg") + ".mp4");
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Used by the handler on success and by the show button; it makes the view visible again after
     * exercise() hid it.
     */
    public void play() {
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(uri);
        videoView.start();
    }

    /**
     * Stops playback and clears the practice canvas, so the user writes on a blank StrokeView with
     * the video out of view.
     */
    public void exercise() {
        videoView.setVisibility(View.GONE);
        videoView.stopPlayback();
        strokeView.reset();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returnBtn:
                finish();
                break;
            case R.id.exerciseText:
                exercise();
                break;
            case R.id.showText:
                play();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with pause in onStop, so the video resumes when the screen returns to the
        // foreground.
        videoView.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.pause();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Restarting on completion makes the stroke video loop until exercise() stops it.
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        // Releases the practice view's resources before the activity itself is torn down.
        strokeView.onDestroy();
        super.onDestroy();
    }

    public class MyHandler extends Handler {
        public MyHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A result that arrives after this screen was destroyed (e.g. rotated) has no window
            // left to show in; the new screen runs its own lookup.
            if (getSupportFragmentManager().isDestroyed()) {
                return;
            }
            dialog.dismiss();
            if (msg.what == 0) {
                play();
                // The sample text is shown in the font loaded from assets.
                wordText.setText(word);
                wordText.setTypeface(face);
            } else {
                // Failure dialog: it cannot be cancelled and has only an OK button, so the user
                // can only leave the screen from it.
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setCancelable(false);
                alertDialog.show();
                Window window = alertDialog.getWindow();
                window.setContentView(R.layout.alert_dialog);
                TextView txt = window.findViewById(R.id.titleText);
                txt.setText(R.string.writeNone);
                View noBtn = window.findViewById(R.id.noBtn);
                noBtn.setVisibility(View.GONE);
                Button okBtn = window.findViewById(R.id.okBtn);
                okBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        finish();
                    }
                });
            }
        }
    }
}
