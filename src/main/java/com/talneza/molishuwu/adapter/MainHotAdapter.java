/*
 * Shows MainHotMyself records as rows with a book name, a time, a thumbnail and a per-row icon
 * that is visible only in delete mode. Tapping the icon opens a confirm dialog. Confirming posts
 * the record's id, imageID, rowNum and colNum on a new thread. MyHandler, on the looper of the
 * thread that built the adapter, then removes the row or shows a failure toast. Every thumbnail is
 * sized to a quarter of the first value DisplayUtil reports for the activity window.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.model.MainHotMyself;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainHotAdapter extends BaseAdapter {
	
	private Context context;
	private ViewHolder viewHolder;
	private LayoutInflater inflater;
	private List<MainHotMyself> dataList = new ArrayList<MainHotMyself>();
	
	private DisplayUtil displayUtil = new DisplayUtil();
	private MyHandler handler;
	private RelativeLayout.LayoutParams params;
	
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	
	/**
	 * Starts false, so the per-row icon is hidden until setDelete(true) is called.
	 */
	private boolean isDelete;
	
	public MainHotAdapter(Context context,List<MainHotMyself> dataList){
		this.context = context;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);	
		// Results are handled on the constructing thread's looper, which should be the UI thread
		// so the list and toast can be updated.
		handler = new MyHandler(Looper.myLooper());
		
		imageOptions = new ImageOptions().createOptions();
		imageLoader = ImageLoader.getInstance();
		// Initializes the shared ImageLoader singleton only if no other adapter has done so yet.
		if(!imageLoader.isInited()){
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		
		// The context must be an Activity or this cast throws; the width is a quarter of index 0
		// of the returned array, with wrap-content height.
		params = new RelativeLayout.LayoutParams(displayUtil.GetDisplayWindow((Activity) context)[0] / 4, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			
			viewHolder = new ViewHolder();
	        convertView = inflater.inflate(R.layout.activity_main_hot_adapter, new ListView(context), false);
	        viewHolder.bookText = (TextView) convertView.findViewById(R.id.bookText);
	        viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
	        viewHolder.sentenceImg = (ImageView) convertView.findViewById(R.id.sentenceImg);
	        viewHolder.playImg = (ImageView) convertView.findViewById(R.id.playImg);
	        
	        // Set only when a row is inflated; recycled rows keep the same shared params object.
	        viewHolder.sentenceImg.setLayoutParams(params);
	        
	        convertView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.bookText.setText(dataList.get(position).getBookName());
		viewHolder.timeText.setText(dataList.get(position).getTime());
		
		// Asks for the sized variant by rewriting the file name's last dot: "a.1/b.jpg" becomes
		// "a.1/b_270x270.jpg".
		imageLoader.displayImage(context.getString(R.string.appIpUpload)+dataList.get(position).getImagePath().replaceFirst("\\.(?=[^./]*$)", "_270x270."), viewHolder.sentenceImg, imageOptions);
		
		// The icon is hidden with INVISIBLE rather than GONE, so it keeps its space and the row
		// layout does not shift when the mode changes.
		if(isDelete){
			viewHolder.playImg.setVisibility(View.VISIBLE);
		}else{
			viewHolder.playImg.setVisibility(View.INVISIBLE);
		}
		
		// The listener is rebound on every bind, so a recycled row always acts on its current
		// position.
		viewHolder.playImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The row chosen now is the one deleted and later dropped, whatever the list holds then.
				final MainHotMyself hot = dataList.get(position);
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog

				alertDialog.show();
				//关键在下面的两行,使用window.setContentView,替换整个对话框窗口的布局
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog);
				
				TextView titleText = (TextView) window.findViewById(R.id.titleText);
				titleText.setText(R.string.MainSettingHotDelete);
				
				Button okBtn = (Button) window.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {

						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {

									Map<String,Object> requestMap = new HashMap<String,Object>();
									requestMap.put("id", hot.getId());
									requestMap.put("imageID", hot.getImageID());
									requestMap.put("rowNum", hot.getRowNum());
									requestMap.put("colNum", hot.getColNum());
									
									// The separate field is always sent as the literal text "[]".
									requestMap.put("separate", "[]");

									String result = new MainService().post(context, "/data/moli/addUserImageHotSpotNew", requestMap);
									
									Message msg = new Message();
									// The server state goes in what and the deleted row in obj for
									// the handler.
									msg.what = new JSONObject(result).getInt("state");
									msg.obj = hot;
									handler.sendMessage(msg);
									
								} catch (Exception e) {
									e.printStackTrace();
									// 9999 is not 3, so exceptions end in the failure toast.
									handler.sendEmptyMessage(9999);
								}
							}
						}).start();
						
						// The dialog closes as soon as the thread starts; the adapter does not
						// wait for the reply or show a loading indicator.
						alertDialog.dismiss();
					}
				});
				
				Button noBtn = (Button) window.findViewById(R.id.noBtn);
				noBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
			}
		});
		
		return convertView;
	}

	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	public void add(List<MainHotMyself> dataList){
		this.dataList.addAll(dataList);
		this.notifyDataSetChanged();
	}
	
	public void replace(List<MainHotMyself> dataList){
		// Replaces the list reference, so MyHandler's later remove acts on this new list.
		this.dataList = dataList;
		this.notifyDataSetChanged();
	}
	
	public void clear(){
		this.dataList.clear();
		this.notifyDataSetChanged();
	}
	
	public List<MainHotMyself> getDataList(){
		return this.dataList;
	}

	public final class ViewHolder {
		public TextView bookText;
		public TextView timeText;
		public ImageView sentenceImg;
		public ImageView playImg;		
	}

	@Override
	public MainHotMyself getItem(int position) {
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
	
	
	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		// Redraws so that each visible row's icon follows the new mode right away.
		this.isDelete = isDelete;
		this.notifyDataSetChanged();
	}


	private class MyHandler extends Handler{
		
		public MyHandler(Looper myLooper){
			super(myLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// State 3 removes the row captured on click, if the list still holds it. Any other state
			// leaves the list unchanged.
			if(msg.what == 3){
				dataList.remove(msg.obj);
				notifyDataSetChanged();
			}else{
				// Also reached for code 9999 from a failed request.
				Toast.makeText(context, R.string.bookRecorDeleteFailed, Toast.LENGTH_LONG).show();
			}
			
		}	
	}

}
