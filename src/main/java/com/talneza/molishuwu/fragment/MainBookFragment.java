/*
 * Fragment that pages Book rows from a server path, given through its arguments, into a
 * pull-to-refresh list. newInstance stores the path in the arguments, and onCreate reads it,
 * builds the whole view and starts the first fetch; onCreateView only hands back that prebuilt
 * view. getData posts on a worker thread with offset, length and every argument entry, and
 * MyHandler on the creating thread's looper replaces or appends the page and moves offset on.
 * onFinish ends the list's indicators after each reply, success or failure, and clearAdapter lets
 * a caller restart paging from the first row.
 */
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

import com.talneza.molishuwu.adapter.MainBookAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.XListView;
import com.talneza.yixiaobu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainBookFragment extends Fragment implements XListView.IXListViewListener{
	private LayoutInflater inflater = null;
	private TextView emptyText;
	private MainBookAdapter adapter;
	private XListView listView;
	private int offset, length = 10;
	private boolean isPull;
	private View view;
	private Context context;
	private MyHandler handler;
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	private Bundle bundle;
	private String url;
	
	/**
	 * Puts url into the given bundle, or into a new one when b is null, so every other entry in b
	 * also ends up in the request.
	 */
	public static MainBookFragment newInstance(String url, Bundle b){
		MainBookFragment f = new MainBookFragment();
		if(b==null){
			b=new Bundle();
		}
		b.putString("url", url);
	    f.setArguments(b);
	    return f;
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());
		bundle = getArguments();
		if(bundle!=null){
			url = bundle.getString("url");
		}
        view = inflater.inflate(R.layout.activity_main_book_fragment, new LinearLayout(context), false);

		listView = (XListView) view.findViewById(R.id.listView);
		
        emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry starts again from row 0 but keeps isPull, which onFinish leaves false,
				// so the first page is appended to any rows still in the adapter.
				offset = 0;
				getData();
			}
		});
		((ViewGroup) listView.getParent()).addView(emptyText);
        listView.setEmptyView(emptyText);
        
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new MainBookAdapter(context, new ArrayList<Book>(), 0);
		// When the isMoLi string resource is "false" and this list shows the user's collection
		// path, the adapter hides portraits.
		if(getString(R.string.isMoLi).equals("false")&&
				url.equals("/data/moli/getUserMoliCollect")){
			adapter.showPortrait(false);
		}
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
					requestMap.put("offset", start);
					requestMap.put("length", length);
                    // Each argument, url included, is added with getString, so an entry named
                    // offset or length would overwrite the paging values put just above.
                    if(bundle!=null){
            			Set<String> keySet = bundle.keySet();
            			for (Iterator<String> iter = keySet.iterator(); iter.hasNext();){
            				String key = iter.next();
            		    	requestMap.put(key, bundle.getString(key));
            			}
                    }
                    MainService service = new MainService();
					String jsonStr = service.post(context, url, requestMap);
					// The page travels in message 0 itself: obj is the rows, arg1 the offset asked
					// for, arg2 1 for a refresh.
					List<Book> dataList = new JsonToModelList().analyze(new JSONObject(jsonStr).getString("msg"), Book.class);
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

	/**
	 * Runs after every reply; clearing isPull makes a later request that does not come through
	 * onRefresh append its page.
	 */
	public void onFinish(){
		isPull = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		listView.refreshFinish(true);
	}
	/**
	 * After this the adapter is empty, and the next request, load-more included, asks from offset
	 * 0 and appends.
	 */
	public void clearAdapter(){
		offset = 0;
		isPull = false;
		adapter.clear();
	}
	private class MyHandler extends Handler{
		public MyHandler(Looper looper){
        	super(looper);
        }
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				// Each successful reply moves the offset on by 10 from the offset it asked for,
				// whatever number of rows it held.
				offset = msg.arg1 + length;
				if(msg.arg2 == 1)
					adapter.replace((List<Book>) msg.obj);
				else
					adapter.add((List<Book>) msg.obj);
			}
			if(adapter.getCount()==0){
				emptyText.setText(R.string.loadingNone);
			}
			onFinish();
		}
	}

	public void setIsAdapterDelete(boolean b){
		adapter.setDelete(b);
	}
	public MainBookAdapter getAdapter(){
		return adapter;
	}


	/**
	 * Returns the view built in onCreate, ignoring the inflater and container passed here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return view;
	}
    
}
