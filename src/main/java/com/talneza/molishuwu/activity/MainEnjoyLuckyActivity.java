/*
 * Runs a prize wheel screen: a swipe on the pointer spins it to a prize slot the server picked in
 * advance, and the win is then reported back and shown in a dialog. onCreate binds views, applies
 * skin bitmaps from external storage, starts the light-blinking loop and calls getData. getData's
 * worker thread fills enjoyLucky and resultItem, then sends MyHandler message 0 to refresh or 9999
 * to fail and close. The touch listener starts a RotateAnimation. Its listener saves the chosen
 * store item on another thread and sends message 1, which refetches data and opens the prize
 * dialog. Worker threads only replace the shared model fields and post messages; all view work
 * runs in MyHandler on the main looper.
 */
package com.talneza.molishuwu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talneza.molishuwu.model.EnjoyLucky;
import com.talneza.molishuwu.model.MainPackageItem;
import com.talneza.molishuwu.model.YxbImage;
import com.talneza.molishuwu.model.YxbImageItem;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.ShowTextView;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 幸运大转盘活动Activity
 */

public class MainEnjoyLuckyActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate and used by the worker threads for requests, and by
     * dialogs, toasts and the image loader.
     */
    private Context context;
    /**
     * Built in onCreate from the looper of the thread running onCreate, so messages posted from
     * worker threads are handled on the main thread.
     */
    private MyHandler handler;
    /**
     * Loading dialog shown while getData or saveLuck runs; dismissed by message 0 or by the
     * failure branch.
     */
    private LoadingDialog dialog;
    /**
     * The "Settings" preferences; only the isBgSound flag, default true, is read, to decide
     * whether background music plays.
     */
    private SharedPreferences preferences;
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader;

    private RelativeLayout bgLayout;
    private ShowTextView coinText, costText;
    private ImageView lightIv;
    private ImageView pointIv;
    private ImageView wheelImg;
    private ImageView luckyImg1, luckyImg2, luckyImg3, luckyImg4, luckyImg5, luckyImg6;

    /**
     * Plays the looping background music and the win sound; set to null in onDestroy, and message
     * 1 checks for that before doing anything.
     */
    private MusicPlayer rawPlayer;

    /**
     * Frame animation on the prize dialog's light image; started when the dialog opens and stopped
     * by the OK button or by onDestroy.
     */
    private AnimationDrawable animationDrawable;
    private ImageView lightImg;

    /**
     * Laps for the next spin, reassigned from the swipe duration on every accepted release (10, 7
     * or 4).
     */
    private int lap = 7;                // 转圈时候的圈数
    /**
     * Milliseconds per lap for the spin duration, also used as the blink interval of message 100,
     * so a quicker swipe also makes the lights blink faster until the next spin.
     */
    private int lapTime = 500;          // 随着指针转动的时长,单位毫秒
    /**
     * Tracks the light image's current visibility so message 100 can toggle it.
     */
    private boolean lightsOn = true;    // 灯亮
    /**
     * Pointer angle at rest in degrees, kept in 0..359 after each spin and used as the start angle
     * of the next animation.
     */
    private int startDegree = 0;        // 开始转动的角点,指向0度
    /**
     * True from the start of a spin until onAnimationEnd; while set, the touch listener ignores
     * every event, so a second spin cannot start mid-turn.
     */
    private boolean isAnimationing;     // 是否正在转动


    private Typeface face;
    /**
     * Replaced by each getData response on a worker thread and read on the main thread by the
     * touch listener and MyHandler.
     */
    private EnjoyLucky enjoyLucky;
    /**
     * Prize the current spin will land on, taken from the response list at its result index; its
     * store id is sent to saveLuck when the animation ends.
     */
    private MainPackageItem resultItem;

    /**
     * Default model objects give the touch listener and views non-null objects to read before the
     * first server response arrives.
     */
    public MainEnjoyLuckyActivity() {
        super();
        enjoyLucky = new EnjoyLucky();
        resultItem = new MainPackageItem();
        rawPlayer = new MusicPlayer();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enjoy_lucky);

        this.context = this;
        this.handler = new MyHandler(Looper.myLooper());
        this.dialog = new LoadingDialog(context, false, null);
        this.preferences = context.getSharedPreferences("Settings", MODE_PRIVATE);

        // The image loader is a shared singleton; it is initialised with default settings only
        // when nothing has initialised it yet.
        imageOptions = new ImageOptions().createLoadingTransparentOptions();
        imageLoader = ImageLoader.getInstance();
        if(!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }


        // The back button only closes the screen; onDestroy then releases the player and the
        // views.
        findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        bgLayout = (RelativeLayout) findViewById(R.id.bgLayout);
        coinText = (ShowTextView) findViewById(R.id.coinText);
        costText = (ShowTextView) findViewById(R.id.costText);
        lightIv = (ImageView) findViewById(R.id.light);
        pointIv = (ImageView) findViewById(R.id.point);
        wheelImg = (ImageView) findViewById(R.id.wheelImg);
        luckyImg1 = (ImageView) findViewById(R.id.luckyImg1);
        luckyImg2 = (ImageView) findViewById(R.id.luckyImg2);
        luckyImg3 = (ImageView) findViewById(R.id.luckyImg3);
        luckyImg4 = (ImageView) findViewById(R.id.luckyImg4);
        luckyImg5 = (ImageView) findViewById(R.id.luckyImg5);
        luckyImg6 = (ImageView) findViewById(R.id.luckyImg6);


        // Custom font from the app assets, reused for both counters and for the prize name in the
        // win dialog.
        face = Typeface.createFromAsset(getAssets(), "DFPSHAONVW5-GB.TTF");

        coinText.setTypeface(face);
        coinText.setTextSize(12);
        coinText.setTwoTextColor(ContextCompat.getColor(context,R.color.enjoyLuckyFont1),
                ContextCompat.getColor(context,R.color.enjoyLuckyFont2));
        coinText.setBorderWidth(9);

        costText.setTypeface(face);
        costText.setTextSize(15);
        costText.setTwoTextColor(ContextCompat.getColor(context,R.color.enjoyLuckyFont1),
                ContextCompat.getColor(context,R.color.enjoyLuckyFont2));
        costText.setBorderWidth(9);


        // Skins the wheel from images stored earlier. The entry coded "lucky" in the shared image
        // list names files under the app directory on external storage, and each item's code (bg,
        // light, point, wheel) picks the view it goes to. Unknown codes and files that fail to
        // decode are skipped, leaving the layout's own images, and any exception is only logged.
        try {
            YxbImage lucky = null;
            List<YxbImage> yxbImageList = ApplicationAttrs.getInstance().getImageList();
            for(YxbImage yxbImage : yxbImageList) {
                if(yxbImage.getCode().equals("lucky")) {
                    lucky = yxbImage;
                    break;
                }
            }
            if(lucky != null) {
                String dirPath = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
                for(YxbImageItem item : lucky.getItemList()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(dirPath + item.getPathAndroid());
                    if(bitmap != null) {
                        if(item.getCode().equals("bg")) {
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                            // setBackground exists from API 16; older versions need the deprecated
                            // call.
                            if(Build.VERSION.SDK_INT >= 16) {
                                bgLayout.setBackground(drawable);
                            } else {
                                //noinspection deprecation
                                bgLayout.setBackgroundDrawable(drawable);
                            }
                        } else if(item.getCode().equals("light")) {
                            lightIv.setImageBitmap(bitmap);
                        } else if(item.getCode().equals("point")) {
                            pointIv.setImageBitmap(bitmap);
                        } else if(item.getCode().equals("wheel")) {
                            wheelImg.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Spins the pointer on a swipe. The listener returns true for every event; consuming
        // ACTION_DOWN is what makes the view deliver the matching ACTION_UP here.
        pointIv.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private long downTime;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // isAnimationing 为真代表正在转动，不响应触摸时间
                if(!isAnimationing) {
                    switch (event.getAction()) {
                        // Records when and where the finger went down; the release branch derives
                        // swipe distance and duration from these.
                        case MotionEvent.ACTION_DOWN: {
                            downTime = System.currentTimeMillis();
                            // 获取触摸时候的坐标
                            downX = event.getRawX();
                            downY = event.getRawY();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            // Release checks run in order: too few coins, then no draws left, then
                            // too short a move. Any of them ends the gesture without a spin.
                            if (enjoyLucky.getCoinNum() < enjoyLucky.getLuckDrawPrice()) {
                                Toast.makeText(context, R.string.MainEnjoyLuckyCoinLess, Toast.LENGTH_SHORT).show();
                                // 当前金币数不足，弹出 氪金提示
                            } else {
                                // Remaining draws are getLuckyNumMax minus getLuckyNum; zero or
                                // fewer shows a toast and stops here.
                                if((enjoyLucky.getLuckyNumMax() - enjoyLucky.getLuckyNum()) <= 0) {
                                    // 没有剩余抽奖次数
                                    Toast.makeText(context, R.string.MainEnjoyLuckyNumNone, Toast.LENGTH_LONG).show();
                                } else {
                                    // 触摸截止的时候坐标
                                    float upX = event.getRawX();
                                    float upY = event.getRawY();

                                    // 默认不反向旋转；触摸前后的坐标移动范围太小时不转动
                                    boolean isReDirection = false;
                                    // A move under 150 pixels on both axes counts as a tap: break
                                    // leaves the switch with no spin and no toast.
                                    if (Math.abs(downX - upX) < 150 && Math.abs(downY - upY) < 150)
                                        break;

                                    // 判断是否需要反向旋转
                                    if (startDegree < 90 || startDegree > 270) {
                                        // Which horizontal direction turns the pointer
                                        // counterclockwise depends on where it rests. For angles
                                        // below 90 or above 270, a swipe to the left reverses;
                                        // between 90 and 270, a swipe to the right does.
                                        if ((downX - upX) > 0) isReDirection = true;
                                    }
                                    if (startDegree > 90 && startDegree < 270) {
                                        if ((downX - upX) < 0) isReDirection = true;
                                    }
                                    // At exactly 90 or 270 vertical movement decides instead: an
                                    // upward swipe reverses at 90 and a downward swipe reverses at
                                    // 270.
                                    if (startDegree == 90) {
                                        if ((downY - upY) > 0) isReDirection = true;
                                    }
                                    if (startDegree == 270) {
                                        if ((downY - upY) < 0) isReDirection = true;
                                    }

                                    // 判断指针旋转期间的圈数。
                                    // 根据滑动的时长决定圈数和每圈时长
                                    long delayItem = 200;
                                    // Press-to-release time picks the speed: under 200 ms gives 10
                                    // laps of 500 ms, under 400 ms gives 7 laps of 700 ms,
                                    // otherwise 4 laps of 900 ms.
                                    long delayTime = System.currentTimeMillis() - downTime;
                                    if (delayTime < delayItem * 1) {
                                        lap = 10;
                                        lapTime = 500;
                                    } else if (delayTime < delayItem * 2) {
                                        lap = 7;
                                        lapTime = 700;
                                    } else {
                                        lap = 4;
                                        lapTime = 900;
                                    }

                                    // 六个Item的中心角度，作为最终停止点
                                    int[] degree = {30, 90, 150, 210, 270, 330};
                                    // 从六个item中选取一个作为结果
                                    int index = enjoyLucky.getResultIndex();
                                    // The swipe does not choose the prize: the server's result
                                    // index selects the centre angle 30 + 60 * index. The index
                                    // must be 0 to 5, or the array lookup throws.
                                    int endDegree = degree[index];

                                    // 基于最终角度，结合转圈圈数，计算动态角度
                                    int extraDegree = endDegree - startDegree;
                                    // Both directions land on endDegree. Clockwise from 0 to slot
                                    // 2 (150) with 7 laps: extraDegree 150, nextDegree 7 * 360 +
                                    // 150 = 2670. Reversed: extraDegree -150, nextDegree -(2520 -
                                    // 150) = -2370, and -2370 is also 150 modulo 360.
                                    if (isReDirection) {
                                        extraDegree = -extraDegree;
                                    }
                                    int nextDegree = lap * 360 + extraDegree;
                                    if (isReDirection) {
                                        nextDegree = -nextDegree;
                                    }

                                    // Rotates about the image centre; a negative end angle turns
                                    // counterclockwise.
                                    final RotateAnimation rotateAnimation
                                            = new RotateAnimation(
                                            startDegree, startDegree + nextDegree,
                                            Animation.RELATIVE_TO_SELF, 0.5f,
                                            Animation.RELATIVE_TO_SELF, 0.5f);
                                    // 更新开始位置
                                    startDegree = (startDegree + nextDegree) % 360;
                                    // Java's % keeps the sign of the dividend, so a reversed spin
                                    // gives a negative remainder. For example -2370 % 360 = -210,
                                    // and adding 360 gives 150.
                                    if (startDegree < 0) startDegree += 360;
                                    // 计算旋转动画所需的时长
                                    long millis = (lap + extraDegree / 360) * lapTime;
                                    // extraDegree stays between -330 and 330, so the integer
                                    // division extraDegree / 360 is 0 and the duration is lap *
                                    // lapTime, for example 7 * 700 = 4900 ms. Fill-after holds the
                                    // pointer at its final angle, which equals the new
                                    // startDegree, and the decelerate interpolator eases it to a
                                    // stop.
                                    rotateAnimation.setDuration(millis);
                                    rotateAnimation.setFillAfter(true);
                                    rotateAnimation.setInterpolator(new DecelerateInterpolator());

                                    rotateAnimation.setAnimationListener(animationListener);

                                    pointIv.startAnimation(rotateAnimation);

                                    // Set after the animation starts; onAnimationEnd clears it.
                                    isAnimationing = true;
                                }
                            }
                            break;
                        }
                    }
                }
                view.performClick();
                return true;
            }
        });


        // Starts the blink loop; each message 100 posts the next one.
        handler.sendEmptyMessage(100);

        getData();

    }

    /**
     * Loads wheel data off the main thread. It asks for six prizes, parses the response's msg
     * field into enjoyLucky, resolves resultItem from the result index, then reports through the
     * handler. It runs from onCreate and again after each saved win, so coins, draw counts and the
     * next prize are refreshed.
     */
    private void getData() {
        this.dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("prizesNumber", 6);
                    String result = new MainService().post(context, "/data/itemStore/getLuckDrawStoreItemAndPrice", params);
                    JSONObject jsonObject = new JSONObject(result);

                    enjoyLucky = new JsonToModel().analyze(jsonObject.getString("msg"), EnjoyLucky.class);
                    // The prize for the next spin is fixed here, before any swipe, from the list
                    // entry at the server's result index.
                    resultItem = enjoyLucky.getRandomStoreItemList().get(enjoyLucky.getResultIndex());

                    // State 0 refreshes the display; any other state shows a failure toast and
                    // finishes.
                    handler.sendEmptyMessage(jsonObject.getInt("state") == 0 ? 0 : 9999);
                } catch (Exception e) {
                    // Network errors, malformed JSON and an out-of-range index all end in message
                    // 9999, which closes the screen.
                    e.printStackTrace();
                    handler.sendEmptyMessage(9999);
                }
            }
        }).start();
    }


    /**
     * Only the end of a spin matters; the start and repeat callbacks do nothing.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // 动画结束时
            isAnimationing = false; // 更新标志
            // Records the win on the server with resultItem's store id. State 0 sends message 1
            // carrying that item; any other state or an exception sends 9999.
            dialog.show();

            // 开始 用户的抽奖请求和数据处理
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, Object> params = new HashMap<>();
                        params.put("storeID", resultItem.getItemStoreId());
                        String result = new MainService().post(context, "/data/itemStore/saveLuck", params);
                        JSONObject jsonObject = new JSONObject(result);
                        if(jsonObject.getInt("state") == 0) {
                            Message message = new Message();
                            message.what = 1;
                            // The item travels in the message, so the dialog shows this prize even
                            // after the next getData replaces resultItem.
                            message.obj = resultItem;
                            handler.sendMessage(message);
                        } else {
                            handler.sendEmptyMessage(9999);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(9999);
                    }
                }
            }).start();
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };



    @Override
    protected void onResume() {
        super.onResume();
        // Resumes music only when the player has been set up and background sound has not been
        // turned off.
        if(rawPlayer.isInitialized() && preferences.getBoolean("isBgSound", true)) {
            this.rawPlayer.startPlay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.rawPlayer.pausePlay();
    }

    @Override
    protected void onDestroy() {
        // Releases the player first; setting it to null makes a late message 1 do nothing.
        this.rawPlayer.stopPlay();
        rawPlayer = null;

        // Stops the dialog's light animation if a win dialog was ever opened.
        if(animationDrawable != null) {
            animationDrawable.stop();
            animationDrawable = null;
        }

        // Swaps in an empty layout and drops the view references. MyHandler's branches test these
        // fields for null, so messages that arrive after destruction skip their view work and the
        // blink loop stops posting itself.
        setContentView(R.layout.view_null);

        bgLayout = null;
        coinText = null;
        costText = null;
        lightIv = null;
        pointIv = null;
        wheelImg = null;
        luckyImg1 = null;
        luckyImg2 = null;
        luckyImg3 = null;
        luckyImg4 = null;
        luckyImg5 = null;
        luckyImg6 = null;
        lightImg = null;
        face = null;

        super.onDestroy();
    }



    /**
     * Applies every UI update on the main looper. Message 0 refreshes after getData, 1 shows a
     * saved win, and 100 blinks the lights. Any other value, which the shown code sends as 9999,
     * reports a failure and closes the screen.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == 0) {
                dialog.dismiss();

                // 显示金币总数
                if(coinText != null) {
                    // Concatenating an empty string turns the int coin count into text.
                    coinText.setText(enjoyLucky.getCoinNum() + "");
                }
                // 显示消耗金币数
                if(costText != null) {
                    // The cost line shows the remaining draws, plus either the free label when the
                    // price is 0 or the price formatted into its own string.
                    if(enjoyLucky.getLuckDrawPrice() == 0) {
                        costText.setText(String.format(
                                getString(R.string.MainEnjoyLuckyNum),
                                enjoyLucky.getLuckyNumMax() - enjoyLucky.getLuckyNum(),
                                getString(R.string.MainEnjoyLuckyCoinFree)));
                    } else {
                        costText.setText(String.format(getString(R.string.MainEnjoyLuckyNum),
                                enjoyLucky.getLuckyNumMax() - enjoyLucky.getLuckyNum(),
                                String.format(getString(R.string.MainEnjoyLuckyCoin),enjoyLucky.getLuckDrawPrice())));
                    }
                }

                // The tag marks one-time setup, so icon sizing and background music happen on the
                // first refresh only, not on the refresh after each win.
                if(wheelImg != null && wheelImg.getTag() == null) {
                    wheelImg.setTag(true);

                    // Uses the wheel's size at the moment the message arrives. Icons are 18% of
                    // the wheel width, placed by margins proportional to the wheel: three measured
                    // from the right and three from the left, at 19%, 41% and 63% of its height.
                    int wheelWidth = wheelImg.getWidth();
                    int wheelHeight = wheelImg.getHeight();

                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) luckyImg1.getLayoutParams();
                    params1.width = (int) (wheelWidth * 0.18);
                    params1.height = (int) (wheelWidth * 0.18);
                    params1.setMargins(
                            0,
                            (int) (wheelHeight * 0.19),
                            (int) (wheelWidth * 0.28),
                            0
                    );
                    luckyImg1.setLayoutParams(params1);

                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) luckyImg2.getLayoutParams();
                    params2.width = (int) (wheelWidth * 0.18);
                    params2.height = (int) (wheelWidth * 0.18);
                    params2.setMargins(
                            0,
                            (int) (wheelHeight * 0.41),
                            (int) (wheelWidth * 0.15),
                            0
                    );
                    luckyImg2.setLayoutParams(params2);

                    RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) luckyImg3.getLayoutParams();
                    params3.width = (int) (wheelWidth * 0.18);
                    params3.height = (int) (wheelWidth * 0.18);
                    params3.setMargins(
                            0,
                            (int) (wheelHeight * 0.63),
                            (int) (wheelWidth * 0.29),
                            0
                    );
                    luckyImg3.setLayoutParams(params3);

                    RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) luckyImg4.getLayoutParams();
                    params4.width = (int) (wheelWidth * 0.18);
                    params4.height = (int) (wheelWidth * 0.18);
                    params4.setMargins(
                            (int) (wheelWidth * 0.28),
                            (int) (wheelHeight * 0.63),
                            0,
                            0
                    );
                    luckyImg4.setLayoutParams(params4);

                    RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) luckyImg5.getLayoutParams();
                    params5.width = (int) (wheelWidth * 0.18);
                    params5.height = (int) (wheelWidth * 0.18);
                    params5.setMargins(
                            (int) (wheelWidth * 0.14),
                            (int) (wheelHeight * 0.41),
                            0,
                            0
                    );
                    luckyImg5.setLayoutParams(params5);

                    RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) luckyImg6.getLayoutParams();
                    params6.width = (int) (wheelWidth * 0.18);
                    params6.height = (int) (wheelWidth * 0.18);
                    params6.setMargins(
                            (int) (wheelWidth * 0.27),
                            (int) (wheelHeight * 0.19),
                            0,
                            0
                    );
                    luckyImg6.setLayoutParams(params6);


                    // Plays the response's background sound and restarts it on completion so it
                    // loops; skipped entirely when isBgSound is false.
                    if(preferences.getBoolean("isBgSound", true)) {
                        // 播放背景音乐，播放结束后重新播放
                        rawPlayer.playWebAudio(context, enjoyLucky.getBackgroundSound());
                        MediaPlayer mediaPlayer = rawPlayer.getMediaPlayer();

                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                rawPlayer.playWebAudio(context, enjoyLucky.getBackgroundSound());
                            }
                        });
                    }
                }

                // 显示 六个元素用作吸引用户
                for(int i = 0; luckyImg1 != null && i < enjoyLucky.getRandomStoreItemList().size() && i <= 5; i++) {
                    // Loads at most six prize images, one per slot view in list order. With fewer
                    // items, the later slot views keep whatever they showed; a null luckyImg1
                    // after onDestroy ends the loop at once.
                    switch (i) {
                        case 0:
                            // Each image URL is the upload server prefix from resources followed
                            // by the item's relative image path.
                            imageLoader.displayImage(
                                    context.getString(R.string.appIpUpload) + enjoyLucky.getRandomStoreItemList().get(i).getImagePath(),
                                    luckyImg1, imageOptions);
                            break;
                        case 1:
                            imageLoader.displayImage(
                                    context.getString(R.string.appIpUpload) + enjoyLucky.getRandomStoreItemList().get(i).getImagePath(),
                                    luckyImg2, imageOptions);
                            break;
                        case 2:
                            imageLoader.displayImage(
                                    context.getString(R.string.appIpUpload) + enjoyLucky.getRandomStoreItemList().get(i).getImagePath(),
                                    luckyImg3, imageOptions);
                            break;
                        case 3:
                            imageLoader.displayImage(
                                    context.getString(R.string.appIpUpload) + enjoyLucky.getRandomStoreItemList().get(i).getImagePath(),
                                    luckyImg4, imageOptions);
                            break;
                        case 4:
                            imageLoader.displayImage(
                                    context.getString(R.string.appIpUpload) + enjoyLucky.getRandomStoreItemList().get(i).getImagePath(),
                                    luckyImg5, imageOptions);
                            break;
                        case 5:
                            imageLoader.displayImage(
                                    context.getString(R.string.appIpUpload) + enjoyLucky.getRandomStoreItemList().get(i).getImagePath(),
                                    luckyImg6, imageOptions);
                            break;
                    }
                }
            }
            else if(msg.what == 1) {
                // Skipped after onDestroy, when rawPlayer is null.
                if(rawPlayer != null) {
                    // Refetches data so the counters update and the next spin gets a fresh prize.
                    // Its message 0 dismisses the loading dialog that onAnimationEnd showed.
                    getData();
                    rawPlayer.playWebAudio(context, enjoyLucky.getDrawnSound());

                    // Reads the prize from the message, not the field, because getData is already
                    // replacing resultItem.
                    final MainPackageItem mainPackageItem = (MainPackageItem) msg.obj;
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    // Not cancelable, so the OK button is the only way to close the dialog.
                    alertDialog.setCancelable(false);
                    alertDialog.show();

                    Window window = alertDialog.getWindow();
                    window.setContentView(R.layout.activity_enjoy_lucky_dialog);

                    ShowTextView nameText = (ShowTextView) window.findViewById(R.id.nameText);
                    nameText.setText(mainPackageItem.getItemName());
                    nameText.setTypeface(face);
                    nameText.setTextSize(17);
                    nameText.setTwoTextColor(ContextCompat.getColor(context,R.color.enjoyLuckyFont1),
                            ContextCompat.getColor(context,R.color.enjoyLuckyFont2));
                    nameText.setBorderWidth(9);

                    // The dialog layout's light image must have an AnimationDrawable background,
                    // or this cast throws.
                    lightImg = (ImageView) window.findViewById(R.id.lightImg);
                    animationDrawable  = (AnimationDrawable) lightImg.getBackground();
                    animationDrawable.start();

                    imageLoader.displayImage(context.getString(R.string.appIpUpload) + mainPackageItem.getImagePath(), (ImageView) window.findViewById(R.id.imageView), imageOptions);

                    // OK closes the dialog, stops the light animation and confirms the prize by
                    // name in a toast.
                    window.findViewById(R.id.okImg).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            animationDrawable.stop();
                            Toast.makeText(context, String.format(getString(R.string.MainEnjoyLuckyCoinOk), mainPackageItem.getItemName()), Toast.LENGTH_SHORT).show();
                            // 显示领取成功提示
                        }
                    });

                }
            }
            else if(msg.what == 100) {
                if(lightIv != null) {
                    // 闪灯逻辑
                    if(lightsOn) {
                        // Toggles visibility on each message and posts the next one after lapTime
                        // ms, so the loop runs for as long as lightIv is set.
                        lightIv.setVisibility(View.INVISIBLE);
                        lightsOn = false;
                    } else {
                        lightIv.setVisibility(View.VISIBLE);
                        lightsOn = true;
                    }
                    // 再次延迟执行
                    handler.sendEmptyMessageDelayed(100, lapTime);
                }
            }
            else {
                // Shared failure path for errors from both getData and saveLuck: it shows a toast,
                // removes the loading dialog and finishes the activity.
                Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
                dialog.dismiss();
                finish();
            }
        }
    }
}
