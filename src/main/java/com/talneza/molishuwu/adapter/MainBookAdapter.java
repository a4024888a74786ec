/*
 * Binds a list of Book records to a ListView two to a row, a left cell and a right cell, and turns
 * a tap on a cell into opening, downloading or updating that book. A tap runs checkBookPack.
 * Downloads run on a plain thread and send their result code to MyHandler, which is bound to the
 * constructing thread's looper and either starts BookActivity or shows a toast. In delete mode,
 * switched by setDelete, the user marks cells, and their dataList indices collect in deleteList.
 * Turning the mode off asks for confirmation, posts one server request per marked book on a
 * thread, and hands the removed books to CollectHandler, which drops them from dataList and
 * redraws.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.weidgets.DownLoadingDialogWithCancel;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.SelectableRoundedImageView;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each adapter position is one row of two books, so row r shows books 2r and 2r+1; getCount and
 * getView both depend on that mapping.
 */
public class MainBookAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * Reassigned on every getView call; it only carries the holder of the row currently being
	 * bound.
	 */
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	private List<Book> dataList = new ArrayList<Book>();
	private DisplayUtil displayUtil = new DisplayUtil();
	/**
	 * Filled in the constructor from the activity's window; only its first value is used, to size
	 * the cover, the avatar and the delete marker.
	 */
	private int[] display = new int[2];
	private DownloadUtil downloadUtil = new DownloadUtil();
	private boolean isShowPortrait = true;
	/**
	 * Indices into dataList, not row positions, of the cells marked in delete mode; each value
	 * appears at most once because the toggle removes it before it would add it again.
	 */
	private List<Integer> deleteList = new ArrayList<Integer>();
	private boolean isDelete;
	/**
	 * Compared against "true" to choose between two icon sets for the delete marker; overwritten
	 * from a string resource in the constructor.
	 */
	private String isMoLi= "true";
	private DisplayImageOptions imageOptions,avatarOptions;
	private ImageLoader imageLoader;
	private MyHandler handler;
	private CollectHandler collectHandler;
	private DownLoadingDialogWithCancel downLoadingDialog;
	private LoadingDialog dialog;
	/**
	 * Passed unchanged to BookActivity as the fromWhere extra.
	 */
	private int fromWhere;
	private String read, like;
	/**
	 * Built once in the constructor, and one instance is shared by the matching views of every
	 * row.
	 */
	private LayoutParams params, portraitParams, deleteParams;

	/**
	 * context must be an Activity, since it is cast to one to measure the window. The constructor
	 * should run on a thread with a Looper, normally the UI thread, because both handlers bind to
	 * Looper.myLooper() and the download and delete threads rely on them to get back to that
	 * thread.
	 */
	public MainBookAdapter(Context context, List<Book> dataList,
			int fromWhere) {
		this.context = context;
		// The caller's list itself is kept, not copied, so add, clear and CollectHandler change it
		// in place.
		this.dataList = dataList;
		this.fromWhere = fromWhere;
		this.inflater = LayoutInflater.from(context);
		imageOptions = new ImageOptions().createOptions();
		avatarOptions = new ImageOptions().createRoundAvatarOptions();
		imageLoader = ImageLoader.getInstance();
		// Initialises the shared loader with default settings only when nothing else has done so
		// yet.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		display = displayUtil.GetDisplayWindow((Activity) context);
		// Cover height is 0.46 × 0.55 of display[0]: for 1080 this is 273.24, cut to 273.
		int height = (int) (display[0] * 0.46 * 0.55);
		params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		// Avatar side is 13% of display[0], which is 140 for 1080. The top margin below is the
		// cover height less two thirds of that side, 273 − 280/3 = 273 − 93 = 180 with integer
		// division.
		int portrait = (int) (display[0] * 0.13);
		portraitParams = new LayoutParams(portrait, portrait);
		portraitParams.setMargins(displayUtil.dp2px(context, 5), height
				- portrait * 2 / 3, 0, 0);
		// Delete marker side is 12% of display[0], 129 for 1080, pinned to the parent's right
		// edge.
		int delete = (int) (display[0] * 0.12);
		deleteParams = new LayoutParams(delete, delete);
		deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		handler = new MyHandler(Looper.myLooper());
		collectHandler = new CollectHandler(Looper.myLooper());
		downLoadingDialog = new DownLoadingDialogWithCancel(context, false,
				null);
		dialog = new LoadingDialog(context, true, null);
		read = context.getString(R.string.bookRead);
		like = context.getString(R.string.bookLike);
		isMoLi = context.getString(R.string.isMoLi);
	}

	/**
	 * Binds row position to books 2·position and 2·position+1. Every visibility, text, image and
	 * listener is set on each call, because a recycled row still carries the state of the books it
	 * showed before.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// A throwaway ListView is passed as parent so the root's layout attributes are
			// resolved against a list, and false keeps the view from being attached to it.
			convertView = inflater.inflate(
					R.layout.activity_main_book_fragment_adapter, new ListView(
							context), false);
			viewHolder.layout1 = (LinearLayout) convertView
					.findViewById(R.id.layout1);
			viewHolder.coverImg1 = (SelectableRoundedImageView) convertView
					.findViewById(R.id.coverImg1);
			viewHolder.submitImg1 = (ImageView) convertView
					.findViewById(R.id.submitImg1);
			viewHolder.deleteImg1 = (ImageView) convertView
					.findViewById(R.id.deleteImg1);
			viewHolder.readText1 = (TextView) convertView
					.findViewById(R.id.readText1);
			viewHolder.nickText1 = (TextView) convertView
					.findViewById(R.id.nickText1);
			viewHolder.likeText1 = (TextView) convertView
					.findViewById(R.id.likeText1);
			viewHolder.nameText1 = (TextView) convertView
					.findViewById(R.id.nameText1);
			viewHolder.portraitImg1 = (ImageView) convertView
					.findViewById(R.id.portraitImg1);
			viewHolder.halfView1 = convertView.findViewById(R.id.halfView1);

			// Sizes from the constructor are applied once per inflated row; recycled rows keep
			// them.
			viewHolder.deleteImg1.setLayoutParams(deleteParams);
			viewHolder.portraitImg1.setLayoutParams(portraitParams);
			viewHolder.coverImg1.setLayoutParams(params);
			viewHolder.layout2 = (LinearLayout) convertView
					.findViewById(R.id.layout2);
			viewHolder.coverImg2 = (SelectableRoundedImageView) convertView
					.findViewById(R.id.coverImg2);
			viewHolder.submitImg2 = (ImageView) convertView
					.findViewById(R.id.submitImg2);
			viewHolder.deleteImg2 = (ImageView) convertView
					.findViewById(R.id.deleteImg2);
			viewHolder.readText2 = (TextView) convertView
					.findViewById(R.id.readText2);
			viewHolder.nickText2 = (TextView) convertView
					.findViewById(R.id.nickText2);
			viewHolder.likeText2 = (TextView) convertView
					.findViewById(R.id.likeText2);
			viewHolder.nameText2 = (TextView) convertView
					.findViewById(R.id.nameText2);
			viewHolder.portraitImg2 = (ImageView) convertView
					.findViewById(R.id.portraitImg2);
			viewHolder.halfView2 = convertView.findViewById(R.id.halfView2);

			viewHolder.deleteImg2.setLayoutParams(deleteParams);
			viewHolder.portraitImg2.setLayoutParams(portraitParams);
			viewHolder.coverImg2.setLayoutParams(params);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// INVISIBLE rather than GONE keeps the space of the name and avatar, so the cell layout
		// does not shift when portraits are toggled.
		if (isShowPortrait) {
			viewHolder.nickText1.setVisibility(View.VISIBLE);
			viewHolder.portraitImg1.setVisibility(View.VISIBLE);
			viewHolder.nickText2.setVisibility(View.VISIBLE);
			viewHolder.portraitImg2.setVisibility(View.VISIBLE);
		} else {
			viewHolder.nickText1.setVisibility(View.INVISIBLE);
			viewHolder.portraitImg1.setVisibility(View.INVISIBLE);
			viewHolder.nickText2.setVisibility(View.INVISIBLE);
			viewHolder.portraitImg2.setVisibility(View.INVISIBLE);
		}
		// Left cell. Example: 5 books give rows 0 to 2; row 2 has p1 = 4 and p2 = 5, so only its
		// left cell is filled.
		final int p1 = position * 2;
		if (p1 < dataList.size()) {
			// Cleared here and shown again below only in delete mode, since a recycled row may
			// still show the overlay.
			viewHolder.halfView1.setVisibility(View.GONE);
			viewHolder.layout1.setVisibility(View.VISIBLE);
			// The listener is replaced on every bind so a recycled view always acts on its current
			// p1.
			viewHolder.layout1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Codes handled here: 0 opens the book at once, 2 downloads it first, 3 asks
					// whether to update; any other code does nothing.
					int bookState = downloadUtil.checkBookPack(context,
							dataList.get(p1));
					if (bookState == 0) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = dataList.get(p1);
						// Code 0 reaches MyHandler, which starts BookActivity and dismisses the
						// download dialog.
						handler.sendMessage(msg);
					} else if (bookState == 2) {
						// The dialog is shown before the thread starts, and its progress bar is
						// handed to the download so it can report progress.
						downLoadingDialog.show();
						new Thread(new Runnable() {
							public void run() {
								// Runs off the UI thread; the result code becomes msg.what, so 0
								// opens the book, 2 reports a cancel and anything else shows the
								// bookPack toast.
								int state = downloadUtil
										.downAndUnZipPackBookWithCacheAndCancel(
												context, dataList.get(p1),
												downLoadingDialog
														.getProgressBar());
								Message msg = new Message();
								msg.what = state;
								msg.obj = dataList.get(p1);
								handler.sendMessage(msg);
							}
						}).start();
					} else if (bookState == 3) {
						AlertDialog alertDialog = new AlertDialog.Builder(
								context).create();
						// A touch outside closes the dialog with no message sent, so the book is
						// neither updated nor opened.
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();
						Window window = alertDialog.getWindow();
						window.setContentView(R.layout.alert_dialog);
						TextView titleText = (TextView) window
								.findViewById(R.id.titleText);
						titleText.setText(R.string.bookUpdateTitle);
						Button okBtn = (Button) window.findViewById(R.id.okBtn);
						okBtn.setText(R.string.bookUpdateYes);
						okBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Accepting the update follows the same download path as code 2.
								alertDialog.dismiss();
								downLoadingDialog.show();
								new Thread(new Runnable() {
									public void run() {
										int state = downloadUtil
												.downAndUnZipPackBookWithCacheAndCancel(
														context,
														dataList.get(p1),
														downLoadingDialog
																.getProgressBar());
										Message msg = new Message();
										msg.what = state;
										msg.obj = dataList.get(p1);
										handler.sendMessage(msg);
									}
								}).start();
							}
						});
						Button noBtn = (Button) window.findViewById(R.id.noBtn);
						noBtn.setText(R.string.bookUpdateNo);
						noBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Declining opens the book without downloading.
								alertDialog.dismiss();
								Message msg = new Message();
								msg.what = 0;
								msg.obj = dataList.get(p1);
								handler.sendMessage(msg);
							}
						});
					}
				}
			});
			viewHolder.nickText1.setText(dataList.get(p1).getNickname());
			viewHolder.readText1.setText(read + dataList.get(p1).getReadNum());
			viewHolder.likeText1.setText(like + dataList.get(p1).getLike());
			viewHolder.nameText1.setText(dataList.get(p1).getName());
			// The submit marker is shown for any value other than 1.
			if (dataList.get(p1).getIsSubmit() != 1) {
				viewHolder.submitImg1.setVisibility(View.VISIBLE);
			} else {
				viewHolder.submitImg1.setVisibility(View.GONE);
			}
			// coverPath wins over cover. Only when coverPath is null does the book type choose the
			// scaling: type 1 gets the stretched, top-rounded look, and other types fit inside
			// with square corners.
			String coverPath1 = dataList.get(p1).getCoverPath();
			if (coverPath1 != null) {
				viewHolder.coverImg1.setScaleType(ScaleType.FIT_XY);
				viewHolder.coverImg1.setCornerRadiiDP(5, 5, 0, 0);
				// Only the extension's dot gets the suffix. A path such as "cover/12.jpg" becomes
				// "cover/12_270x270.jpg".
				coverPath1 = coverPath1.replaceFirst("\\.(?=[^./]*$)", "_270x270.");
			} else {
				if (dataList.get(p1).getType() == 1) {
					viewHolder.coverImg1.setScaleType(ScaleType.FIT_XY);
					viewHolder.coverImg1.setCornerRadiiDP(5, 5, 0, 0);
				} else {
					viewHolder.coverImg1.setScaleType(ScaleType.FIT_CENTER);
					viewHolder.coverImg1.setCornerRadiiDP(0, 0, 0, 0);
				}
				coverPath1 = dataList.get(p1).getCover();
				if (coverPath1 != null) {
					coverPath1 = coverPath1.replaceFirst("\\.(?=[^./]*$)", "_270x270.");
				}
			}
			// Both images load from the appIpUpload resource string followed by the stored
			// relative path.
			imageLoader.displayImage( context.getString(R.string.appIpUpload) + dataList.get(p1).getPortraitUser(),
					viewHolder.portraitImg1, avatarOptions);
			imageLoader.displayImage( context.getString(R.string.appIpUpload) + coverPath1,
					viewHolder.coverImg1, imageOptions);
			// In delete mode a marked cell gets the tinted overlay and one icon, and an unmarked
			// cell gets a transparent overlay and the other icon; isMoLi picks which pair of
			// drawables is used.
			if (isDelete) {
				viewHolder.halfView1.setVisibility(View.VISIBLE);
				viewHolder.deleteImg1.setVisibility(View.VISIBLE);
				if (deleteList.contains(p1)) {
					viewHolder.halfView1
							.setBackgroundResource(R.drawable.main_adapter_collect_delete);
					if (isMoLi.equals("true")) {
						viewHolder.deleteImg1
								.setImageResource(R.drawable.book_collect);
					} else {
						viewHolder.deleteImg1
								.setImageResource(R.drawable.book_collect1);
					}
				} else {
					viewHolder.halfView1
							.setBackgroundResource(R.drawable.main_adapter_collect_delete_transparent);
					if (isMoLi.equals("true")) {
						viewHolder.deleteImg1
								.setImageResource(R.drawable.book_collect_hit);
					} else {
						viewHolder.deleteImg1
								.setImageResource(R.drawable.book_collect_hit1);
					}
				}
				// Tapping the marker only toggles p1 in deleteList and redraws; nothing is sent
				// until setDelete(false).
				viewHolder.deleteImg1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (deleteList.contains(p1)) {
							// The cast calls remove(Object), which drops the value p1. Without it,
							// remove(int) would drop by position: for deleteList [5, 0] and p1 = 0
							// it would take out 5.
							deleteList.remove((Integer) p1);
						} else {
							deleteList.add(p1);
						}
						notifyDataSetChanged();
					}
				});
			} else {
				viewHolder.deleteImg1.setVisibility(View.GONE);
			}
		} else {
			viewHolder.layout1.setVisibility(View.INVISIBLE);
		}
		// Right cell; everything below mirrors the left cell with p2 in place of p1.
		final int p2 = position * 2 + 1;
		if (p2 < dataList.size()) {
			viewHolder.halfView2.setVisibility(View.GONE);
			viewHolder.layout2.setVisibility(View.VISIBLE);
			viewHolder.layout2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int bookState = downloadUtil.checkBookPack(context,
							dataList.get(p2));
					if (bookState == 0) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = dataList.get(p2);
						handler.sendMessage(msg);
					} else if (bookState == 2) {
						downLoadingDialog.show();
						new Thread(new Runnable() {
							public void run() {
								int state = downloadUtil
										.downAndUnZipPackBookWithCacheAndCancel(
												context, dataList.get(p2),
												downLoadingDialog
														.getProgressBar());
								Message msg = new Message();
								msg.what = state;
								msg.obj = dataList.get(p2);
								handler.sendMessage(msg);
							}
						}).start();
					} else if (bookState == 3) {
						AlertDialog alertDialog = new AlertDialog.Builder(
								context).create();
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();
						Window window = alertDialog.getWindow();
						window.setContentView(R.layout.alert_dialog);
						TextView titleText = (TextView) window
								.findViewById(R.id.titleText);
						titleText.setText(R.string.bookUpdateTitle);
						Button okBtn = (Button) window.findViewById(R.id.okBtn);
						okBtn.setText(R.string.bookUpdateYes);
						okBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								alertDialog.dismiss();
								downLoadingDialog.show();
								new Thread(new Runnable() {
									public void run() {
										int state = downloadUtil
												.downAndUnZipPackBookWithCacheAndCancel(
														context,
														dataList.get(p2),
														downLoadingDialog
																.getProgressBar());
										Message msg = new Message();
										msg.what = state;
										msg.obj = dataList.get(p2);
										handler.sendMessage(msg);
									}
								}).start();
							}
						});
						Button noBtn = (Button) window.findViewById(R.id.noBtn);
						noBtn.setText(R.string.bookUpdateNo);
						noBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								alertDialog.dismiss();
								Message msg = new Message();
								msg.what = 0;
								msg.obj = dataList.get(p2);
								handler.sendMessage(msg);
							}
						});
					}
				}
			});
			viewHolder.nickText2.setText(dataList.get(p2).getNickname());
			viewHolder.readText2.setText(read + dataList.get(p2).getReadNum());
			viewHolder.likeText2.setText(like + dataList.get(p2).getLike());
			viewHolder.nameText2.setText(dataList.get(p2).getName());
			if (dataList.get(p2).getIsSubmit() != 1) {
				viewHolder.submitImg2.setVisibility(View.VISIBLE);
			} else {
				viewHolder.submitImg2.setVisibility(View.GONE);
			}
			String coverPath2 = dataList.get(p2).getCoverPath();
			if (coverPath2 != null) {
				viewHolder.coverImg2.setScaleType(ScaleType.FIT_XY);
				viewHolder.coverImg2.setCornerRadiiDP(5, 5, 0, 0);
				coverPath2 = coverPath2.replaceFirst("\\.(?=[^./]*$)", "_270x270.");
			} else {
				if (dataList.get(p2).getType() == 1) {
					viewHolder.coverImg2.setScaleType(ScaleType.FIT_XY);
					viewHolder.coverImg2.setCornerRadiiDP(5, 5, 0, 0);
				} else {
					viewHolder.coverImg2.setScaleType(ScaleType.FIT_CENTER);
					viewHolder.coverImg2.setCornerRadiiDP(0, 0, 0, 0);
				}
				coverPath2 = dataList.get(p2).getCover();
				if (coverPath2 != null) {
					coverPath2 = coverPath2.replaceFirst("\\.(?=[^./]*$)", "_270x270.");
				}
			}
			imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(p2).getPortraitUser(),
					viewHolder.portraitImg2, avatarOptions);
			imageLoader.displayImage( context.getString(R.string.appIpUpload)
					+ coverPath2, viewHolder.coverImg2, imageOptions);
			if (isDelete) {
				viewHolder.halfView2.setVisibility(View.VISIBLE);
				viewHolder.deleteImg2.setVisibility(View.VISIBLE);
				if (deleteList.contains(p2)) {
					viewHolder.halfView2
							.setBackgroundResource(R.drawable.main_adapter_collect_delete);
					if (isMoLi.equals("true")) {
						viewHolder.deleteImg2
								.setImageResource(R.drawable.book_collect);
					} else {
						viewHolder.deleteImg2
								.setImageResource(R.drawable.book_collect1);
					}
				} else {
					viewHolder.halfView2
							.setBackgroundResource(R.drawable.main_adapter_collect_delete_transparent);
					if (isMoLi.equals("true")) {
						viewHolder.deleteImg2
								.setImageResource(R.drawable.book_collect_hit);
					} else {
						viewHolder.deleteImg2
								.setImageResource(R.drawable.book_collect_hit1);
					}
				}
				viewHolder.deleteImg2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (deleteList.contains(p2)) {
							// Same cast as for p1: this removes the value p2, not the entry at
							// that position.
							deleteList.remove((Integer) p2);
						} else {
							deleteList.add(p2);
						}
						notifyDataSetChanged();
					}
				});
			} else {
				viewHolder.deleteImg2.setVisibility(View.GONE);
			}
		} else {
			// INVISIBLE, not GONE, so the empty right cell still takes its space in the last row.
			viewHolder.layout2.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Views of one row, found once on inflation and stored as the row's tag; fields ending in 1
	 * belong to the left cell and fields ending in 2 to the right cell.
	 */
	public final class ViewHolder {
		public LinearLayout layout1, layout2;
		public SelectableRoundedImageView coverImg1, coverImg2;
		public ImageView portraitImg1, portraitImg2, submitImg1, submitImg2,
				deleteImg1, deleteImg2;
		public View halfView1, halfView2;
		public TextView readText1, nickText1, likeText1, nameText1, readText2,
				nickText2, likeText2, nameText2;
	}

	/**
	 * Turning delete mode on only redraws to show the markers. Turning it off redraws at once when
	 * nothing is marked; otherwise the marked books go through a confirmation dialog, and the rows
	 * are redrawn only when that resolves.
	 */
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
		if (isDelete) {
			notifyDataSetChanged();
		} else {
			if (deleteList.size() == 0) {
				notifyDataSetChanged();
				return;
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(context)
						.create();
				// Not cancelable, so the dialog ends only through okBtn or noBtn.
				alertDialog.setCancelable(false);
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog);
				TextView titleText = (TextView) window
						.findViewById(R.id.titleText);
				titleText.setText(R.string.MainCollectDelete);
				Button okBtn = (Button) window.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The network calls run on this thread, and the results go back through
						// collectHandler.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The books the server took out. They leave dataList in
								// CollectHandler, on the UI thread that draws the rows.
								List<Book> removedList = new ArrayList<Book>();
								try {
									// highest index first; dataList is left as it is here, so every index stays valid
									List<Integer> sortedList = new ArrayList<Integer>(deleteList);
									Collections.sort(sortedList, Collections.reverseOrder());
									for (Integer i : sortedList) {
										Map<String, Object> requestMap = new HashMap<String, Object>();
										// One request is sent per selected book. Only a reply with
										// state == 1 marks the book for removal; other replies leave
										// it in place.
										requestMap.put("moliID", dataList.get(
												i).getId());
										String result = new MainService()
												.post(context,
														"/data/moli/addOrCancleUserMoliCollect",
														requestMap);
										// new JSONObject throws for a reply it cannot parse, and
										// getInt throws for a missing state; either one ends the
										// loop in the catch.
										if (new JSONObject(result)
												.getInt("state") == 1) {
											removedList.add(dataList.get(i.intValue()));
										}
									}
									// Reports success once the loop finishes, even if some books
									// were not removed. An exception stops the remaining requests
									// and reports 9999 instead. Both carry the removed books.
									collectHandler.sendMessage(collectHandler.obtainMessage(0, removedList));
								} catch (Exception e) {
									e.printStackTrace();
									collectHandler.sendMessage(collectHandler.obtainMessage(9999, removedList));
								}
							}
						}).start();
						// The loading dialog is shown after the thread starts, yet it cannot be
						// dismissed too early: CollectHandler runs on this same looper and only
						// after this click handler returns.
						alertDialog.dismiss();
						dialog.show();
					}
				});
				Button noBtn = (Button) window.findViewById(R.id.noBtn);
				noBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alertDialog.dismiss();
						// Declining drops the whole selection and redraws; no books are removed
						// and delete mode stays off.
						deleteList = new ArrayList<Integer>();
						notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Runs on the constructor's looper, so dataList is changed on the thread that draws the rows.
	 */
	private class CollectHandler extends Handler {
		public CollectHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 means the batch finished: the rows are redrawn and the selection is reset. Any
			// other code shows a failure toast; it keeps the selection only if no book was
			// removed, since a removal moves the books behind it to other indices.
			List<?> removedList = (List<?>) msg.obj;
			// removeAll compares with equals, and the entries came from dataList itself, so each
			// one matches its own object; an empty list changes nothing.
			dataList.removeAll(removedList);
			if (msg.what == 0) {
				Toast.makeText(context, R.string.bookCollectNo,
						Toast.LENGTH_SHORT).show();
				notifyDataSetChanged();
				deleteList = new ArrayList<Integer>();
			} else {
				Toast.makeText(context, R.string.toastFailed,
						Toast.LENGTH_SHORT).show();
				if (!removedList.isEmpty()) {
					notifyDataSetChanged();
					deleteList = new ArrayList<Integer>();
				}
			}
			// Closes the loading dialog shown by okBtn, whatever the outcome.
			dialog.dismiss();
		}
	}

	/**
	 * Hides or shows the names and avatars and redraws at once.
	 */
	public void showPortrait(boolean isShowPortrait) {
		this.isShowPortrait = isShowPortrait;
		notifyDataSetChanged();
	}

	/**
	 * Rows needed at two books each, rounding up: 5 books give 2 + 1 = 3 rows, 4 books give 2, and
	 * an empty list gives 0.
	 */
	public int getCount() {
		return dataList.size() % 2 == 0 ? dataList.size() / 2
				: dataList.size() / 2 + 1;
	}

	/**
	 * Appends to the current list, which is the same object passed to the constructor or to
	 * replace.
	 */
	public void add(List<Book> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}

	/**
	 * Adopts the given list itself; later add, clear and removals act on it.
	 */
	public void replace(List<Book> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	/**
	 * Empties the list in place, so the caller's list is emptied too.
	 */
	public void clear() {
		dataList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Book> getDataList() {
		return dataList;
	}

	/**
	 * Indexes dataList directly, so the argument is treated as a book index.
	 */
	public Book getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Receives result codes from the download threads and from direct opens, and runs on the
	 * constructor's looper so it can start activities and show toasts.
	 */
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 serialises the book with fastjson and opens BookActivity with it and fromWhere; 2
			// means the download was cancelled; any other code shows the bookPack toast.
			if (msg.what == 0) {
				Intent intent = new Intent(context, BookActivity.class);
				intent.putExtra("book", JSON.toJSONString(msg.obj));
				intent.putExtra("fromWhere", fromWhere);
				context.startActivity(intent);
			} else if (msg.what == 2) {
				Toast.makeText(context, R.string.downloadingCanceled,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.bookPack, Toast.LENGTH_LONG)
						.show();
			}
			// Dismissed on every code, including opens that never showed the dialog.
			downLoadingDialog.dismiss();
		}
	}
}
