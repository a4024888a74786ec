/*
 * Lists MainDuration records as rows showing a time string and a duration built from three
 * SortUtil parts joined by colons. Rows reuse recycled views through ViewHolder tags. The add,
 * replace and clear methods change the backing list and redraw. The constructor's list is held
 * directly, so add and clear also change the caller's object.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.model.MainDuration;
import com.talneza.molishuwu.util.SortUtil;
import com.talneza.yixiaobu.R;

import java.util.ArrayList;
import java.util.List;

public class MainDurationAdapter extends BaseAdapter {
	
	private Context context;
	private ViewHolder viewHolder;
	private LayoutInflater inflater;
	private List<MainDuration> dataList = new ArrayList<MainDuration>();
	private SortUtil sortUtil = new SortUtil();
	
	public MainDurationAdapter(Context context,List<MainDuration> dataList){
		this.context = context;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);			
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			
			viewHolder = new ViewHolder();
	        // A ListView root with attachToRoot false gives the row list-style layout parameters
	        // without attaching it.
	        convertView = inflater.inflate(R.layout.activity_main_duration_adapter, new ListView(context), false);
	        viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
	        viewHolder.durationText = (TextView) convertView.findViewById(R.id.durationText);
	        
	        convertView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.timeText.setText(dataList.get(position).getTime());
		
		// The stored duration is divided by 1000 before conversion; for example 3723000 is passed
		// as 3723.
		String[] timeArr = sortUtil.secondToHMS((dataList.get(position).getDuration()/1000));

		// Only indexes 0 to 2 of the returned array are shown, joined with colons.
		viewHolder.durationText.setText(timeArr[0]+":"+timeArr[1]+":"+timeArr[2]);
		
		return convertView;
	}

	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	public void add(List<MainDuration> dataList){
		this.dataList.addAll(dataList);
		this.notifyDataSetChanged();
	}
	
	public void replace(List<MainDuration> dataList){
		// Swaps in the new list object, so later add and clear change it rather than the original.
		this.dataList = dataList;
		this.notifyDataSetChanged();
	}
	
	public void clear(){
		this.dataList.clear();
		this.notifyDataSetChanged();
	}
	
	public List<MainDuration> getDataList(){
		return this.dataList;
	}

	public final class ViewHolder {
		public TextView timeText;
		public TextView durationText;
	}

	@Override
	public MainDuration getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
