/*
 * Shows a pull-to-refresh list of Friend rows from /data/friend/beAskedList, with the empty view
 * serving as both loading label and retry button. getData fetches on a worker thread, stores the
 * parsed rows in the shared dataList field and posts message 0 or 1 to MyHandler on the creating
 * thread's looper. The handler fills the adapter, replacing or appending by isPull as it stands
 * then, and onFinish closes the list's indicators and clears isPull.
 */
package com.talneza.molishuwu.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.adapter.FriendAskAdapter;
import com.talneza.molishuwu.model.Friend;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.XListView;
import com.talneza.yixiaobu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FriendAskFragment extends RelativeLayout implements XListView.IXListViewListener{
	private LayoutInflater inflater = null;
	private TextView emptyText;
	private FriendAskAdapter adapter;
	private XListView listView;
	/**
	 * Written by the worker thread and read by the handler once message 0 arrives; getData swaps
	 * in a fresh list before each request.
	 */
	private List<Friend> dataList = new ArrayList<Friend>();
	private int offset, length = 10;
	private boolean isPull;
	private View view;
	private Context context;
	private MyHandler handler;
	
	public FriendAskFragment(Context context) {
		super(context);
		this.context = context;
		InitView();
	}
    
	private void InitView() {
		inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());
        view = inflater.inflate(R.layout.activity_friend_fragment, new RelativeLayout(context), false);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        
		listView=(XListView) view.findViewById(R.id.listView);
		
        emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
		emptyText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
		((ViewGroup) listView.getParent()).addView(emptyText);
        listView.setEmptyView(emptyText);
        
		listView.setPullRefreshEnable(true);
		// Load-more is turned off here, so new data comes through onRefresh or a tap on the empty
		// view.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		adapter = new FriendAskAdapter(context, new ArrayList<Friend>());
		listView.setAdapter(adapter);
        
		getData();
	}
	
	public void getData() {
		emptyText.setText(R.string.loading);
		dataList = new ArrayList<Friend>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					offset+=0;
                    MainService service = new MainService();
					// The request carries no parameters, so offset and length do not shape what
					// comes back.
					String jsonStr = service.post(context, "/data/friend/beAskedList", null);
					dataList = new JsonToModelList().analyze(new JSONObject(jsonStr).getString("msg"), Friend.class);
					handler.sendEmptyMessage(0);
				} catch(Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	public void reset(){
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
    	isPull = false;
		getData();
    }

	public void onFinish(){
		isPull = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
		listView.refreshFinish(true);
	}
	private class MyHandler extends Handler{
		public MyHandler(Looper looper){
        	super(looper);
        }
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				// offset grows by length, 10, per successful reply whatever the number of rows,
				// and it is not sent with the request.
				offset+=length;
				// isPull is read now, not when the request started: a tap on the empty view after
				// onFinish finds it false and appends the reply to the rows shown.
				if(isPull)
					adapter.replace(dataList);
				else
					adapter.add(dataList);
			}
			// A failure skips the update above but still ends here, so with no rows the empty view
			// switches from the loading text to the no-data text.
			if(adapter.getCount()==0){
				emptyText.setText(R.string.loadingNone);
			}
			onFinish();
		}
	}
}
