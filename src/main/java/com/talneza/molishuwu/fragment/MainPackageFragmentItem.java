/*
 * Shows a pull-to-refresh list of owned items plus a coin count displayed in the host activity.
 * getData shows the host's dialog and fetches the store item data on a worker thread. The worker
 * drops items with a count of 0, then posts 0 on success or 1 on failure to MyHandler. MyHandler
 * updates coinText and the adapter or shows a failure toast, then ends the refresh and dismisses
 * the dialog. The context must be a MainPackageActivity, and after onDestroy the null checks skip
 * the view updates.
 */
package com.talneza.molishuwu.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.activity.MainPackageActivity;
import com.talneza.molishuwu.adapter.MainPackageItemAdapter;
import com.talneza.molishuwu.model.MainPackage;
import com.talneza.molishuwu.model.MainPackageItem;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.weidgets.XListView;
import com.talneza.yixiaobu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 魔力我的道具
 * 
 */
public class MainPackageFragmentItem extends RelativeLayout implements XListView.IXListViewListener {
	
	private Context context;
	private View view;
	private LayoutInflater inflater;
	private MyHandler handler;
	
	private XListView listView;
	private MainPackageItemAdapter adapter;
	private TextView coinText;
	
	/**
	 * Written by the worker thread and read by MyHandler after message 0; it starts as an empty
	 * instance.
	 */
	private MainPackage mainPackage = new MainPackage();
	
	public MainPackageFragmentItem(Context context) {
		super(context);
		
		this.context = context;
		
		InitView();
		
	}
	
	private void InitView() {
		inflater = LayoutInflater.from(context);
		// Bound to the constructing thread's looper, so handleMessage runs there even though
		// getData posts from a worker.
		handler = new MyHandler(Looper.myLooper());
		
		view = inflater.inflate(R.layout.activity_main_package_fragment_item, new LinearLayout(context), false);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//属性
		coinText = (TextView) ((Activity) context).findViewById(R.id.coinText);
		
		listView = (XListView) view.findViewById(R.id.listView);
		listView.setPullRefreshEnable(true);
		// Only pull-to-refresh is enabled, which is why onLoadMore is left empty.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		adapter = new MainPackageItemAdapter(context, new ArrayList<MainPackageItem>());
		listView.setAdapter(adapter);
		
	}
	
	//获取数据
	public void getData() {
		((MainPackageActivity) context).showDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = new MainService().post(context, "/data/itemStore/getStoreItem", null);
					JSONObject object = new JSONObject(result);
					mainPackage = new JsonToModel().analyze(object.getString("msg"), MainPackage.class);
					
					// Removing through the iterator avoids ConcurrentModificationException; counts
					// [2, 0, 5] become [2, 5].
					Iterator<MainPackageItem> iter = mainPackage.getStoreItemList().iterator();
					while (iter.hasNext()) {
						MainPackageItem model = iter.next();
						if (model.getNum() == 0) {
							iter.remove();
						}
					}
					
					// A null item list or any other exception skips this line and sends 1 instead.
					handler.sendEmptyMessage(0);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}
		}).start();
		
	}
	
	@Override
	public void onRefresh() {
		getData();
	}
	
	@Override
	public void onLoadMore() {
	}
	
	/**
	 * Formats the last-refresh time as month-day hour:minute in the default locale.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	
	//listView回调
	private void onFinish() {
		// Guards against a call after onDestroy has nulled listView.
		if (listView != null) {
			listView.stopRefresh();
			listView.stopLoadMore();
			listView.setRefreshTime(format.format(new Date()));
			listView.refreshFinish(true);
		}
	}
	
	/***
	 * handler
	 */
	private class MyHandler extends Handler {
		
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what == 0) {
				//属性
				if (coinText != null) {
					coinText.setText(mainPackage.getCoinNum() + "");
				}
				
				//物品
				if (adapter != null) {
					adapter.replace(mainPackage.getStoreItemList());
				}
				
			} else {
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
			}
			
			// Runs in both branches, so the refresh indicator and the progress dialog close
			// whether the request succeeded or failed.
			onFinish();
			((MainPackageActivity) context).dismissDialog();
			
		}
	}
	
	public void onDestroy() {
		view = null;
		listView = null;
		coinText = null;
		adapter = null;
	}
	
}
