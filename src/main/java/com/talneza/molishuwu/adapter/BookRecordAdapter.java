/*
 * Drives a book's recording screen, where rows fall into two ranges: positions below
 * dataList.size() are sentences, and higher positions are standalone records from
 * recordRandomList, offset by that size. A sentence row plays its local audio from dirStr. If
 * recordList holds a record with the same sentence ID, the row also shows a second button. That
 * button plays the recording from the web, or in delete mode asks before deleting it on the
 * server. Three position fields mark state: lastPositionPlay animates the original-audio icon,
 * lastPositionRecord shows the pause icon, and lastPositionClick shades the selected row. Every
 * redraw reports lastPositionClick to BookRecordActivity, and delete results return through
 * MyHandler, which either reloads the records or shows a toast.
 */
package com.talneza.molishuwu.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.activity.BookRecordActivity;
import com.talneza.molishuwu.model.BookContentMore;
import com.talneza.molishuwu.model.BookRecord;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.util.SortUtil;
import com.talneza.yixiaobu.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class BookRecordAdapter extends BaseAdapter {

	private Context context;
	/**
	 * When true, the second button of every recorded row deletes the record instead of playing it.
	 */
	private boolean isDelete;
	private List<BookContentMore> dataList = new ArrayList<BookContentMore>();
	private List<BookRecord> recordList = new ArrayList<BookRecord>();
	private List<BookRecord> recordRandomList = new ArrayList<BookRecord>();
	private MusicPlayer player = new MusicPlayer();
	private SortUtil sortUtil = new SortUtil();
	private LayoutInflater inflater;
	private BookUtil bookUtil;
	private AnimationDrawable animationDrawable;
	private MyHandler handler;
	private ViewHolder viewHolder;
	/**
	 * Row whose original audio is playing, or -1 for none.
	 */
	private int lastPositionPlay = -1;
	/**
	 * Selected row, starting at 0; -1 means no selection, and getFileName then falls back to a
	 * timestamp.
	 */
	private int lastPositionClick = 0;
	/**
	 * Row whose recording is playing, or -1 for none.
	 */
	private int lastPositionRecord = -1;
	private String dirStr;
	/**
	 * Formats the fallback file name as hyphen-separated fields from year down to second.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
			Locale.getDefault());

	/**
	 * The handler binds to the calling thread's Looper, so the adapter must be built on a thread
	 * that has one, normally the UI thread.
	 */
	public BookRecordAdapter(Context context, List<BookContentMore> dataList,
			ArrayList<BookRecord> recordList, String dirStr) {
		this.context = context;
		this.dataList = dataList;
		this.recordList = recordList;
		this.dirStr = dirStr;
		// 得到一个LayoutInflater实例
		this.inflater = LayoutInflater.from(context);
		this.bookUtil = new BookUtil(context);
		this.handler = new MyHandler(Looper.myLooper());
		this.animationDrawable = new AnimationDrawable();
		// When playback finishes, both play markers are cleared so the redraw returns the icons to
		// their idle state.
		this.player.getMediaPlayer().setOnCompletionListener(
				new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						BookRecordAdapter.this.lastPositionPlay = -1;
						BookRecordAdapter.this.lastPositionRecord = -1;
						BookRecordAdapter.this.notifyDataSetChanged();
					}
				});
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// 优化adapter
		if (convertView == null) {
			this.viewHolder = new ViewHolder();
			// 获得页面视图
			convertView = inflater.inflate(
					R.layout.activity_book_record_adapter, new ListView(
							this.context), false);
			this.viewHolder.moreText = (TextView) convertView
					.findViewById(R.id.moreText);
			this.viewHolder.playLayout1 = (LinearLayout) convertView
					.findViewById(R.id.playLayout1);
			this.viewHolder.playLayout2 = (LinearLayout) convertView
					.findViewById(R.id.playLayout2);
			this.viewHolder.playImg1 = (ImageView) convertView
					.findViewById(R.id.playImg1);
			this.viewHolder.playImg2 = (ImageView) convertView
					.findViewById(R.id.playImg2);
			// 设置视图信息
			convertView.setTag(this.viewHolder);
		} else {
			this.viewHolder = (ViewHolder) convertView.getTag();
		}

		// Example: with 5 sentences and 3 standalone records, getCount is 8, and positions 5 to 7
		// read recordRandomList indices 0 to 2.
		if (position < this.dataList.size()) {
			this.viewHolder.playLayout1.setVisibility(View.VISIBLE);
			this.viewHolder.moreText.setText(this.dataList.get(position)
					.getOriginal());

			// animationDrawable is a single shared field, so the previous animation is stopped
			// before this row's background is re-inflated and started; only one row animates at a
			// time.
			if (this.lastPositionPlay == position) {
				this.animationDrawable.stop();
				this.viewHolder.playImg1
						.setBackgroundResource(R.drawable.animation_play);
				this.animationDrawable = (AnimationDrawable) this.viewHolder.playImg1
						.getBackground();
				this.animationDrawable.start();
			} else {
				this.viewHolder.playImg1
						.setBackgroundResource(R.drawable.icon_play3);
			}

			String recordIDTemp = null;
			String audioTemp = null;
			String sentenceID = this.dataList.get(position).getId();

			boolean isSentencePlayed = false;
			// The first record with a matching sentence ID supplies the ID and audio; any later
			// matches are ignored.
			for (BookRecord r : this.recordList) {
				if (sentenceID.equals(r.getSentenceID())) {
					isSentencePlayed = true;
					recordIDTemp = r.getId();
					audioTemp = r.getAudio();
					break;
				}
			}

			if (isSentencePlayed) {
				if (this.isDelete) {
					final String recordID = recordIDTemp;
					this.viewHolder.playImg2
							.setImageResource(R.drawable.book_record_delete);
					this.viewHolder.playLayout2
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									final AlertDialog alertDialog = new AlertDialog.Builder(
											BookRecordAdapter.this.context)
											.create();
									alertDialog.setCanceledOnTouchOutside(true);
									alertDialog.show();
									Window window = alertDialog.getWindow();
									window.setContentView(R.layout.alert_dialog);
									((TextView) window
											.findViewById(R.id.titleText))
											.setText(R.string.bookRecorDeleteTitle);
									Button okBtn = (Button) window
											.findViewById(R.id.okBtn);
									okBtn.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											// The post runs off the UI thread. A state value of 0
											// makes the handler reload the records, any other
											// state shows a toast, and any exception sends 9999,
											// which also ends in the toast.
											new Thread(new Runnable() {
												public void run() {
													try {
														Map<String, Object> map = new HashMap<String, Object>();
														map.put("recordID",
																recordID);

														MainService server = new MainService();
														String content = server
																.post(BookRecordAdapter.this.context,
																		"/data/moli/deleteUserRecord",
																		map);
														JSONObject jsonObject = new JSONObject(
																content);
														BookRecordAdapter.this.handler
																.sendEmptyMessage(jsonObject
																		.getInt("state"));
														((BookRecordActivity) BookRecordAdapter.this.context)
																.notifyProgressBar();
													} catch (Exception e) {
														e.printStackTrace();
														BookRecordAdapter.this.handler
																.sendEmptyMessage(9999);
													}
												}
											}).start();// 开放子线程
											// The dialog closes at once and does not wait for the
											// server's answer.
											alertDialog.dismiss();
										}
									});

									Button noBtn = (Button) window
											.findViewById(R.id.noBtn);
									noBtn.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											alertDialog.dismiss();
										}
									});
								}
							});
				} else {
					final String audio = audioTemp;
					if (this.lastPositionRecord == position) {
						this.viewHolder.playImg2
								.setImageResource(R.drawable.btn_pause);
					} else {
						this.viewHolder.playImg2
								.setImageResource(R.drawable.btn_play);
					}
					this.viewHolder.playLayout2
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// Starting a recording clears lastPositionPlay, which stops
									// the original-audio animation, and makes this row both
									// selected and the one shown as playing its recording.
									BookRecordAdapter.this.lastPositionPlay = -1;
									BookRecordAdapter.this.lastPositionClick = position;
									BookRecordAdapter.this.lastPositionRecord = position;
									BookRecordAdapter.this.player
											.playWebAudio(
													BookRecordAdapter.this.context,
													audio);
									BookRecordAdapter.this.notifyDataSetChanged();
								}
							});
				}
				this.viewHolder.playLayout2.setVisibility(View.VISIBLE);
			} else {
				// Sentences without a recording hide the second button completely.
				this.viewHolder.playLayout2.setVisibility(View.GONE);
			}

			this.viewHolder.playLayout1
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Playing the original clears lastPositionRecord, so no row keeps the
							// pause icon.
							BookRecordAdapter.this.lastPositionPlay = position;
							BookRecordAdapter.this.lastPositionClick = position;
							BookRecordAdapter.this.lastPositionRecord = -1;
							BookRecordAdapter.this.player
									.playAudio(BookRecordAdapter.this.dirStr
											+ BookRecordAdapter.this.bookUtil
													.getResourceName(BookRecordAdapter.this.dataList
															.get(position)
															.getAudio()));
							BookRecordAdapter.this.notifyDataSetChanged();
						}
					});
		} else {
			// On standalone rows the first button is INVISIBLE rather than GONE, so the layout
			// keeps its space, and the text shows the record's sentence ID instead of sentence
			// text.
			final int positionRandom = position - this.dataList.size();
			this.viewHolder.playLayout1.setVisibility(View.INVISIBLE);
			this.viewHolder.playLayout2.setVisibility(View.VISIBLE);
			this.viewHolder.moreText.setText(this.recordRandomList.get(
					positionRandom).getSentenceID());

			if (this.isDelete) {
				this.viewHolder.playImg2
						.setImageResource(R.drawable.book_record_delete);
				this.viewHolder.playLayout2
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								final AlertDialog alertDialog = new AlertDialog.Builder(
										BookRecordAdapter.this.context)
										.create();
								alertDialog.setCanceledOnTouchOutside(true);
								alertDialog.show();
								Window window = alertDialog.getWindow();
								window.setContentView(R.layout.alert_dialog);
								((TextView) window.findViewById(R.id.titleText))
										.setText(R.string.bookRecorDeleteTitle);
								Button okBtn = (Button) window
										.findViewById(R.id.okBtn);
								okBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										new Thread(new Runnable() {
											public void run() {
												try {
													Map<String, Object> map = new HashMap<String, Object>();
													map.put("recordID",
															BookRecordAdapter.this.recordRandomList
																	.get(positionRandom)
																	.getId());

													MainService server = new MainService();
													String content = server
															.post(BookRecordAdapter.this.context,
																	"/data/moli/deleteUserRecord",
																	map);
													JSONObject jsonObject = new JSONObject(
															content);
													BookRecordAdapter.this.handler
															.sendEmptyMessage(jsonObject
																	.getInt("state"));
													((BookRecordActivity) BookRecordAdapter.this.context)
															.notifyProgressBar();
												} catch (Exception e) {
													e.printStackTrace();
													BookRecordAdapter.this.handler
															.sendEmptyMessage(9999);
												}
											}
										}).start();// 开放子线程
										alertDialog.dismiss();
									}
								});

								Button noBtn = (Button) window
										.findViewById(R.id.noBtn);
								noBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										alertDialog.dismiss();
									}
								});
							}
						});
			} else {
				// lastPositionRecord holds the absolute list position, so it is compared with
				// position, not positionRandom.
				if (this.lastPositionRecord == position) {
					this.viewHolder.playImg2
							.setImageResource(R.drawable.btn_pause);
				} else {
					this.viewHolder.playImg2
							.setImageResource(R.drawable.btn_play);
				}
				this.viewHolder.playLayout2
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								BookRecordAdapter.this.lastPositionPlay = -1;
								BookRecordAdapter.this.lastPositionClick = position;
								BookRecordAdapter.this.lastPositionRecord = position;
								BookRecordAdapter.this.player
										.playWebAudio(
												BookRecordAdapter.this.context,
												BookRecordAdapter.this.recordRandomList
														.get(positionRandom)
														.getAudio());
								BookRecordAdapter.this.notifyDataSetChanged();
							}
						});
			}
		}

		// The shading follows lastPositionClick and is reset on every bind because rows are
		// recycled.
		if (this.lastPositionClick == position) {
			convertView.setBackgroundResource(R.color.e7e7e7);
		} else {
			convertView.setBackgroundResource(R.color.white);
		}

		// A tap on the row only changes the selection; no audio is played.
		convertView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				BookRecordAdapter.this.lastPositionClick = position;
				BookRecordAdapter.this.notifyDataSetChanged();
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		public TextView moreText;
		public LinearLayout playLayout1;
		public LinearLayout playLayout2;
		public ImageView playImg1;
		public ImageView playImg2;
	}

	/**
	 * Picks a name for the selected row. With no selection it uses the current time. On a
	 * standalone row it takes the sentence ID minus everything from its last dot, for example
	 * "a-b.amr" becomes "a-b". On a sentence row it uses the sentence ID.
	 */
	public String getFileName() {
		String fileName = null;

		if (this.lastPositionClick == -1) {
			fileName = this.dateFormat.format(new Date());
		} else if (this.lastPositionClick >= this.dataList.size()) {
			String fileNameTemp = this.recordRandomList.get(
					this.lastPositionClick - this.dataList.size())
					.getSentenceID();
			fileName = fileNameTemp.substring(0,
					fileNameTemp.lastIndexOf("."));
		} else {
			fileName = this.dataList.get(this.lastPositionClick).getId();
		}

		return fileName;
	}

	/**
	 * Returns the player's duration for the selected sentence's local audio file. With no
	 * selection or a standalone row selected, the fixed 14000 is returned instead.
	 */
	public int getNowDuration() {
		int duration = 14000;

		if (this.lastPositionClick != -1
				&& this.lastPositionClick < this.dataList.size()) {
			duration = this.player.getDuration(this.dirStr
					+ this.bookUtil.getResourceName(this.dataList.get(
							this.lastPositionClick).getAudio()));
		}
		return duration;
	}

	/**
	 * Runs the delete results on the adapter's Looper, because the Toast and the activity call
	 * must not run on the worker thread.
	 */
	public class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message message) {
			super.handleMessage(message);

			if (message.what == 0) {
				((BookRecordActivity) BookRecordAdapter.this.context)
						.getRecordData();
			} else {
				Toast toast = Toast.makeText(BookRecordAdapter.this.context,
						R.string.toastFailed, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Every refresh first passes lastPositionClick to the activity, so context must be a
	 * BookRecordActivity or this cast fails.
	 */
	@Override
	public void notifyDataSetChanged() {
		((BookRecordActivity) this.context)
				.resetFootView(this.lastPositionClick);
		super.notifyDataSetChanged();
	}

	/**
	 * Clears both play markers before pausing, so the redraw shows play icons everywhere.
	 */
	public void pausePlay() {
		this.lastPositionPlay = -1;
		this.lastPositionRecord = -1;
		this.player.pausePlay();
		this.notifyDataSetChanged();
	}

	/**
	 * Stops the player without clearing the markers or redrawing.
	 */
	public void stopPlay() {
		this.player.stopPlay();
	}

	@Override
	public boolean isEnabled(int position) {
		return true;// 每个位置都可以点击
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	@Override
	public BookContentMore getItem(int position) {
		// Only valid for sentence positions; positions in the standalone-record range are outside
		// dataList.
		return this.dataList.get(position);
	}

	@Override
	public int getCount() {
		// Standalone records are appended after the sentences.
		return this.dataList.size() + this.recordRandomList.size();
	}

	public void add(List<BookContentMore> dataList) {
		this.dataList.addAll(dataList);
		this.notifyDataSetChanged();
	}

	/**
	 * When isGotoFirst is true, the selection moves to row 0, or to -1 if the new list is empty.
	 */
	public void replace(List<BookContentMore> dataList, Boolean isGotoFirst) {
		this.dataList = dataList;

		if (isGotoFirst) {
			if (this.dataList.size() <= 0) {
				this.lastPositionClick = -1;
			} else {
				this.lastPositionClick = 0;
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Sentence IDs containing "-" go to recordRandomList; all others go to recordList and attach
	 * to sentence rows by ID. Clearing recordList also empties the list the caller passed to the
	 * constructor, since it is held by reference.
	 */
	public void replaceRecordList(List<BookRecord> allRecords,
			Boolean isGotoFirst) {
		this.recordRandomList.clear();
		this.recordList.clear();

		for (BookRecord b : allRecords) {
			if (b.getSentenceID().contains("-")) {
				this.recordRandomList.add(b);
			} else {
				this.recordList.add(b);
			}
		}

		this.sortUtil.sortDateList(this.recordRandomList);

		// The selection is set only when nothing is selected, so an existing choice survives a
		// reload.
		if (isGotoFirst && this.lastPositionClick == -1) {
			if (allRecords.size() <= 0) {
				this.lastPositionClick = -1;
			} else {
				this.lastPositionClick = 0;
			}
		}

		this.notifyDataSetChanged();
	}

	/**
	 * Only the sentences are removed; standalone records stay counted in getCount.
	 */
	public void clear() {
		this.dataList.clear();
		this.notifyDataSetChanged();
	}

	public List<BookContentMore> getDataList() {
		return this.dataList;
	}

	public boolean isDelete() {
		return this.isDelete;
	}

	/**
	 * Redraws so every recorded row switches its button at once.
	 */
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
		this.notifyDataSetChanged();
	}

	public int getLastPositionClick() {
		return this.lastPositionClick;
	}

	/**
	 * Redraws to move the shading; the new value is also reported to the activity.
	 */
	public void setLastPositionClick(int lastPositionClick) {
		this.lastPositionClick = lastPositionClick;
		this.notifyDataSetChanged();
	}

}
