/*
 * Lists MainTools records in the same two-text row layout used for durations. The time goes in
 * timeText, and the totals, filled into the coinRecordPer string, go in durationText. Rows recycle
 * views through ViewHolder tags. The add, replace and clear methods change the held list, which is
 * the caller's own object, and then redraw.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.model.MainTools;
import com.talneza.yixiaobu.R;

import java.util.ArrayList;
import java.util.List;

public class MainToolsAdapter extends BaseAdapter {
	
	private Context context;
	private ViewHolder viewHolder;
	private LayoutInflater inflater;
	private List<MainTools> dataList = new ArrayList<MainTools>();
	
	public MainToolsAdapter(Context context,List<MainTools> dataList){
		this.context = context;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);			
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			
			viewHolder = new ViewHolder();
	        // Reuses the duration row layout; a ListView root with attachToRoot false supplies
	        // list layout parameters without attaching the row.
	        convertView = inflater.inflate(R.layout.activity_main_duration_adapter, new ListView(context), false);
	        viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
	        viewHolder.durationText = (TextView) convertView.findViewById(R.id.durationText);
	        
	        convertView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.timeText.setText(dataList.get(position).getTime());
		
		// The totals value is formatted into the coinRecordPer string resource and shown in the
		// field named durationText.
		viewHolder.durationText.setText(String.format(context.getString(R.string.coinRecordPer), dataList.get(position).getTotals()));
		
		return convertView;
	}

	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	public void add(List<MainTools> dataList){
		this.dataList.addAll(dataList);
		this.notifyDataSetChanged();
	}
	
	public void replace(List<MainTools> dataList){
		this.dataList = dataList;
		this.notifyDataSetChanged();
	}
	
	public void clear(){
		// Empties the held list in place, which also empties the list the caller passed in.
		this.dataList.clear();
		this.notifyDataSetChanged();
	}
	
	public List<MainTools> getDataList(){
		return this.dataList;
	}

	public final class ViewHolder {
		public TextView timeText;
		public TextView durationText;
	}

	@Override
	public MainTools getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
