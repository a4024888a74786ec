/*
 * Feeds a horizontal strip of puzzle parts and lets the user drag each part onto its matching slot
 * in mainLayout. getView loads each part's image from the appIpUpload string plus the part's image
 * path. A part counts as placed when the SharedPreferences flag keyed by user id and part id is
 * true; placed rows show the used marker and take no touches. Holding an unplaced row for 700 ms
 * without moving starts a drag: MyHandler shows the shared animationImg and locks the strip's
 * scrolling, and partTouchListener moves the image and decides, on release, whether to snap into
 * the slot or fly back. A successful drop sets the flag, advances progressBar and calls back into
 * MainEnjoyPuzzleActivity, so context must be that activity.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talneza.molishuwu.activity.MainEnjoyPuzzleActivity;
import com.talneza.molishuwu.model.MainEnjoyItemTag;
import com.talneza.molishuwu.model.MainPackageScenePart;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.BitmapUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageLoadingListenerMy;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.weidgets.HorizontalListView;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 主图拼图下方部件的Adapater
 */
public class MainEnjoyPartAdapter extends BaseAdapter {

    private Context context = null;

    /**
     * Holds only the holder of the row bound most recently; getView overwrites it on each call, so
     * it is not per-row state.
     */
    private ViewHolder viewHolder = null;

    private LayoutInflater inflater = null;

    /**
     * The constructor replaces this with the caller's list, so add and clear change the caller's
     * list in place.
     */
    private List<MainPackageScenePart> dataList = new ArrayList<MainPackageScenePart>();

    private HorizontalListView thumbList;

    private RelativeLayout mainLayout;

    private RoundProgressBar progressBar;

    private DisplayImageOptions imageOptions;

    private SharedPreferences preferences;

    private ApplicationAttrs attrs;

    /**
     * Delivers the delayed long-press message (what 0) that starts a drag.
     */
    private MyHandler handler;

    /**
     * Set when the finger moves 50 px or more from the down point; MyHandler reads it when the
     * long-press message arrives and does nothing if it is true.
     */
    private boolean isMoveTooMuch;

    /**
     * True while animationImg is flying to a slot or back to its row; the touch listener swallows
     * every event meanwhile, so a second drag cannot start.
     */
    private boolean isAnimating;

    /**
     * One floating drag image shared by all rows, found in the activity layout rather than in a
     * row.
     */
    private ImageView animationImg;

    /**
     * 15 dp in pixels, used to lift the drag image above the finger.
     */
    private int liftPx;

    private DisplayUtil displayUtil = new DisplayUtil();

    private BitmapUtil bitmapUtil = new BitmapUtil();

    private ImageLoader imageLoader;

    private ImageLoadingListener grayListener;


    public MainEnjoyPartAdapter(Context context, List<MainPackageScenePart> dataList, HorizontalListView thumbList, RelativeLayout mainLayout,
                                RoundProgressBar progressBar, SharedPreferences preferences, ApplicationAttrs attrs) {
        this.context = context;
        this.dataList = dataList;
        this.thumbList = thumbList;
        this.mainLayout = mainLayout;
        this.progressBar = progressBar;
        this.preferences = preferences;
        this.attrs = attrs;
        inflater = LayoutInflater.from(context);
        imageOptions = new ImageOptions().createLoadingTransparentOptions();

        imageLoader = ImageLoader.getInstance();
        // Initializes the shared ImageLoader with defaults only on first use, so any configuration
        // set elsewhere is kept.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        grayListener = new ImageLoadingListenerMy().grayListener();

        // Binds the handler to the calling thread's Looper, so the adapter must be built on a
        // thread that has one, normally the UI thread.
        handler = new MyHandler(Looper.myLooper());
        // Casts context to Activity; a non-Activity context fails here with ClassCastException.
        animationImg = (ImageView) ((Activity) context).findViewById(R.id.animationImg);
        liftPx = displayUtil.dp2px(context, 15);
    }


    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            viewHolder = new ViewHolder();
            // A throwaway ListView is passed as parent only so the row's layout params are
            // resolved; attachToRoot is false.
            itemView = inflater.inflate(R.layout.activity_enjoy_puzzle_part_adapter, (new ListView(context)), false);
            viewHolder.itemImg = (ImageView) itemView.findViewById(R.id.itemImg);
            viewHolder.usedImg = (ImageView) itemView.findViewById(R.id.usedImg);
            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }

        // The touch listener reads this tag back to learn which row was touched, because recycled
        // views change position.
        viewHolder.itemImg.setTag(position);

        // Placement key is user id, an underscore, then part id; user 7 and part 12 give "7_12". A
        // missing key counts as not placed.
        if (preferences.getBoolean(attrs.getUserInfo().getId() + "_" + dataList.get(position).getId(), false)) {
            viewHolder.usedImg.setVisibility(View.VISIBLE);
            // Placed rows load through grayImageLoadingListener, which swaps in a gray copy of the
            // bitmap.
            imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(position).getImagePath(), viewHolder.itemImg, imageOptions, grayImageLoadingListener);

            itemView.setOnTouchListener(null);

            // The slot for part n is the mainLayout child at n + 1. Its tag is pointed at the row
            // image now bound to this position, because recycling may have moved the part to a
            // different view.
            ImageView imageView = (ImageView) mainLayout.getChildAt(position + 1);
            MainEnjoyItemTag tag = (MainEnjoyItemTag) imageView.getTag();
            tag.setImageView(viewHolder.itemImg);
            imageView.setTag(tag);
        } else {
            viewHolder.usedImg.setVisibility(View.GONE);
            imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(position).getImagePath(), viewHolder.itemImg, imageOptions, imageLoadingListener);

            // Only unplaced rows get the drag listener; placed rows have it cleared above so a
            // recycled view does not keep it.
            itemView.setOnTouchListener(partTouchListener);
        }

        return itemView;
    }


    @Override
    public int getCount() {
        return dataList.size();
    }


    /**
     * Appends to the current list and redraws the strip.
     */
    public void add(List<MainPackageScenePart> dataList) {
        this.dataList.addAll(dataList);
        this.notifyDataSetChanged();
    }


    /**
     * Swaps in the given list by reference; later add or clear calls change that list.
     */
    public void replace(List<MainPackageScenePart> dataList) {
        this.dataList = dataList;
        this.notifyDataSetChanged();
    }


    public void clear() {
        this.dataList.clear();
        this.notifyDataSetChanged();
    }


    public List<MainPackageScenePart> getDataList() {
        return this.dataList;
    }


    @Override
    public MainPackageScenePart getItem(int position) {
        return dataList.get(position);
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public boolean isEnabled(int position) {
        return true;
    }


    /**
     * Runs the drag for unplaced rows. Down schedules the long press, move follows the finger, up
     * hit-tests the slot, and cancel restores the row without animating.
     */
    private View.OnTouchListener partTouchListener = new View.OnTouchListener() {

        // Raw screen coordinates of the down event; move offsets and the 50 px check are measured
        // from here.
        private float downX;

        private float downY;

        // Screen location of the touched part image, taken on down. It anchors the drag image
        // while moving and is the target when the drop misses.
        private int[] partArr = new int[2];


        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Consumes the event while an animation runs, so no down can post a new long press.
            if (isAnimating) {
                view.performClick();
                return true;
            }

            ImageView itemImg = (ImageView) view.findViewById(R.id.itemImg);
            final int position = (Integer) itemImg.getTag();
            // A placed part consumes the event and does nothing, even if the listener is still
            // attached.
            if (preferences.getBoolean(attrs.getUserInfo().getId() + "_" + dataList.get(position).getId(), false)) {
                return true;
            }

            final MainPackageScenePart part = dataList.get(position);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Clears the flag left by an earlier gesture so the new long press can fire.
                    isMoveTooMuch = false;
                    downX = event.getRawX();
                    downY = event.getRawY();

                    // The drag image is placed over the part, shifted 9 px left and liftPx up. At
                    // density 2 that is 15 dp = 30 px.
                    itemImg.getLocationOnScreen(partArr);

                    ((RelativeLayout.LayoutParams) animationImg.getLayoutParams()).setMargins(partArr[0] - 9, partArr[1] - liftPx, 0, 0);

                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = position;
                    msg.obj = itemImg;
                    // The message carries the row position in arg1 and the row ImageView in obj;
                    // MyHandler acts on it after 700 ms unless the finger lifts or moves too far
                    // first.
                    handler.sendMessageDelayed(msg, 700);

                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getRawX();
                    float moveY = event.getRawY();

                    // A move of 50 px on either axis counts; moving (30, 60) sets the flag. The
                    // flag stays set until the next down.
                    if (Math.abs(downX - moveX) >= 50 || Math.abs(downY - moveY) >= 50) {
                        isMoveTooMuch = true;
                    }

                    // The drag image follows the finger as start location plus offset. A part at
                    // (100, 800) with liftPx 30 and a move of (+40, -200) gives margins (140,
                    // 570).
                    if (animationImg.isShown()) {
                        float xDistance = moveX - downX;
                        float yDistance = moveY - downY;

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animationImg.getLayoutParams();
                        params.setMargins((int) (partArr[0] + xDistance), (int) (partArr[1] - liftPx + yDistance), 0, 0);
                        animationImg.setLayoutParams(params);
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // Drops the pending long-press message, so a tap shorter than 700 ms never
                    // shows the drag image.
                    handler.removeCallbacksAndMessages(null);

                    // Only a drag that actually started (image visible) and is not already
                    // animating is resolved here.
                    if (animationImg.isShown() && !isAnimating) {
                        // Only the part's own slot is tested, so a drop on any other slot counts
                        // as a miss.
                        ImageView imageView = (ImageView) mainLayout.getChildAt(position + 1);
                        int slotArr[] = new int[2];
                        imageView.getLocationOnScreen(slotArr);

                        int animationImgArr[] = new int[2];
                        animationImg.getLocationOnScreen(animationImgArr);

                        int animationImgCenterX = animationImgArr[0] + animationImg.getWidth() / 2;
                        int animationImgCenterY = animationImgArr[1] + animationImg.getHeight() / 2;


                        // The drag image's center must lie strictly inside the slot. A slot at
                        // (200, 300) sized 100x100 and a drag image at (230, 320) sized 80x80 give
                        // center (270, 360), which is a hit.
                        if (animationImgCenterX > slotArr[0] && animationImgCenterX < slotArr[0] + imageView.getWidth() &&
                            animationImgCenterY > slotArr[1] && animationImgCenterY < slotArr[1] + imageView.getHeight()) {
                            final ImageView bigImg = itemImg;
                            final ImageView smallImg = imageView;

                            int imageViewArr[] = new int[2];
                            imageView.getLocationOnScreen(imageViewArr);

                            // Scales around the image's top-left corner down to the slot's size,
                            // for example 100 / 200 = 0.5. The translate below then moves that
                            // corner onto the slot's corner, so both end on the slot's bounds.
                            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, (float) imageView.getWidth() / animationImg.getWidth(),
                                    1.0f, (float) imageView.getHeight() / animationImg.getHeight(),
                                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                            scaleAnimation.setDuration(700);

                            TranslateAnimation translateAnimation = new TranslateAnimation(0, imageViewArr[0] - animationImgArr[0], 0, imageViewArr[1] - animationImgArr[1]);
                            translateAnimation.setDuration(700);
                            translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }


                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }


                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Runs after the 700 ms flight. It unlocks scrolling and hides
                                    // the drag image before filling the slot.
                                    isAnimating = false;

                                    thumbList.setScrollEnabled(true);
                                    animationImg.setVisibility(View.GONE);

                                    // Points the slot's tag at the strip image of the part just
                                    // placed, as getView does for placed rows.
                                    MainEnjoyItemTag tag = (MainEnjoyItemTag) smallImg.getTag();
                                    tag.setImageView(bigImg);
                                    smallImg.setTag(tag);

                                    imageLoader.displayImage(context.getString(R.string.appIpUpload) + part.getImagePath(), smallImg, imageOptions);
                                    // Rebinds the rows so the placed part can show as used and
                                    // lose its touch listener.
                                    notifyDataSetChanged();

                                    // The bar counts placed parts; reaching its max plays the
                                    // finish audio instead of the per-piece audio.
                                    progressBar.setProgress(progressBar.getProgress() + 1);
                                    ((MainEnjoyPuzzleActivity) context).showStarImg(smallImg);

                                    if (progressBar.getProgress() >= progressBar.getMax()) {
                                        ((MainEnjoyPuzzleActivity) context).playFinishAudio();
                                    } else {
                                        ((MainEnjoyPuzzleActivity) context).playPuzzleAudio();
                                    }

                                    // commit writes synchronously, persisting the placement so
                                    // getView and the touch listener treat the part as placed from
                                    // then on.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean(attrs.getUserInfo().getId() + "_" + part.getId(), true);
                                    editor.commit();
                                }
                            });

                            // Set before starting the animation so events that arrive during the
                            // flight are swallowed.
                            isAnimating = true;

                            // The true argument makes scale and translate share one interpolator,
                            // so they finish together.
                            AnimationSet set = new AnimationSet(true);
                            set.addAnimation(scaleAnimation);
                            set.addAnimation(translateAnimation);
                            animationImg.startAnimation(set);
                        } else {
                            // On a miss the drag image flies from where it is now back to the
                            // part's recorded screen location.
                            TranslateAnimation translateAnimation = new TranslateAnimation(0, partArr[0] - animationImgArr[0], 0, partArr[1] - animationImgArr[1]);
                            translateAnimation.setDuration(700);
                            translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }


                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }


                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    isAnimating = false;

                                    thumbList.setScrollEnabled(true);
                                    animationImg.setVisibility(View.GONE);

                                    // Reloads the row image with plain options, restoring the
                                    // normal image after the long press loaded it through
                                    // grayListener.
                                    imageLoader.displayImage(context.getString(R.string.appIpUpload) + part.getImagePath(), itemImg, imageOptions);
                                }
                            });

                            isAnimating = true;
                            animationImg.startAnimation(translateAnimation);
                        }
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel ends the drag at once, with no animation, and drops any pending long
                    // press.
                    thumbList.setScrollEnabled(true);
                    animationImg.setVisibility(View.GONE);
                    handler.removeCallbacksAndMessages(null);
                    imageLoader.displayImage(context.getString(R.string.appIpUpload)+ part.getImagePath(), itemImg, imageOptions);

                    break;
                default:
                    break;
            }

            // Every event on an unplaced row is consumed here; performClick is called so click and
            // accessibility handling still sees the gesture.
            view.performClick();

            return true;
        }
    };


    /**
     * Handles the delayed long press on the looper given to the constructor.
     */
    private class MyHandler extends Handler {

        public MyHandler(Looper loop) {
            super(loop);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only what 0 is used; it shows the drag image filled with the part's picture. It
            // reloads the touched row through grayListener and locks scrolling so later moves drag
            // instead of scroll.
            if (msg.what == 0) {
                if (!isMoveTooMuch) {
                    MainPackageScenePart part = dataList.get(msg.arg1);
                    animationImg.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(context.getString(R.string.appIpUpload) + part.getImagePath(), animationImg, imageOptions);
                    imageLoader.displayImage(context.getString(R.string.appIpUpload) + part.getImagePath(), (ImageView) msg.obj, imageOptions, grayListener);
                    thumbList.setScrollEnabled(false);
                }
            }
        }

    }


    /**
     * Used for placed rows. On success it shows a gray copy made by bitmapUtil; on failure or
     * cancel it leaves the view unchanged.
     */
    private ImageLoadingListener grayImageLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }


        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }


        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(bitmapUtil.toGrayBitmap(loadedImage));
        }


        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

    };

    /**
     * Used for unplaced rows. It shows the loaded bitmap unchanged, replacing any gray copy a
     * recycled view still held.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }


        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }


        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(loadedImage);
        }


        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };


    /**
     * Caches a row's part image and used marker; it is stored as the row view's tag.
     */
    public final class ViewHolder {
        public ImageView itemImg;
        public ImageView usedImg;
    }
}
