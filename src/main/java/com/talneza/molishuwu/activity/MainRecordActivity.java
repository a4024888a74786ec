/*
 * Lists the user's history records a page at a time in a pull-to-refresh list. getData asks the
 * server on a worker thread for length rows starting at offset, and MyHandler, on the main looper,
 * either replaces the rows on a refresh or appends them on a load-more, then advances offset and
 * stops the list's indicators. A title-bar button toggles the adapter's delete mode, and the empty
 * view doubles as a retry button.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.adapter.MainRecordAdapter;
import com.talneza.molishuwu.model.MainRecordMyself;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.XListView;
import com.talneza.yixiaobu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainRecordActivity extends BaseActivity implements XListView.IXListViewListener{
	private Context context;
	private LayoutInflater inflater;
	private MyHandler handler;
	private ImageView otherImg;
	private TextView emptyText;
	private XListView listView;
	/**
	 * offset is the first row of the next page and length the page size; after each successful
	 * reply offset becomes the requested offset plus 10 whatever the row count, so a refresh from
	 * 0 leaves 10, and the next load-more asks for 10 and leaves 20.
	 */
	private int offset,length = 10;
	private MainRecordAdapter adapter;
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	/**
	 * True only from onRefresh until its reply is handled; it selects replacing rows instead of
	 * appending.
	 */
	private boolean isPull;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		setContentView(R.layout.activity_xlistview);   
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title); 
		
        findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        ((TextView) findViewById(R.id.titleText)).setText(R.string.MainSettingRecord);
        
		context = this;
		inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());
		otherImg = (ImageView) findViewById(R.id.otherImg);
		listView = (XListView) findViewById(R.id.listView);
		
		// Inflated against a throwaway ListView so its layout params resolve without attaching it,
		// then added beside the list so setEmptyView can show it while the adapter is empty.
		emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap restarts from the first page.
				offset = 0;
				getData();
			}
		});
		((ViewGroup) listView.getParent()).addView(emptyText);
		listView.setEmptyView(emptyText);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new MainRecordAdapter(context, new ArrayList<MainRecordMyself>());
		listView.setAdapter(adapter);
		
		otherImg.setImageResource(R.drawable.book_record_delete_close);
		otherImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback is paused before every switch of delete mode, and the icon is set to
				// match the new mode.
				adapter.pausePlay();
				if (adapter.isDelete()) {
					otherImg.setImageResource(R.drawable.book_record_delete_close);
					adapter.setDelete(false);
				} else {
					otherImg.setImageResource(R.drawable.book_record_delete_open);
					adapter.setDelete(true);
				}
			}
		});
		getData();
	}
	private void getData(){
		emptyText.setText(R.string.loading);
		// Each request keeps its own offset and mode, so a refresh and a load-more that overlap
		// do not take each other's.
		final int start = offset;
		final boolean pull = isPull;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("offset", start);
					params.put("length", length);
			        String respStr = new MainService().post(context, "/data/moli/getUserHistoryRecord", params);
			        // The page travels in message 0 itself: obj is the rows, arg1 the offset asked
			        // for, arg2 1 for a refresh.
			        List<MainRecordMyself> dataList = new JsonToModelList().analyze(new JSONObject(respStr).getString("msg"), MainRecordMyself.class);
			        handler.sendMessage(handler.obtainMessage(0, start, pull ? 1 : 0, dataList));
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the handler leaves offset and rows as they were and only
					// stops the indicators.
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}
	private class MyHandler extends Handler{
		public MyHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				offset = msg.arg1 + length;
				if (msg.arg2 == 1) {
					adapter.replace((List<MainRecordMyself>) msg.obj);
				} else {
					adapter.add((List<MainRecordMyself>) msg.obj);
				}
			}
			// Runs for failures too, so an empty list ends with the loadingNone text instead of
			// the loading text.
			if (adapter.getCount() == 0) {
				emptyText.setText(R.string.loadingNone);
			}
			onFinish();
		}
	}
	@Override
	public void onRefresh() {
		offset = 0;
		isPull = true;
		getData();
	}
	@Override
	public void onLoadMore() {
		isPull = false;
		getData();
	}
	private void onFinish() {
		// Clearing isPull makes later requests append unless onRefresh sets it again.
		isPull = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		listView.refreshFinish(true);
	}
}
