/*
 * Shows one paged ranking list in an XListView with pull-to-refresh and load-more: the score
 * ranking for type 1 and the coin ranking for any other type. Construction builds the views and
 * starts the first load at once. getData fetches ten rows from offset on a worker thread and hands
 * them to MyHandler on the constructing thread. MyHandler replaces the rows on a refresh or
 * appends them otherwise, advances offset, and ends the list's refresh and load indicators. A
 * tappable empty view shows loading text while a request runs and no-data text when the list ends
 * up empty.
 */
package com.talneza.molishuwu.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.adapter.MainRankingScoreFragmentAdapter;
import com.talneza.molishuwu.model.MainRank;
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

public class MainRankingFragmentFragment extends RelativeLayout implements XListView.IXListViewListener {

	private Context context;
	private View view;

	private LayoutInflater inflater;
	private XListView listView;
	private TextView emptyText;
	private MainRankingScoreFragmentAdapter adapter;

	private MyHandler handler;
	/**
	 * True while a pull-to-refresh is waiting, so its response replaces the rows instead of
	 * appending; onFinish clears it.
	 */
	private boolean isPull;

	/**
	 * Page size sent as length on every request.
	 */
	private int length = 10;
	/**
	 * Next row to request; only MyHandler moves it forward, and onRefresh and reset set it back to
	 * 0.
	 */
	private int offset;
	
	private int type;

	public MainRankingFragmentFragment(Context context, int type) {
		super(context);
		this.context = context;
		this.type = type;
		InitView();
	}

	private void InitView() {
		inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());

		view = inflater.inflate(R.layout.fragment_xlistview, new RelativeLayout(context), false);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		listView = (XListView) view.findViewById(R.id.listView);
		emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
		// Tapping the empty view retries with the current offset and mode.
		emptyText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getData();
			}
		});
		((ViewGroup) listView.getParent()).addView(emptyText);
		listView.setEmptyView(emptyText);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new MainRankingScoreFragmentAdapter(context, new ArrayList<MainRank>(), type);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		getData();
	}
	
	public void getData() {
		emptyText.setText(R.string.loading);
		// Each request keeps its own offset and mode, so a refresh and a load-more that overlap
		// do not take each other's.
		final int start = offset;
		final boolean pull = isPull;
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					requestMap.put("offset", start);
					requestMap.put("length", length);
					String responseText;
					if (type == 1) {
						responseText = new MainService().post(context, "/data/matchWord/getAllRankingList", requestMap);
					} else {
						responseText = new MainService().post(context, "/data/matchWord/getAllCoinNumList", requestMap);
					}
					
					JSONObject json = new JSONObject(responseText);
					// The page travels in message 0 itself: obj is the rows, arg1 the offset asked
					// for, arg2 1 for a refresh.
					List<MainRank> dataList = new JsonToModelList().analyze(json.getString("msg"), MainRank.class);
					handler.sendMessage(handler.obtainMessage(0, start, pull ? 1 : 0, dataList));
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * Starts over at the first row and clears the shown rows; the next getData then appends from
	 * row 0.
	 */
	public void reset() {
		offset = 0;
		adapter.clear();
	}

	@Override
	public void onRefresh() {
		offset = 0;
		isPull = true;
		getData();
	}

	@Override
	public void onLoadMore() {
		// Load-more keeps the current offset, so it asks for the rows after those already shown.
		isPull = false;
		getData();
	}

	/**
	 * Runs after every response, success or failure, closing both the refresh header and the
	 * load-more footer and stamping the refresh time as month-day hour:minute.
	 */
	public void onFinish() {
		isPull = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
		listView.refreshFinish(true);
	}

	public MainRankingScoreFragmentAdapter getAdapter() {
		return adapter;
	}
	
	private class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// offset moves past the rows that came back, so after an empty page a retry asks
				// for the same rows again. For example, after two full loads it is 20.
				List<MainRank> dataList = (List<MainRank>) msg.obj;
				offset = msg.arg1 + dataList.size();
				if (msg.arg2 == 1) {
					adapter.replace(dataList);
				} else {
					adapter.add(dataList);
				}
			}
			// This check also runs after a failure, so a list that never loaded shows the no-data
			// text instead of the loading text.
			if (adapter.getCount() == 0) {
				emptyText.setText(R.string.loadingNone);
			}
			onFinish();
		}

	}
}
