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

import com.talneza.molishuwu.adapter.FriendAddedAdapter;
import com.talneza.molishuwu.model.Friend;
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

/**
 * A list of friends that lives inside a plain RelativeLayout rather than a Fragment. It is paged
 * from the server ten rows at a time.
 */
public class FriendAddedFragment extends RelativeLayout implements XListView.IXListViewListener{
	private LayoutInflater inflater = null;
	private TextView emptyText;
	private FriendAddedAdapter adapter;
	private XListView listView;
	private int offset, length = 10;
	private boolean isPull;
	private View view;
	private Context context;
	private MyHandler handler;
	
	public FriendAddedFragment(Context context) {
		super(context);
		this.context = context;
		InitView();
	}
    
	private void InitView() {
		inflater = LayoutInflater.from(context);
		// The handler is bound to the looper of the constructing thread. Replies posted from the
		// worker thread are therefore applied to the adapter and views on that thread.
		handler = new MyHandler(Looper.myLooper());
        view = inflater.inflate(R.layout.activity_friend_fragment, new RelativeLayout(context), false);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        
		listView=(XListView) view.findViewById(R.id.listView);
		
        // The empty view shows the loading text and also acts as a retry button. Tapping it
        // requests the rows at the current offset again.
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
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new FriendAddedAdapter(context, new ArrayList<Friend>());
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        		
        	}
        });
        
		getData();
	}
	
	/**
	 * The request runs on a new thread and reports back through the handler. Message 0 carries the
	 * parsed list in obj, the offset asked for in arg1 and 1 in arg2 for a refresh; 1 means the
	 * request or the parsing threw.
	 */
	public void getData() {
		emptyText.setText(R.string.loading);
		// Each request keeps its own offset and mode, so a refresh and a load-more that overlap
		// do not take each other's.
		final int start = offset;
		final boolean pull = isPull;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String,Object> requestMap = new HashMap<String,Object>();
					// offset counts the rows already received. After two full pages of 10, the
					// third page asks for offset 20.
					requestMap.put("offset", start);
					requestMap.put("length", length);
                    MainService service = new MainService();
					String jsonStr = service.post(context, "/data/friend/friendList", requestMap);
					List<Friend> dataList = new JsonToModelList().analyze(new JSONObject(jsonStr).getString("msg"), Friend.class);
					handler.sendMessage(handler.obtainMessage(0, start, pull ? 1 : 0, dataList));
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
		// Refresh restarts at the first page and sets isPull, so the reply replaces the list
		// instead of being appended.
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
				// The offset moves past the rows that came back: 4 rows at offset 0 move it to 4.
				List<Friend> dataList = (List<Friend>) msg.obj;
				offset = msg.arg1 + dataList.size();
				if(msg.arg2 == 1)
					adapter.replace(dataList);
				else
					adapter.add(dataList);
			}
			// This check runs after every reply, success or failure, so an empty list always ends
			// on the "none" text rather than the loading text.
			if(adapter.getCount()==0){
				emptyText.setText(R.string.loadingNone);
			}
			// onFinish clears isPull, so the next request counts as load-more unless onRefresh
			// sets it again.
			onFinish();
		}
	}
}
