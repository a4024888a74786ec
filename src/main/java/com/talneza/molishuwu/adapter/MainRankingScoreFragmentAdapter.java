/*
 * Backs a ranking list in which each row shows a MainRank's avatar, its nickname with an optional
 * age, its place, and either its total match score with a level badge or its coin count, as chosen
 * once by the type passed to the constructor. Rows come from dataList, which add, replace and
 * clear change before calling notifyDataSetChanged so the list redraws. replaceLevelList supplies
 * the level table that the badge is looked up in, and until it is called no badge is filled.
 * getView reuses inflated rows through the ViewHolder stored as each row view's tag.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.model.MainRank;
import com.talneza.molishuwu.model.UserLevel;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MainRankingScoreFragmentAdapter extends BaseAdapter {
	
	/**
	 * Holder of the row bound by the most recent getView call; it is overwritten on every call.
	 */
	private ViewHolder viewHolder;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The constructor replaces this empty list with the caller's own list object, so add and clear
	 * also change the caller's list.
	 */
	private List<MainRank> dataList=new ArrayList<MainRank>();
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions,normalImageOptions;
	/**
	 * A type of 1 shows the total score with a level badge; any other value shows the coin count
	 * and hides the level layout.
	 */
	private int type;//1-积分 其他-米粒
	/**
	 * The lookup in getView stops at the first minScore above the score, so the right badge is
	 * only picked when this list is in ascending minScore order.
	 */
	private List<UserLevel> levelList=new ArrayList<UserLevel>();

	public MainRankingScoreFragmentAdapter(Context context,List<MainRank> dataList,int type){
		this.context=context;
		this.dataList=dataList;
		this.type=type;
		this.inflater = LayoutInflater.from(context);
		// Avatars use round options, while level images use the plain options below.
		this.imageOptions = new ImageOptions().createRoundAvatarOptions();
		this.normalImageOptions = new ImageOptions().createOptions();
		this.imageLoader=ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is configured here only when nothing has
		// configured it yet.
		if(!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder=new ViewHolder();
			// The row is inflated against a throwaway ListView so its root layout params resolve
			// as list-item params, and attachToRoot is false, so it is not added there.
			convertView=inflater.inflate(R.layout.activity_main_rank_fragment_adapter, new ListView(context), false);
			viewHolder.levelLayout=(LinearLayout)convertView.findViewById(R.id.levelLayout);
			viewHolder.numText=(TextView)convertView.findViewById(R.id.numText);
			viewHolder.medalImg=(ImageView)convertView.findViewById(R.id.medalImg);
			viewHolder.portraitImg=(ImageView)convertView.findViewById(R.id.portraitImg);
			viewHolder.levelImg=(ImageView)convertView.findViewById(R.id.levelImg);
			viewHolder.nameText=(TextView)convertView.findViewById(R.id.nameText);
			viewHolder.detailText=(TextView)convertView.findViewById(R.id.detailText);
			viewHolder.levelText=(TextView)convertView.findViewById(R.id.levelText);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder =(ViewHolder) convertView.getTag();
		}
		
		// The image URL is the appIpUpload string followed by the portrait path.
		imageLoader.displayImage(context.getString(R.string.appIpUpload)+dataList.get(position).getPortraitUser(), viewHolder.portraitImg, imageOptions);//显示用户头像
		if(dataList.get(position).getNickname()==null)viewHolder.nameText.setText(dataList.get(position).getId());//显示昵称
		else{
			String ageString="";
			if(dataList.get(position).getAge()>0)
				ageString="/"+dataList.get(position).getAge()+context.getString(R.string.agePer);//显示年龄
			viewHolder.nameText.setText(dataList.get(position).getNickname()+ageString);
		}
		// Places 0 to 2 show medal images and hide the number, while later rows show position+1,
		// so position 3 shows "4". Every branch sets both visibilities because a recycled row
		// keeps the state of its earlier use.
		switch (position) {
		case 0:viewHolder.numText.setVisibility(View.GONE);
			viewHolder.medalImg.setVisibility(View.VISIBLE);
			viewHolder.medalImg.setImageResource(R.drawable.activity_main_rank_rank_medal1);//显示排名
			break;
		case 1:viewHolder.numText.setVisibility(View.GONE);
			viewHolder.medalImg.setVisibility(View.VISIBLE);
			viewHolder.medalImg.setImageResource(R.drawable.activity_main_rank_rank_medal2);//显示排名
			break;
		case 2:viewHolder.numText.setVisibility(View.GONE);
			viewHolder.medalImg.setVisibility(View.VISIBLE);
			viewHolder.medalImg.setImageResource(R.drawable.activity_main_rank_rank_medal3);//显示排名
			break;
		default:viewHolder.numText.setVisibility(View.VISIBLE);
			viewHolder.numText.setText((position+1)+"");
			viewHolder.medalImg.setVisibility(View.GONE);
			break;
		}
		
		if(type==1){
			viewHolder.detailText.setText(String.format(context.getString(R.string.MainRankScore), dataList.get(position).getMatchWordTotalScore()));//显示总分数
			viewHolder.levelLayout.setVisibility(View.VISIBLE);
			// nextLevel is the index of the first level whose minScore is above the row's score,
			// and the badge shows the level just before it. With minScores 0, 100, 200 and a score
			// of 150, nextLevel is 2 and level 1 is shown. When no minScore is above the score,
			// nextLevel is size and the last level is shown; below the first minScore nextLevel is 0
			// and no level.
			int nextLevel=-1;
			for (int i = 0; i < levelList.size(); i++) {
				if(levelList.get(i).getMinScore()>dataList.get(position).getMatchWordTotalScore()){
					nextLevel =i;
					break;
				}
			}
			if(nextLevel==-1){
				nextLevel=levelList.size();
			}
			// A badge needs at least two levels; its text is "Lv . " followed by the first
			// character of the level name.
			if(nextLevel>0&&levelList.size()>1){
				viewHolder.levelText.setText("Lv . "+levelList.get(nextLevel-1).getName().substring(0, 1));
				imageLoader.displayImage(context.getString(R.string.appIpUpload)+levelList.get(nextLevel-1).getImg(), viewHolder.levelImg, normalImageOptions);
			}
		}
		else {
			viewHolder.detailText.setText(String.format(context.getString(R.string.MainRankCoin), dataList.get(position).getCoinNum()));//显示米粒
			viewHolder.levelLayout.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Swapping the table and redrawing makes every visible row recompute its badge.
	 */
	public void replaceLevelList(List<UserLevel> levelList){
		this.levelList=levelList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	/** 向集合中追加数据 */
	public void add(List<MainRank> dataList){
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	/** 重置ListView */
	public void replace(List<MainRank> dataList){
		// After this call, add and clear act on the new list.
		this.dataList=dataList;
		notifyDataSetChanged();
	}
	
	/** 清空ListView */
	public void clear(){
		dataList.clear();
		notifyDataSetChanged();
	}
	
	/** 取得集合列表 */
	public List<MainRank> getDataList() {
		return dataList;
	}

	public final class ViewHolder{
		public LinearLayout levelLayout;
		public TextView numText,nameText,detailText,levelText;
		public ImageView medalImg,portraitImg,levelImg;
    }

	@Override
	public MainRank getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports an id of 0.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
