/*
 * Loads a page image from a file into one ImageView. It sizes the view either to cover the screen
 * or to fit one screen side, fades the image in, and tells a listener when the fade ends. display
 * holds the screen width and height. isPortrait chooses the side to fit in type 3, so setDisplay
 * and setPortrait must be current before displayImage runs. An OutOfMemoryError while loading
 * frees the bitmap, opens IndexActivity and resets the app.
 */
package com.talneza.molishuwu.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.yixiaobu.R;

import java.io.File;
import java.io.FileInputStream;

public class BookImageLoader {
	private Context context;  
	/**
	 * Index 0 is the screen width and index 1 the screen height, both in pixels.
	 */
	private int[] display;    //0代表宽，1代表高
	private ImageView bgImg;
	
	private Bitmap bitmap;
	private boolean isPortrait; // 是否是竖屏
	
	private TextView loadingText;
	
	/**
	 * Type 3 fits the image to the screen width when portrait, or to the height when landscape.
	 * Any other value scales the image to cover the whole screen.
	 */
	private int type;//3:按横竖屏适配宽或高；其他:按屏幕铺满
	
	public BookImageLoader(Context context,int[] display,ImageView bgImg,int type){
		this.context = context;
		this.display = display;
		this.bgImg = bgImg;
		this.type = type;
		
		// context must be an Activity whose layout holds R.id.loadingText, or the cast or lookup
		// fails here.
		loadingText = (TextView) ((Activity)context).findViewById(R.id.loadingText);
	}
	
	/**
	 * Loading image.
	 *
	 * @param path
	 * @param listener
	 */
	public void displayImage(String path,final ImageLoadingBookListener listener) {
		try {
			int imageWidth =0;
			int imageHeight =0;
			
			File bitmapFile = new File(path);
			bitmap=null;
			FileInputStream fis = new FileInputStream(bitmapFile);  
			// The whole file is decoded at full size. If decoding fails, bitmap is null and the
			// view is sized 0 by 0.
			bitmap  = BitmapFactory.decodeStream(fis);
			fis.close();
			
			if(bitmap!=null&&type!=3){
				//根据屏幕设置图片显示大小
				float scalex = (float)display[0]/bitmap.getWidth();
				float scaley = (float)display[1]/bitmap.getHeight();
				if(scalex>scaley){
					imageWidth = (int)(bitmap.getWidth() * scalex);
					imageHeight = (int)(bitmap.getHeight() * scalex);
				}else if(scalex<=scaley){
					imageWidth = (int)(bitmap.getWidth() * scaley);
					imageHeight = (int)(bitmap.getHeight() * scaley);
				}
			}else if(bitmap!=null){
				if(isPortrait){
					// Portrait keeps the screen width and derives the height in integer math: 1080
					// * 1200 / 540 = 2400. Landscape keeps the screen height instead: a 1200x600
					// image on a 1080-high screen becomes 2160x1080.
					imageWidth = display[0];
					imageHeight = display[0]*bitmap.getHeight() / bitmap.getWidth();
				}else{
					imageWidth =display[1]*bitmap.getWidth() / bitmap.getHeight();
					imageHeight = display[1];
				}
			}
			
			// The view's tag records the size as "width;height", for example "1080;2400", and it
			// is "0;0" when decoding fails.
			bgImg.setTag(String.valueOf(imageWidth)+";"+String.valueOf(imageHeight));
			// RelativeLayout.LayoutParams requires the view's parent to be a RelativeLayout.
			RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
			bgImg.setLayoutParams(bgParams); 
			
			if (bitmap != null) {
				if(bgImg!=null){
					bgImg.setImageBitmap(bitmap);
					loadingText.setVisibility(View.GONE);
					
					AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
					anim.setDuration(200);
					anim.setInterpolator(new DecelerateInterpolator());
				
					// The listener runs only when the fade ends, so it is never called when the
					// bitmap is null.
					if (listener != null) {
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								listener.onLoadingComplete();
							}
						});
					}
					
					bgImg.startAnimation(anim);
				}
			} else {
				if(bgImg!=null)
					bgImg.setImageDrawable(null);
			}
		} catch (Throwable t) {
			// Catching Throwable covers OutOfMemoryError. Every other failure is only printed, and
			// the view keeps whatever state it had reached.
			t.printStackTrace();
			//异常错误
			if(t instanceof OutOfMemoryError){
				// The bitmap is freed first, then IndexActivity is started, then resetApp finishes
				// the tracked activities.
				this.clearMemoryCache();
				context.startActivity(new Intent(context,IndexActivity.class));
				ApplicationAttrs.getInstance().resetApp();
			}
		}
	}
	
	public void clearMemoryCache() {
		// The view stops showing the bitmap before it is recycled, because drawing a recycled
		// bitmap throws.
		bgImg.setImageResource(0);
		
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
	}

	public void setDisplay(int[] display) {
		this.display = display;
	}
	
	public interface ImageLoadingBookListener {
		void onLoadingComplete();
	}

	public void setPortrait(boolean isPortrait) {
		this.isPortrait = isPortrait;
	}
}
