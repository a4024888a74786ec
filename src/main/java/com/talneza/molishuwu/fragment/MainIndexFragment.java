/*
 * Builds the home screen once in onCreate. It inflates the layout and sizes the four navigation
 * buttons and three small pop images as fractions of windowArr[0]. It then swaps in any locally
 * stored images whose item code matches. After that it fetches banners on a worker thread, which
 * replaces bannerList and posts message 0 (banners found) or 9999 (empty or failed) to
 * BannerHandler. BannerHandler runs on the creating thread's looper and fills the ViewPager and
 * its indicator dots. onCreateView only returns the view built earlier, and onPageSelected moves
 * the highlighted dot by treating dot view ids as page indexes.
 */
package com.talneza.molishuwu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talneza.molishuwu.activity.MainEnjoyActivity;
import com.talneza.molishuwu.activity.MainPackageActivity;
import com.talneza.molishuwu.activity.MatchWordIndexActivity;
import com.talneza.molishuwu.activity.WebviewActivity;
import com.talneza.molishuwu.adapter.ViewPagerAdapter;
import com.talneza.molishuwu.model.Banner;
import com.talneza.molishuwu.model.YxbImage;
import com.talneza.molishuwu.model.YxbImageItem;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 首页
 * */
public class MainIndexFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
	
	/**
	 * Takes no arguments, so all setup happens in onCreate.
	 */
	public static MainIndexFragment newInstance() {
		MainIndexFragment f = new MainIndexFragment();
		return f;
	}
	
	private Context context;
	private View view;
	private LayoutInflater inflater;
	private BannerHandler bannerHandler;
	private ViewPager viewPager;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	/**
	 * Index of the page whose dot is highlighted; it starts at 0, which matches dot 0 being drawn
	 * as the hit dot when the banners are built.
	 */
	private int lastPosition;
	private ImageView wordImg;
	private ImageView sayImg;
	private ImageView shopImg;
	private ImageView enjoyImg;
	private ImageView popImg1;
	private ImageView popImg2;
	private ImageView popImg3;
	
	private LinearLayout indicatorLayout;
	/**
	 * Written by the worker thread in getBanner and read by BannerHandler after message 0; it is
	 * replaced as a whole rather than filled in place.
	 */
	private List<Banner> bannerList = new ArrayList<Banner>();
	
	/**
	 * Filled by DisplayUtil; element 0 is the base unit for every size and margin computed below.
	 */
	private int[] windowArr = { 0, 0 };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();
		inflater = LayoutInflater.from(context);
		bannerHandler = new BannerHandler(Looper.myLooper());
		imageOptions = new ImageOptions().createOptions();
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		
		// Inflated once here rather than in onCreateView; the throwaway LinearLayout only supplies
		// a parent for resolving layout params, and attachToRoot is false so the view stays free
		// for onCreateView to return.
		view = inflater.inflate(R.layout.activity_main_index_fragment, new LinearLayout(context), false);
		wordImg = (ImageView) view.findViewById(R.id.wordImg);
		sayImg = (ImageView) view.findViewById(R.id.sayImg);
		shopImg = (ImageView) view.findViewById(R.id.shopImg);
		enjoyImg = (ImageView) view.findViewById(R.id.enjoyImg);
		popImg1 = (ImageView) view.findViewById(R.id.popImg1);
		popImg2 = (ImageView) view.findViewById(R.id.popImg2);
		popImg3 = (ImageView) view.findViewById(R.id.popImg3);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		indicatorLayout = (LinearLayout) view.findViewById(R.id.indicatorLayout);
		
		wordImg.setOnClickListener(this);
		sayImg.setOnClickListener(this);
		shopImg.setOnClickListener(this);
		enjoyImg.setOnClickListener(this);
		
		windowArr = new DisplayUtil().GetDisplayWindow((Activity) context);
		
		//banner
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(windowArr[0] * 0.25));
		// The banner height is a quarter of windowArr[0], for example 270 px when it is 1080.
		viewPager.setLayoutParams(params);
		viewPager.addOnPageChangeListener(this);
		
		//wordImg
		int btnWidth = (int)(windowArr[0] * 0.3);
		// Each button is a square btnWidth wide, for example 324 px when windowArr[0] is 1080; the
		// cast needs the button's parent in the XML to be a RelativeLayout, otherwise it throws
		// ClassCastException.
		params = (RelativeLayout.LayoutParams) wordImg.getLayoutParams();
		params.width = btnWidth;
		params.height = btnWidth;
		params.setMargins((int)(windowArr[0] * 0.04), 0, 0, 0);
		wordImg.setLayoutParams(params);
		
		//sayImg
		params = (RelativeLayout.LayoutParams) sayImg.getLayoutParams();
		params.width = btnWidth;
		params.height = btnWidth;
		params.setMargins((int)(windowArr[0] * 0.08), (int)(windowArr[0] * 0.15), 0, 0);
		sayImg.setLayoutParams(params);
		
		//shopImg
		params = (RelativeLayout.LayoutParams) shopImg.getLayoutParams();
		params.width = btnWidth;
		params.height = btnWidth;
		// Unlike the other three buttons, shopImg only gets its size here and keeps the margins
		// from the XML.
		shopImg.setLayoutParams(params);
		
		//enjoyImg
		params = (RelativeLayout.LayoutParams) enjoyImg.getLayoutParams();
		params.width = btnWidth;
		params.height = btnWidth;
		params.setMargins((int)(windowArr[0] * 0.08), (int)(windowArr[0] * 0.15), 0, 0);
		enjoyImg.setLayoutParams(params);
		
		//popImg
		int popWidth = (int)(windowArr[0] * 0.08);
		// popImg1 and popImg3 use 0.08 of windowArr[0] and popImg2 uses 0.1, so with 1080 they are
		// 86 px and 108 px squares.
		params = (RelativeLayout.LayoutParams) popImg1.getLayoutParams();
		params.width = popWidth;
		params.height = popWidth;
		params.setMargins((int)(windowArr[0] * 0.65), (int)(windowArr[0] * 0.07), 0, 0);
		popImg1.setLayoutParams(params);
		popWidth = (int)(windowArr[0] * 0.1);
		params = (RelativeLayout.LayoutParams) popImg2.getLayoutParams();
		params.width = popWidth;
		params.height = popWidth;
		params.setMargins((int)(windowArr[0] * 0.33), (int)(windowArr[0] * 0.86), 0, 0);
		popImg2.setLayoutParams(params);
		popWidth = (int)(windowArr[0] * 0.08);
		params = (RelativeLayout.LayoutParams) popImg3.getLayoutParams();
		params.width = popWidth;
		params.height = popWidth;
		params.setMargins((int)(windowArr[0] * 0.03), (int)(windowArr[0] * 0.055), 0, 0);
		popImg3.setLayoutParams(params);
		
		//从本地获取
		try {
			// Takes the first image set whose code is "index"; a null list or a null code throws
			// and is caught below, leaving every image as defined in the XML.
			YxbImage yxbImage = null;
			List<YxbImage> imageList = ApplicationAttrs.getInstance().getImageList();
			for (YxbImage t : imageList) {
				if (t.getCode().equals("index")) {
					yxbImage = t;
					break;
				}
			}
			
			if (yxbImage != null) {
				// Files are decoded synchronously on this thread from the external storage root
				// plus the app directory string plus each item's path; decodeFile gives null for a
				// missing or unreadable file, and that item is skipped.
				String sdcard = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
				for (YxbImageItem item : yxbImage.getItemList()) {
					Bitmap bitmap = BitmapFactory.decodeFile(sdcard + item.getPathAndroid());
					if (bitmap != null) {
						if (item.getCode().equals("btn1")) {
							wordImg.setImageBitmap(bitmap);
						} else if (item.getCode().equals("btn2")) {
							sayImg.setImageBitmap(bitmap);
						} else if (item.getCode().equals("btn3")) {
							shopImg.setImageBitmap(bitmap);
						} else if (item.getCode().equals("btn4")) {
							enjoyImg.setImageBitmap(bitmap);
						} else if (item.getCode().equals("pop")) {
							// A single "pop" item supplies the bitmap for all three pop images.
							popImg1.setImageBitmap(bitmap);
							popImg2.setImageBitmap(bitmap);
							popImg3.setImageBitmap(bitmap);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Started only after every view above exists, because BannerHandler writes to viewPager
		// and indicatorLayout.
		getBanner();
		
	}
	
	//获取Banner
	private void getBanner() {
		// Resets the list before the worker starts; the worker then replaces it with the parsed
		// result.
		bannerList = new ArrayList<Banner>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The response must be JSON whose "msg" field holds the banner array; any
					// network, parse or missing-field error falls through to message 9999.
					String result = new MainService().post(context, "/data/app/book/banner/getAppBanner", null);
					JSONObject jsonObject = new JSONObject(result);
					bannerList = new JsonToModelList().analyze(jsonObject.getString("msg"), Banner.class);
					
					// Only a non-empty list sends 0 and returns early, so an empty list also
					// reaches 9999 and the default banner is shown.
					if (bannerList.size() > 0) {
						bannerHandler.sendEmptyMessage(0);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				bannerHandler.sendEmptyMessage(9999);
			}
		}).start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the same instance inflated in onCreate, so the layout and its sizing are not
		// rebuilt when the view is recreated.
		return view;
	}
	
	@Override
	public void onClick(View v) {
		// Only the four buttons have this listener; the pop images are not clickable.
		switch (v.getId()) {
			case R.id.wordImg: {
				startActivity(new Intent(context, MatchWordIndexActivity.class));
				break;
			}
			case R.id.sayImg: {
				Intent intent = new Intent(context, WebviewActivity.class);
				intent.putExtra("title", getString(R.string.MainSay));
				// The page URL is the website string with "/match" appended.
				intent.putExtra("url", getString(R.string.website) + "/match");
				startActivity(intent);
				break;
			}
			case R.id.shopImg: {
				startActivity(new Intent(context, MainPackageActivity.class));
				break;
			}
			case R.id.enjoyImg: {
				startActivity(new Intent(context, MainEnjoyActivity.class));
				break;
			}
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageSelected(int position) {
		// Works because each dot's id was set to its page index when the dots were built, so the
		// old dot is reset and the new one highlighted.
		indicatorLayout.findViewById(lastPosition).setBackgroundResource(R.drawable.indicator_pager);
		lastPosition = position;
		indicatorLayout.findViewById(lastPosition).setBackgroundResource(R.drawable.indicator_pager_hit);
	}
	
	/***
	 * Handler
	 */
	private class BannerHandler extends Handler {
		
		/**
		 * Created in onCreate with Looper.myLooper(), so messages from the worker thread are
		 * handled on the thread that created the fragment.
		 */
		public BannerHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			//装载viewPager数据
			List<View> viewList = new ArrayList<View>();
			// Message 0 builds one page and one dot per banner; any other value shows a single
			// page with the bundled default drawable and no dots.
			if (msg.what == 0) {
				indicatorLayout.removeAllViews();
				for (int i = 0; i < bannerList.size(); i++) {
					final Banner banner = bannerList.get(i);
					
					ImageView imageView = new ImageView(context);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					
					View indicatorView = new View(context);
					// The index doubles as the dot's id and is the key onPageSelected looks up.
					indicatorView.setId(i);
					
					// Dots are 20x20 px, and every dot after the first gets a 15 px left gap; only
					// the first starts highlighted, matching lastPosition 0.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
					if (i == 0) {
						indicatorView.setBackgroundResource(R.drawable.indicator_pager_hit);
					} else {
						params.setMargins(15, 0, 0, 0);
						indicatorView.setBackgroundResource(R.drawable.indicator_pager);
					}
					indicatorView.setLayoutParams(params);
					
					// Only type 3 banners are clickable; they open the web view with the banner
					// title and with its content used as the URL.
					if (banner.getType() == 3) {
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(context, WebviewActivity.class);
								intent.putExtra("title", banner.getTitle());
								intent.putExtra("url", banner.getContent());
								context.startActivity(intent);
							}
						});
					}
					// The image URL is the upload base string plus the banner's img path, loaded
					// asynchronously into the page.
					imageLoader.displayImage(context.getString(R.string.appIpUpload) + banner.getImg(), imageView, imageOptions);
					indicatorLayout.addView(indicatorView);
					viewList.add(imageView);
				}
				
				// With a single banner there is nothing to switch between, so the dots are hidden.
				if (bannerList.size() > 1) {
					indicatorLayout.setVisibility(View.VISIBLE);
				} else {
					indicatorLayout.setVisibility(View.GONE);
				}
				// A new adapter replaces any earlier pages in one step.
				ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(viewList);
				viewPager.setAdapter(pagerAdapter);
			} else {
				// The fallback for failure or an empty list is a single page showing
				// main_index_banner.
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageResource(R.drawable.main_index_banner);
				viewList.add(imageView);
				
				ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(viewList);
				viewPager.setAdapter(pagerAdapter);
				indicatorLayout.setVisibility(View.GONE);
			}
		}
	}
	
}
