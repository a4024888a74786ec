/*
 * A RelativeLayout page that lists word-match levels through MatchWordLevelAdapter2. InitView, run
 * from the constructor, inflates the list layout and sets an adapter built on an empty list and
 * the given LoadingDialog. replace later hands the adapter the real data, and after onDestroy the
 * adapter field is null, so replace then throws.
 */
package com.talneza.molishuwu.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talneza.molishuwu.adapter.MatchWordLevelAdapter2;
import com.talneza.molishuwu.model.MatchWordLevel;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.util.ArrayList;
import java.util.List;

public class MatchWordLevelFragment2 extends RelativeLayout{
	
	private Context context;
	private LayoutInflater inflater;
	private View view;
	
	private ListView listView;
	private MatchWordLevelAdapter2 adapter;
	private LoadingDialog dialog ;

	public MatchWordLevelFragment2(Context context, LoadingDialog dialog) {
		super(context);
		this.context = context;
		this.dialog = dialog;
		InitView();
	}
	
	private void InitView(){
		inflater = LayoutInflater.from(context);
		
		view = inflater.inflate(R.layout.fragment_listview, new RelativeLayout(context), false);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		listView = (ListView) view.findViewById(R.id.listView);
		
		adapter = new MatchWordLevelAdapter2(context, new ArrayList<MatchWordLevel>(), dialog);
		listView.setAdapter(adapter);
	}
	
	public void replace(List<MatchWordLevel> dataList){
		adapter.replace(dataList);
	}
	
	/**
	 * Clears only the fields. The inflated view stays attached and still holds its adapter.
	 */
	public void onDestroy() {
		inflater = null;
		listView = null;
		adapter = null;
		dialog = null;
	}
}
