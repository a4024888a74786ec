/*
 * Builds Universal Image Loader display options. Two base builders cache in memory and on disk and
 * honour EXIF orientation, differing only in what shows while loading; most create methods build
 * from one of them, adding a rounded displayer or stretch scaling. The avatar and low-memory
 * options use their own builders. Each call returns a new object.
 */
package com.talneza.molishuwu.util;

import android.graphics.Bitmap;

import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageOptions {

    /**
     * Grey bg_eeeeee shows while loading, for an empty URI and on failure; callers may chain more
     * settings before build.
     */
    public DisplayImageOptions.Builder defaultBuilder() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)
                .showImageOnLoading(R.drawable.bg_eeeeee)
                .showImageForEmptyUri(R.drawable.bg_eeeeee)
                .showImageOnFail(R.drawable.bg_eeeeee);
        return builder;
    }

    /**
     * Transparent while loading, grey for an empty URI or on failure.
     */
    public DisplayImageOptions.Builder loadingTransparentBuilder() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)
                .showImageOnLoading(R.color.transparent)
                .showImageForEmptyUri(R.drawable.bg_eeeeee)
                .showImageOnFail(R.drawable.bg_eeeeee);
        return builder;
    }
    /**
     *  默认
     */
    public DisplayImageOptions createOptions() {
        return defaultBuilder().build();
    }

    public DisplayImageOptions createLoadingTransparentOptions() {
        return loadingTransparentBuilder().build();
    }

    /**
     * 椭圆角 小图
     */
    public DisplayImageOptions createEllipseOptions(int roundPixel){
        // roundPixel is the corner radius in pixels handed to RoundedBitmapDisplayer.
        return defaultBuilder().displayer(new RoundedBitmapDisplayer(roundPixel)).build();
    }

    /**
     * 拉伸
     */
    public DisplayImageOptions createExactlyOptions(){
        // EXACTLY_STRETCHED scales the decoded image to the target size, enlarging it if needed.
        return defaultBuilder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
    }

    /**
     * 圆形头像用
     */
    public DisplayImageOptions createRoundAvatarOptions() {
     // A corner radius of 360 px rounds square avatars of up to 720 px side into circles;
     // default_avatar covers loading, empty URI and failure.
     return new DisplayImageOptions.Builder()
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)
                .showImageOnFail(R.drawable.default_avatar)
                .showImageOnLoading(R.drawable.default_avatar)
                .showImageForEmptyUri(R.drawable.default_avatar)
                .displayer(new RoundedBitmapDisplayer(360))
                .build();
    }

    /**
     * OOM
     */
    public DisplayImageOptions createOptionsForOom(){
        // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, IN_SAMPLE_INT decodes at an
        // integer subsampling factor, and memory caching is off so decoded bitmaps are not kept;
        // the disk cache stays on.
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(false).cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(R.drawable.bg_eeeeee)
                .showImageForEmptyUri(R.drawable.bg_eeeeee)
                .showImageOnFail(R.drawable.bg_eeeeee)
                .build();
    }

}
