package com.talneza.molishuwu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.adapter.MainCreaterAdapter;
import com.talneza.molishuwu.model.Creater;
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
 * A paged list of created users for the app's language, ten per request.
 */
public class MainCreaterFragment extends Fragment implements XListView.IXListViewListener{ 
	private LayoutInflater inflater = null;
	private TextView emptyText;
	private MainCreaterAdapter adapter;
	private XListView listView;
	private int offset, length = 10;
	private boolean isPull;
	private View view;
	private Context context;
	private MyHandler handler;
	private String languageID;
	
	public static MainCreaterFragment newInstance(){
		MainCreaterFragment f = new MainCreaterFragment();
	    return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());
		// The language ID comes from a string resource, so it follows the resource configuration.
		// It is sent with every request.
		languageID = getString(R.string.appLanguageID);
        view = inflater.inflate(R.layout.activity_main_creater_fragment, new LinearLayout(context), false);

		listView = (XListView) view.findViewById(R.id.listView);
		
		// An empty header that cannot be selected sits above the rows. Positions reported by the
		// list view are one higher than the adapter index.
		listView.addHeaderView(new View(context), null, false);
        
        emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This retry does not reset offset, so it asks for the rows after those the
				// replies so far have brought.
				getData();
			}
		});
		((ViewGroup) listView.getParent()).addView(emptyText);
        listView.setEmptyView(emptyText);
        
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new MainCreaterAdapter(context, new ArrayList<Creater>());
		listView.setAdapter(adapter);
        
		getData();
    }
	private void getData() {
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
					// offset is the count of rows already received. After a full first page of
					// 10, the second request asks from row 10.
					requestMap.put("offset", start);
					requestMap.put("length", length);
					requestMap.put("languageID", languageID);
                    MainService service = new MainService();
					String jsonStr = service.post(context, "/data/moli/getCreatedUser", requestMap);
					// The page travels in message 0 itself: obj is the rows, arg1 the offset asked
					// for, arg2 1 for a refresh.
					List<Creater> dataList = new JsonToModelList().analyze(new JSONObject(jsonStr).getString("msg"), Creater.class);
					handler.sendMessage(handler.obtainMessage(0, start, pull ? 1 : 0, dataList));
				} catch(Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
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
				// The offset moves past the rows that came back, so an empty page leaves it where
				// it was.
				List<Creater> dataList = (List<Creater>) msg.obj;
				offset = msg.arg1 + dataList.size();
				if(msg.arg2 == 1)
					adapter.replace(dataList);
				else
					adapter.add(dataList);
			}
			// This runs on every reply, so a failed first load ends on the "none" text instead of
			// the loading text.
			if(adapter.getCount()==0){
				emptyText.setText(R.string.loadingNone);
			}
			onFinish();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is the one inflated in onCreate, not the inflater and container passed here.
		return view;
	}
    
}
