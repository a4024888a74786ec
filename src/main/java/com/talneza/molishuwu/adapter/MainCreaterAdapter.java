/*
 * Binds a list of Creater records to rows that show a portrait, name, book count, description and
 * one action button. The button's label and click behavior depend on the record's friendType and
 * isUser values. Tapping it either opens MainBookActivity for that user's books, or passes a login
 * check and a message dialog and then posts a friend request on a background thread. The worker
 * reports back through MyHandler, which runs on the looper of the thread that built the adapter;
 * it marks the record pending and refreshes the rows.
 */
package com.talneza.molishuwu.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.activity.MainBookActivity;
import com.talneza.molishuwu.model.Creater;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainCreaterAdapter extends BaseAdapter {
	
	private Context context = null;
	/**
	 * Scratch holder for the row being bound, reassigned on every getView call; the click
	 * listeners look rows up by position instead of reading it.
	 */
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * After construction this is the caller's own list, not a copy, so add, clear and MyHandler's
	 * friendType change all act on that object.
	 */
	private List<Creater> dataList = new ArrayList<Creater>();
	
	private ImageLoader imageLoader;
	private MyHandler handler;
	private LoadingDialog dialog;
	
	private DisplayImageOptions imageOptions;
	
	public MainCreaterAdapter(Context context,List<Creater> dataList){
		this.context = context;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);	
		
		imageOptions = new ImageOptions().createRoundAvatarOptions();
		imageLoader = ImageLoader.getInstance();
		
		// ImageLoader is a process-wide singleton, so only the first adapter to get here
		// configures it and later ones reuse that setup.
		if(!imageLoader.isInited()){
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		
		// Handler messages are handled on the constructing thread's looper, so the adapter must be
		// built on a looper thread, normally the UI thread, for the toast and notifyDataSetChanged
		// in MyHandler to run there.
		handler = new MyHandler(Looper.myLooper());
		// Shown when a request is confirmed and dismissed by MyHandler for every outcome, success
		// or failure.
		dialog = new LoadingDialog(context, true, null);
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			viewHolder = new ViewHolder();
	        // Passing a ListView as root with attachToRoot false lets the row's layout parameters
	        // be built for a list without adding the row to it.
	        convertView = inflater.inflate(R.layout.activity_main_creater_fragment_adapter, new ListView(context), false);
	        viewHolder.portraitImg = (ImageView) convertView.findViewById(R.id.portraitImg);
	        viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
	        viewHolder.sumText = (TextView) convertView.findViewById(R.id.sumText);
	        viewHolder.descrptionText = (TextView) convertView.findViewById(R.id.descrptionText);
	        viewHolder.btnText = (TextView) convertView.findViewById(R.id.btnText);
	        
	        convertView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A record that is already a friend (type 1) or is flagged as a user gets the view button;
		// for example friendType 0 with isUser 1 still takes this branch.
		if(dataList.get(position).getFriendType() == 1 || dataList.get(position).getIsUser() == 1){
			viewHolder.btnText.setText(R.string.MainCreaterView);
			viewHolder.btnText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
			viewHolder.btnText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Creater creater = dataList.get(position);
					
					// Each map entry is copied into the Bundle as a string extra, so
					// MainBookActivity receives userID and the appLanguageID resource value under
					// requestExtraMap.
					Map<String,String> requestExtraMap = new HashMap<String,String>();
					requestExtraMap.put("userID", creater.getId()); 
					requestExtraMap.put("languageID", context.getString(R.string.appLanguageID));
					
					Bundle bundle = new Bundle();
					
					Set<String> keySet = requestExtraMap.keySet();

					for (Iterator<String> iter = keySet.iterator(); iter.hasNext();) {
						
						String key = iter.next();
						
						bundle.putString(key, requestExtraMap.get(key));	
					}
					
					Intent intent = new Intent(context,com.talneza.molishuwu.activity.MainBookActivity.class);
					// The title fills the creater format string with the nickname and the book
					// count.
					intent.putExtra("title", String.format(context.getString(R.string.creater),creater.getNickname(),creater.getBookSum()));
					intent.putExtra("url", "/data/moli/getMoLiListByUser");//访问的地址
					intent.putExtra("requestExtraMap", bundle);//访问服务器所需要的参数
					context.startActivity(intent);
					
				}
			});
		
		}else if(dataList.get(position).getFriendType() == 2){
			
			viewHolder.btnText.setText(R.string.MainCreaterAdding);
			viewHolder.btnText.setTextColor(ContextCompat.getColor(context, R.color.mainFont));
			// The listener must be cleared because a recycled row may still carry an add or view
			// listener from an earlier record.
			viewHolder.btnText.setOnClickListener(null);
			
		}else{
			
			viewHolder.btnText.setText(R.string.MainCreaterAdd);
			viewHolder.btnText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
			
			viewHolder.btnText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					final UserInfo userInfo = ApplicationAttrs.getInstance().getUserInfo();
					
					// Missing user info, a null id or the guest login type all stop here with a
					// login toast, before any dialog opens.
					if(userInfo == null || userInfo.getId() == null || ApplicationAttrs.getInstance().getLoginType() == ApplicationAttrs.getInstance().getLoginGuset()){
						Toast.makeText(context, R.string.toastLogin, Toast.LENGTH_SHORT).show();
						return;
					}
					
					final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setView(inflater.inflate(R.layout.alert_dialog_message, new LinearLayout(context), false));
					alertDialog.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog

					alertDialog.show();
					//关键在下面的两行,使用window.setContentView,替换整个对话框窗口的布局
					Window window = alertDialog.getWindow();
					window.setContentView(R.layout.alert_dialog_message);
					
					TextView titleText = (TextView) window.findViewById(R.id.titleText);
					final EditText msgEdit = (EditText) window.findViewById(R.id.msgEdit);
					
					// Puts the cursor after any text the layout prefills.
					msgEdit.setSelection(msgEdit.getText().toString().length());
					
					titleText.setText(R.string.MainCreaterTitle);
					
					Button okBtn = (Button) window.findViewById(R.id.okBtn);
					okBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							alertDialog.dismiss();
							// The message dialog closes first, then the loading dialog covers the
							// request until MyHandler dismisses it.
							dialog.show();
							
							// The post runs off the UI thread. The result comes back through the
							// handler, with the server state in what and the creator in obj.
							final Creater creater = dataList.get(position);
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {

										Map<String,Object> requestMap = new HashMap<String,Object>();
										requestMap.put("askUserID", userInfo.getId());
										requestMap.put("otherUserID", creater.getId());
										// Text equal to the MainCreaterHint string is treated as
										// no message, so the message key is left out of the
										// request.
										if(!msgEdit.getText().toString().equals(context.getString(R.string.MainCreaterHint))){
											requestMap.put("message", msgEdit.getText().toString());
										}									

										String result = new MainService().post(context, "/data/friend/askAddFriend", requestMap);
										// A missing state key or a non-JSON reply throws, which
										// lands in the catch and sends code 9999.
										int state = new JSONObject(result).getInt("state");
										Message msg = new Message();
										msg.what = state;
										msg.obj = creater;
										handler.sendMessage(msg);
										
									} catch (Exception e) {
										e.printStackTrace();
										// This empty message carries no obj; MyHandler reads obj
										// only when what is 0, so the null is never cast.
										handler.sendEmptyMessage(9999);
									}
								}
							}).start();
							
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
		}
		
		viewHolder.nameText.setText(dataList.get(position).getNickname());
		viewHolder.sumText.setText(String.format(context.getString(R.string.MainCreaterTotal), dataList.get(position).getBookSum()));
		viewHolder.descrptionText.setText(dataList.get(position).getDescription());
		
		// The image URL is the appIpUpload string followed by the record's portrait path.
		imageLoader.displayImage(context.getString(R.string.appIpUpload)+dataList.get(position).getPortraitUser(), viewHolder.portraitImg, imageOptions);
		
		return convertView;
	}

	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	public void add(List<Creater> dataList){
		// Appends to the held list, which is also the caller's list object.
		this.dataList.addAll(dataList);
		this.notifyDataSetChanged();
	}
	
	public void replace(List<Creater> dataList){
		// Later add and clear act on this new list, not the one given to the constructor.
		this.dataList = dataList;
		this.notifyDataSetChanged();
	}
	
	public void clear(){
		this.dataList.clear();
		this.notifyDataSetChanged();
	}
	
	public List<Creater> getDataList(){
		return this.dataList;
	}

	public final class ViewHolder {
		public ImageView portraitImg;
		public TextView nameText;
		public TextView sumText;
		public TextView descrptionText;
		public TextView btnText;
	}

	@Override
	public Creater getItem(int position) {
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


	


	private class MyHandler extends Handler{
		
		public MyHandler(Looper myLooper){
			super(myLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// State 0 marks the row as friend type 2, which rebinds its button to the pending
			// label. Any other state, including the exception code, shows a failure toast. obj is
			// the creator the request was sent for.
			if(msg.what == 0){
				((Creater) msg.obj).setFriendType(2);
				notifyDataSetChanged();
			}else{
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
			}
			
			// Runs after either branch, so the loading dialog never stays open after a reply or
			// failure.
			dialog.dismiss();
		}	
	}
	
	
	
}
