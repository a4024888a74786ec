/*
 * Builds a scene-browsing panel as a plain view: a horizontal strip of scene thumbnails above a
 * list of the selected scene's parts, with a footer button. getData fetches up to 100 scenes on a
 * worker thread and, when sceneID is set, keeps only the matching one. It then passes control to
 * MyHandler on the constructing thread, which loads the thumbnails and closes the host's dialog.
 * The thumbnail adapter is given the part adapter, so selecting a thumbnail goes through
 * adapter.preview to fill the parts list. The context must be a MainPackageActivity, because
 * dialogs, hiding and finishing are all delegated to it by cast.
 */
package com.talneza.molishuwu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talneza.molishuwu.activity.MainEnjoyPuzzleActivity;
import com.talneza.molishuwu.activity.MainPackageActivity;
import com.talneza.molishuwu.adapter.MainPackageSceneAdapter;
import com.talneza.molishuwu.adapter.MainPackageScenePartAdapter;
import com.talneza.molishuwu.model.MainPackageScene;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.HorizontalListView;
import com.talneza.yixiaobu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainPackageFragmentShopScene extends RelativeLayout {

	private List<MainPackageScene> sceneList = new ArrayList<MainPackageScene>();
	private Context context;
	private View view;
	private ImageView returnImg;
	private LayoutInflater inflater;
	
	private View footerView;
	private ImageView goEnjoyImg;
	
	private ListView listView;
	private HorizontalListView thumbList;
	private MainPackageSceneAdapter adapter;
	private MainPackageScenePartAdapter partAdapter;
	
	private MyHandler handler;
	
	/**
	 * Chooses between two modes. When null, every scene is browsed and a return button hides this
	 * panel. When set, only that scene is shown, the return button is hidden, and the footer
	 * finishes the activity instead of opening MainEnjoyPuzzleActivity.
	 */
	private String sceneID;

	public MainPackageFragmentShopScene(Context context, String sceneID) {
		super(context);
		this.context = context;
		this.sceneID = sceneID;
		InitView();
	}
	
	private void InitView() {
		inflater = LayoutInflater.from(context);
		// The handler runs on the constructing thread's looper, which must be the UI thread
		// because handleMessage updates views and shows a toast.
		handler = new MyHandler(Looper.myLooper());
		
		// The throwaway LinearLayout only lets the inflater resolve the root's layout attributes;
		// addView then gives the root MATCH_PARENT in both directions.
		view = inflater.inflate(R.layout.activity_main_package_fragment_shop_scene, new LinearLayout(context), false);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		returnImg = (ImageView) findViewById(R.id.returnImg);
		
		footerView = inflater.inflate(R.layout.activity_main_package_fragment_shop_scene_part_footer, new ListView(context), false);
		goEnjoyImg = (ImageView) footerView.findViewById(R.id.goEnjoyImg);
		
		goEnjoyImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (sceneID != null) {
					((MainPackageActivity) context).finish();
				} else {
					Intent intent = new Intent(context, MainEnjoyPuzzleActivity.class);
					// The puzzle screen receives the index of the thumbnail last selected in the
					// strip.
					intent.putExtra("position", adapter.getLastPosition());
					context.startActivity(intent);
				}
				
			}
		});
		
		partAdapter = new MainPackageScenePartAdapter(context, new ArrayList<>());
		listView = (ListView) view.findViewById(R.id.listView);
		// The footer is added before setAdapter, as older ListView versions require, and with
		// isSelectable false so it is not treated as a list item.
		listView.addFooterView(footerView, null, false);
		listView.setAdapter(partAdapter);
		
		thumbList = (HorizontalListView) findViewById(R.id.thumbList);
		adapter = new MainPackageSceneAdapter(context, new ArrayList<MainPackageScene>(), partAdapter);
		thumbList.setAdapter(adapter);
		thumbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the thumbnail that is already selected does nothing; otherwise the
				// selection is recorded before preview is called with the new index.
				if (adapter.getLastPosition() != position) {
					adapter.setLastPosition(position);
					adapter.preview(position, 2);
				}
			}
		});
		
		if (sceneID == null) {
			returnImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((MainPackageActivity) context).hideSceneFragment();
				}
			});
		} else {
			returnImg.setVisibility(View.GONE);
		}
	}
	
	public void getData() {
		((MainPackageActivity) context).showDialog();
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					// Only the first 100 scenes are requested; any beyond that are never shown.
					requestMap.put("offset", 0);
					requestMap.put("length", 100);
					String responseText = new MainService().post(context, "/data/itemScene/getSceneItem", requestMap);
					JSONObject json = new JSONObject(responseText);
					sceneList = new JsonToModelList().analyze(json.getString("msg"), MainPackageScene.class);
					// With a sceneID, every scene whose id differs is removed; if none match, the
					// list is empty and the result still counts as success.
					if (sceneID != null) {
						Iterator<MainPackageScene> iter = sceneList.iterator();
						while (iter.hasNext()) {
							MainPackageScene model = iter.next();
							if(!sceneID.equals(model.getId())) {
								iter.remove();
							}
					    }
					}
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	
	public HorizontalListView getThumbList() {
		return thumbList;
	}
	
	public MainPackageSceneAdapter getAdapter() {
		return adapter;
	}

	public MainPackageScenePartAdapter getPartAdapter() {
		return partAdapter;
	}

	/**
	 * After this, a late success response skips the adapter update because the handler checks
	 * adapter for null.
	 */
	public void onDestroy() {
		view = null;
		returnImg = null;
		view = null;
		footerView = null;
		returnImg = null;
		goEnjoyImg = null;
		listView = null;
		thumbList = null;
		adapter = null;
		partAdapter = null;
	}
	
	private class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}
	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// 正确
				if (adapter != null) {
					// sceneList is read here only after the worker has assigned it and sent
					// message 0.
					adapter.replace(sceneList);
				}
			} else {
				// Any other message shows the failure toast; in both cases the dialog opened by
				// getData is then dismissed.
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
			}
			((MainPackageActivity) context).dismissDialog();
		}
		
	}

}
