/*
 * A RelativeLayout, not a Fragment, that shows one page of a book as an image with a square grid
 * of invisible touch cells laid over it. The constructor wires the word player, finds views in the
 * host Activity (later cast to BookActivity) and calls InitView, which puts the single page view
 * into a scroll view or a plain layout according to orientation and book type. Every page change
 * goes through previous, nextWDJ or goPage into notifyData, which clamps currentItem, saves it,
 * refreshes the host and reloads the image. Once the image loads, resetBlock rebuilds the cells. A
 * tap on a cell is matched to a BookContentSeparate, and show plays its audio and posts message 5
 * so that MyHandler moves the elf image beside that cell. A Boolean true in wdjImg's tag locks
 * paging and taps.
 */
package com.talneza.molishuwu.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.model.BookContentSeparate;
import com.talneza.molishuwu.model.BookContentTools;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.AudioRecorder2Mp3Util;
import com.talneza.molishuwu.util.BookImageLoader;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.yixiaobu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BookFragment extends RelativeLayout{
	private MusicPlayer player;// 词语播放器
	private AudioRecorder2Mp3Util recorderUtil;//录音util
	private TextView pageText;// 页码
	private TextView leftText;//左侧文字
	private TextView rightText;//右侧文字
	private BookUtil bookUtil;// bookUtil
	private ImageView elfImg;//妖精
	private RelativeLayout mainLayout;
	private ImageView wdjImg;
	private View wdjEndLayout;
	private Context context;// 上下文
	private LayoutInflater inflater;//布局管理器
	private PlayHandler playHandler;
	private MyHandler handler;//handler
	/**
	 * show ignores a word that this string contains; MyHandler message 1 removes "id," from it.
	 */
	private String lastID = "";//正在打印的词语
	private String dirStr;//资源目录
	/**
	 * Stays empty until setDataList is called. While it is empty, displayImage draws nothing.
	 */
	private List<BookContent> dataList = new ArrayList<BookContent>();//翻页list
	/**
	 * Index into dataList. It starts at the position saved for this book, and notifyData clamps it
	 * into the list's range.
	 */
	private int currentItem;
	/**
	 * Book layout type (1, 2 or 3). Together with the orientation, it picks the container in
	 * InitView.
	 */
	private int type;
	private Book book = new Book();
	
	private String filePath;
	
	// 布局
	private View view;
	private View itemView;
	private RelativeLayout normalLayout;
	private HorizontalScrollView horScrollView;
	private ScrollView scrollView;
	private DisplayUtil util = new DisplayUtil();
	private BookImageLoader imageLoaderBook;
	private boolean isPortrait;
	private int[] display = new int[2];
	/**
	 * Number of cells per row and per column. After each image load it is replaced by the page's
	 * separateNum.
	 */
	private int blockNum = 10;
	/**
	 * When true, horizontal swipes turn pages. When false, the page scrolls by hand and leftText
	 * and rightText show the neighbouring page numbers. Type 3 leaves the value unchanged.
	 */
	private boolean isSlidePage = true;
	private ImageView bgImg;
	private LinearLayout verLayout;
	private RelativeLayout hotImgageLayout;
	

	public BookFragment(Context context, MusicPlayer wordPlayer, MusicPlayer durationPlayer,Book book,
			 TextView pageText, String dirStr, BookUtil bookUtil) {
		super(context);
		this.context = context;
		this.pageText = pageText;
		this.player = wordPlayer;
		this.book = book;
		this.dirStr = dirStr;
		this.bookUtil = bookUtil;
		this.type = book.getType();
		// Resumes at the page saved by notifyData through setLastPosition.
		currentItem = bookUtil.getLastPosition(book.getId());
		elfImg = new ImageView(context);
		inflater = LayoutInflater.from(context);

		// init handler
		playHandler = new PlayHandler(Looper.myLooper());
		handler = new MyHandler(Looper.myLooper());
		
		// MediaPlayer播放结束重写
		player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				elfImg.setVisibility(INVISIBLE);
				new Thread(new Runnable() {
					public void run() {
						try {
							String audio = player.getPath();
							Thread.sleep(1000);
							//持续时长
							Map<String,Object> map = new HashMap<String, Object>();
							map.put("seconds", durationPlayer.getDuration(audio));
							new MainService().post(context, "/data/moli/addUserListenDuration", map);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				PausePlay();
			}
		});

		// findViewById
		leftText = (TextView) ((Activity)context).findViewById(R.id.leftText);
		rightText = (TextView) ((Activity)context).findViewById(R.id.rightText);
		mainLayout = (RelativeLayout) ((Activity)context).findViewById(R.id.mainLayout);
		wdjImg = (ImageView) ((Activity)context).findViewById(R.id.wdjImg);
		wdjEndLayout = ((Activity)context).findViewById(R.id.wdjEndLayout);
		// A throwaway parent lets the inflater build layout params without attaching the view. The
		// view is then added with full-size params.
		view = inflater.inflate(R.layout.activity_book_fragment, new RelativeLayout(context), false);
		this.addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		normalLayout = (RelativeLayout) view.findViewById(R.id.normalLayout);
		horScrollView = (HorizontalScrollView) view.findViewById(R.id.horScrollView);
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);

		// itemView is the one page view. InitView moves it between normalLayout, horScrollView and
		// scrollView.
		itemView = inflater.inflate(R.layout.activity_book_fragment_item, new RelativeLayout(context), false);
		verLayout = (LinearLayout) itemView.findViewById(R.id.verLayout);
		hotImgageLayout = (RelativeLayout) itemView.findViewById(R.id.hotImgageLayout);
		bgImg = (ImageView) itemView.findViewById(R.id.bgImg);
		// init display
		imageLoaderBook = new BookImageLoader(context, display, bgImg, type);

		InitView();
	}

	/**
	 * Builds the layout for the current orientation and book type, then shows the current page.
	 */
	public void InitView() {
		// 获取屏幕显示大小
		display = util.GetDisplayWindow((Activity) context);
		imageLoaderBook.setDisplay(display);
		// 清除布局
		normalLayout.removeAllViews();
		horScrollView.removeAllViews();
		scrollView.removeAllViews();
		normalLayout.setVisibility(GONE);
		horScrollView.setVisibility(GONE);
		scrollView.setVisibility(GONE);
		leftText.setVisibility(GONE);
		rightText.setVisibility(GONE);
		
		// init orientation
		isPortrait = util.isScreenOriatationPortrait(context);
		imageLoaderBook.setPortrait(isPortrait);
		// In portrait, type 1 scrolls sideways by hand, type 2 turns pages by swipe, and type 3
		// fills the width. In landscape, the roles of types 1 and 2 swap.
		if (isPortrait) {
			switch (type) {
			case 1:
				isSlidePage = false;
				// 横向
				FrameLayout.LayoutParams lp_hor = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				itemView.setLayoutParams(lp_hor);
				horScrollView.addView(itemView);
				horScrollView.setVisibility(VISIBLE);//横向需要手指来拖动
				leftText.setVisibility(VISIBLE);
				rightText.setVisibility(VISIBLE);
				break;
			case 2:
				isSlidePage = true;
				// 竖向
				RelativeLayout.LayoutParams lp_ver = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				itemView.setLayoutParams(lp_ver);
				normalLayout.addView(itemView);
				normalLayout.setVisibility(VISIBLE);
				break;
			case 3:
				// 全屏
				RelativeLayout.LayoutParams lp_full = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp_full.addRule(RelativeLayout.CENTER_IN_PARENT);
				itemView.setLayoutParams(lp_full);
				normalLayout.addView(itemView);
				normalLayout.setVisibility(VISIBLE);
				normalLayout.setTag(-1);
				// A listener on the container itself turns pages by swipe even where no cells
				// cover the page.
				normalLayout.setOnTouchListener(touchListener);//添加手势滑动监听
				break;
			default:
				break;
			}
		}else{
			switch (type) {
			case 1:
				isSlidePage = true;
				// 横向
				RelativeLayout.LayoutParams lp_ver = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				itemView.setLayoutParams(lp_ver);
				normalLayout.addView(itemView);
				normalLayout.setVisibility(VISIBLE);
				break;
			case 2:
				isSlidePage = false;
				// 竖向
				FrameLayout.LayoutParams lp_hor = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				itemView.setLayoutParams(lp_hor);
				scrollView.addView(itemView);
				scrollView.setVisibility(VISIBLE);//竖向需要手指来拖动
				leftText.setVisibility(VISIBLE);
				rightText.setVisibility(VISIBLE);
				break;
			case 3:
				// 全屏
				RelativeLayout.LayoutParams lp_full = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				lp_full.addRule(RelativeLayout.CENTER_IN_PARENT);
				itemView.setLayoutParams(lp_full);
				normalLayout.addView(itemView);
				normalLayout.setVisibility(VISIBLE);
				normalLayout.setTag(-1);
				normalLayout.setOnTouchListener(touchListener);//添加手势滑动监听
				break;
			default:
				break;
			}
		}
		displayImage();
		resetLeftAndRightText();
	}


	
	/**
	 * Shows the page at currentItem. For example, with 5 pages and currentItem 7, it is clamped to
	 * 4, the last-page toast shows, the position is saved as 4 and the page text reads "5/5". If
	 * isResetAuto is true, the host's auto-play is reset and playback is paused first.
	 */
	public void notifyData(boolean isResetAuto) {
		//重置自动播放
		if(isResetAuto){
			((BookActivity)context).resetAuto();
			((BookActivity)context).pausePlay();
		}
		if(currentItem < 0){
			currentItem = 0;
		}
		if(currentItem > dataList.size() - 1){
			currentItem = dataList.size() - 1;
		}
		if(currentItem == dataList.size() - 1){
			Toast.makeText(context, R.string.bookLast, Toast.LENGTH_SHORT).show();
		}
		// 保存当前阅读位置
		bookUtil.setLastPosition(book.getId(), currentItem);
		// 重置左右两侧文字
		resetLeftAndRightText();
		// 刷新adapter
		((BookActivity) context).resetAdapter(currentItem);
		// 显示当前页码
		pageText.setText(currentItem + 1 + "/" + dataList.size());
		// The page shown now, read before the threads below, so that a later page turn does not
		// change which page they ask about and store on.
		final BookContent content = dataList.get(currentItem);
		//获取当前页的用户工具
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("contentID", content.getId());
					String response = new MainService().post(context, "/data/moli/getUserContentTools", map);
					BookContentTools info = new JsonToModel().analyze(new JSONObject(response).getString("msg"),BookContentTools.class);
					content.setTools(info);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		//检查此页图片是否有热点用户
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("imageID", content.getImageID());
					map.put("offset", 0);
					map.put("length", 1);
					String response = new MainService().post(context, "/data/moli/getHotspotUserByImage", map);
					List<UserInfo> list = new JsonToModelList().analyze(new JSONObject(response).getString("msg"),UserInfo.class);
					if(list.size() > 0){
						handler.sendEmptyMessage(3);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(4);
			}
		}).start();
		displayImage();
	}
	
	/**
	 * Only non-swipe layouts use these labels. For example, with currentItem 3 (page 4), left
	 * reads "3" and right reads "5". The left label is hidden on the first page and the right
	 * label on the last.
	 */
	private void resetLeftAndRightText(){
		if(!isSlidePage){
			leftText.setVisibility(VISIBLE);
			rightText.setVisibility(VISIBLE);
			if (currentItem == 0) {
				leftText.setVisibility(GONE);
			}
			if (currentItem == dataList.size() - 1) {
				rightText.setVisibility(GONE);
			}
			leftText.setText(String.valueOf(currentItem));
			rightText.setText(String.valueOf(currentItem + 2));
		}
	}
	
	/**
	 * Loads the current page's image from dirStr plus the resource name. After a 10 ms delay it
	 * rebuilds the grid from that page's separateNum. currentItem is read again when the delayed
	 * code runs.
	 */
	private void displayImage(){
		if (dataList.size() > 0) {
			imageLoaderBook.displayImage(dirStr + bookUtil.getResourceName(dataList.get(currentItem).getImagePath()), new BookImageLoader.ImageLoadingBookListener() {
				@Override
				public void onLoadingComplete() {
					bgImg.postDelayed(new Runnable() {
						public void run() {
							blockNum = dataList.get(currentItem).getSeparateNum();
							resetBlock(blockNum, blockNum);
						}
					}, 10);
				}
			});
		}
	}
	
	/**
	 * The grid is built only after bgImg has loaded, because it reads bgImg's current width and
	 * height.
	 */
	private void resetBlock(int hroNum, int verNum) {
		int page_width = bgImg.getWidth();
		int page_height = bgImg.getHeight();
		verLayout.removeAllViews();
		RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(page_width, page_height);
		pageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// verLayout and hotImgageLayout are given bgImg's exact size, centred, so cells and the
		// elf line up with the picture.
		verLayout.setLayoutParams(pageParams);
		hotImgageLayout.setLayoutParams(pageParams);
		// 没有分块时不生成点击区域
		if (hroNum <= 0 || verNum <= 0) {
			return;
		}
		// 横向
		int width = page_width / hroNum;
		int height = page_height / verNum;
		RelativeLayout.LayoutParams cellParams = new RelativeLayout.LayoutParams(width, height);
		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		for (int verIndex = 0; verIndex < verNum; verIndex++) {
			LinearLayout hroLayout = new LinearLayout(context);
			hroLayout.setLayoutParams(rowParams);
			for (int hroIndex = 0; hroIndex < hroNum; hroIndex++) {
				View hroView = new View(context);
				hroView.setLayoutParams(cellParams);
				// Ids are row-major cell indexes. With 10 per row, row 2, column 3 gets id 23,
				// which BookContentSeparate.getArr values are matched against.
				hroView.setId(verIndex * hroNum + hroIndex);
				hroView.setOnTouchListener(touchListener);// 添加手势滑动监听
				hroLayout.addView(hroView);
			}
			verLayout.addView(hroLayout);
		}
	}

	/**
	 * 手势滑动监听实现
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		// Coordinates are relative to the touched view, recorded at ACTION_DOWN and at ACTION_UP.
		private float x1, x2, y1, y2;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// 开始滑动
			case MotionEvent.ACTION_DOWN:
				x1 = event.getX();
				y1 = event.getY();
				break;
			// 结束滑动
			case MotionEvent.ACTION_UP:
				x2 = event.getX();
				y2 = event.getY();
				// 判断是否为点击事件
				if (Math.abs(y1 - y2) < 50 && Math.abs(x1 - x2) < 50) {
					performClickView(v);
					break;
				}
				// 判断竖向滑动
				if (y1 - y2 > 200 || y2 - y1 > 200) {
					break;
				}
				// 判断横向滑动,滑动页面
				if (isSlidePage) {
					if (x2 - x1 > 100) {
						previous(true);
						return true;
					} else if (x1 - x2 > 100) {
						next(true);
						return true;
					}
				}
				break;
			}
			v.performClick();
			// Returning true, including on ACTION_DOWN, keeps the following events of the gesture,
			// such as ACTION_UP, coming to this view.
			return true;
		}
	};
	
	/**
	 * Returns true only when the page actually moved back. While wdjImg's tag is true (the tag,
	 * when set, must be a Boolean), it shows a toast and does not move.
	 */
	public boolean previous(boolean isResetAuto) {
		if (wdjImg.getTag() != null && (boolean) wdjImg.getTag()) {
			Toast.makeText(context, R.string.bookWDJToastPrevious, Toast.LENGTH_LONG).show();
		}else if (currentItem > 0) {
			currentItem--;
			notifyData(isResetAuto);
			return true;
		}
		return false;
	}
	
	public boolean next(boolean isResetAuto) {
		return nextWDJ(isResetAuto, false);
	}

	/**
	 * skipLock=true bypasses the lock. While locked, this returns false even when WDJNextPage is
	 * called, which happens only once the recording time exceeds 2.
	 */
	public boolean nextWDJ(boolean isResetAuto, boolean skipLock) {
		if (!skipLock && wdjImg.getTag() != null && (boolean) wdjImg.getTag()) {
			int currentRecord = ((BookActivity) context).getRecordCurrentTime();
			if (currentRecord > 2) {
				((BookActivity) context).WDJNextPage();
			} else {
				Toast.makeText(context, R.string.bookWDJToastNext, Toast.LENGTH_LONG).show();
			}
		}else if (currentItem < dataList.size() - 1) {
			currentItem++;
			notifyData(isResetAuto);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when index is already the current page, without refreshing anything. Returns
	 * false only for an out-of-range index. For example, with 5 pages, goPage(5, …) returns false.
	 */
	public boolean goPage(int index,boolean isResetAuto) {
		if (currentItem != index ) {
			if(index >= 0 && index < dataList.size()){
				currentItem = index;
				notifyData(isResetAuto);
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Runs on a worker thread. Views without an id report -1 and are skipped. The first separate
	 * whose cell list holds the tapped id is shown.
	 */
	private void performClickView(final View v) {
		new Thread(new Runnable() {
			public void run() {
				int id = v.getId();
				if (id >= 0) {
					for (BookContentSeparate info : dataList.get(currentItem).getSeparate()) {
						List<Integer> list = info.getArr();
						for (int num : list) {
							if (id == num) {
								show(info, false);
								return;
							}
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * 停止播放对话与音频
	 */
	private void PausePlay() {
		// 停止播放音频-词语
		if (player.isPlaying()) {
			player.pausePlay();
		}
		elfImg.setVisibility(INVISIBLE);
	}

	/**
	 * Skips the tap while the host auto-plays all, while paging is locked, while the end layout is
	 * visible, or when lastID already holds the word. Otherwise it plays the audio, streaming it
	 * if isWeb is true or reading the local file if not, and then asks MyHandler to move the elf.
	 * It is called from a worker thread, so the view work is handed over through the message.
	 */
	private void show(BookContentSeparate info, Boolean isWeb) {
		// check isAutoingAll
		if (((BookActivity) context).isAutoingAll()) {
			return;
		}
		// check isWDJ or isWDJEnd
		if (wdjImg.getTag() != null && (boolean) wdjImg.getTag()) {
			return;
		}
		if (wdjEndLayout.isShown()) {
			return;
		}
		String word = info.getWord() == null ? null : info.getWord().trim();
		if (word != null && !word.equals("")) {// 如果有文本，则分析文本
			if (lastID.contains(word)) {// 如果词语正在打印则不再执行
				return;
			}
		}
		String audio = info.getAudio();
		if (audio != null && !audio.equals("")) {// 如果有语音，则播放语音
			if (!((BookActivity) context).isAutoingAll()) {
				if (isWeb) {
					player.playWebAudio(context, audio);
				} else {
					player.playAudio(dirStr + bookUtil.getResourceName(audio));
				}
			}
		}
		Message msg = new Message();
		msg.what = 5;//边界移动
		msg.obj = info;
		handler.sendMessage(msg);
	}
	
	
	
	
	//for bookActivity操作
	public int getCurrentItem() {
		return currentItem;
	}
	
	public List<BookContent> getDataList() {
		return dataList;
	}

	public void setDataList(List<BookContent> dataList) {
		this.dataList = dataList;
	}

	public void clearMemoryCache() {
		imageLoaderBook.clearMemoryCache();
	}
	
	public View getItemView() {
		return itemView;
	}
	
	/**
	 * The elf is placed in hotImgageLayout, which has the page's size, so its margins are measured
	 * from the page. MyHandler's cast of its layout params to RelativeLayout.LayoutParams relies
	 * on this parent.
	 */
	public void addElfImg(ImageView elfImg){
		this.elfImg = elfImg;
		hotImgageLayout.addView(elfImg);
	}
	
	public boolean isLastPage() {
		if(currentItem == dataList.size() - 1){
			return true;
		}
		return false;
	}

	/**
	 * handler类
	 */
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				TextView wordText = (TextView) msg.obj;
				mainLayout.addView(wordText);
			} else if (msg.what == -1) {
				mainLayout.removeView((TextView) msg.obj);
			} else if (msg.what == 1) {
				lastID = lastID.replace(msg.obj + ",", "");
			} else if (msg.what == 2) {
				Toast.makeText(context, R.string.bookHotListenNone, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 5) {
				try {
					//边界移动
					if (dataList.get(currentItem).getSeparateNum() == 0) {return;}							
					int number = dataList.get(currentItem).getSeparateNum();
					BookContentSeparate info = (BookContentSeparate) msg.obj;
					// For example, with itemView 1000x800 and number 10, cells are 100x80. The
					// first cell 23 gives column 3 and row 2. A 50x60 elf then gets margins
					// (300-50, 160-(30-40)) = (250, 170): just left of the cell and centred on its
					// row. Only the first cell of getArr is used.
					double width = itemView.getWidth() / (double) number;
					double height = itemView.getHeight() / (double) number;
					int num = info.getArr().get(0);
					double left = num % number;
					double top = num / number;
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) elfImg.getLayoutParams();
					lp.setMargins((int) (left * width - elfImg.getWidth()), (int) (top * height - (elfImg.getHeight() / 2 - height / 2)), 0, 0);
					elfImg.setLayoutParams(lp);
					elfImg.setVisibility(VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class PlayHandler extends Handler {
		public PlayHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (recorderUtil == null) {
				if(filePath != null){
					player.playAudio(filePath);
				}
			} else {
				playHandler.sendEmptyMessageDelayed(0, 10);
			}
		}
	}
	
}
