/*
 * Shows a flat list of scene parts as a grid with four parts per list row, and lets the user buy a
 * part that is not yet owned. The constructor sizes every cell from the screen width, and getView
 * maps row index r to list indices 4r to 4r+3. getView loads each image in color with a badge when
 * bought, or through the gray listener when not. A cell click goes to buyPart, which opens a
 * confirm dialog and posts the purchase on a background thread. The result comes back as a Message
 * to MyHandler on the constructing thread's looper, which updates dataList, the shared coin text
 * and the activity.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.activity.MainPackageActivity;
import com.talneza.molishuwu.model.MainPackageScenePart;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageLoadingListenerMy;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainPackageScenePartAdapter extends BaseAdapter
{
	/**
	 * Must be an Activity, since the constructor casts it; buyPart and MyHandler further cast it
	 * to MainPackageActivity.
	 */
	private Context context = null;
	/**
	 * Holder for the row most recently bound by getView, so it is only valid during that call.
	 */
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * Flat list of parts, four per grid row; replace swaps the reference itself, so later add and
	 * clear act on the caller's list.
	 */
	private List<MainPackageScenePart> dataList = new ArrayList<MainPackageScenePart>();
	
	private int itemImgWidth = 0;
	private DisplayUtil displayUtil = new DisplayUtil();
	private MusicPlayer rawPlayer = new MusicPlayer();
	private DisplayImageOptions imageOptions;
	private ImageLoadingListener grayListener;
	private ImageLoader imageLoader;
	/**
	 * Created on the constructor thread's looper, so purchase results posted from the worker
	 * thread are handled back on that thread.
	 */
	private MyHandler handler;
	
	/**
	 * Coin balance view in the hosting activity, found once here; MyHandler subtracts prices from
	 * its text after a purchase.
	 */
	private TextView coinText;
	private int itemImgWidthMargin;
	private int itemImgWidthMarginBottom;
	private int coinHeight;
	private int coinWidthMarginLeft;
	private int coinWidthMarginBottom;
	
	public MainPackageScenePartAdapter(Context context, List<MainPackageScenePart> dataList)
	{
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(this.context);
		this.handler = new MyHandler(Looper.myLooper());
		this.imageOptions = (new ImageOptions()).createOptions();
		this.grayListener = (new ImageLoadingListenerMy()).grayListener();
		this.imageLoader = ImageLoader.getInstance();
		if (!this.imageLoader.isInited())
			this.imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));
		
		// Looks in the activity's view tree, not in any row, so the activity must already contain
		// a view with this id.
		this.coinText = (TextView) ((Activity)context).findViewById(R.id.coinText);
		
		// Cell height is a quarter of the screen width minus 90 dp, scaled by 1.35; for example, a
		// width of 1080 and a dp2px result of 270 give 810 / 4 * 1.35, about 273 px after the int
		// cast.
		this.itemImgWidth = (int) (((this.displayUtil.GetDisplayWindow((Activity) this.context)[0]) - this.displayUtil.dp2px(context, 90)) / 4 * 1.35);
		// Margins and coin size are fixed fractions of the cell height; with 273 they come to 21,
		// 76, 46, 13 and 2 px for the lines below.
		this.itemImgWidthMargin = (int) (this.itemImgWidth * 0.08);
		this.itemImgWidthMarginBottom = (int) (this.itemImgWidth * 0.28);
		this.coinHeight = (int) (this.itemImgWidth * 0.17);
		this.coinWidthMarginLeft = (int) (this.itemImgWidth * 0.05);
		this.coinWidthMarginBottom = (int) (this.itemImgWidth * 0.01);
	}

	// Each row shows four parts
	@Override
	public int getCount()
	{
		// Rounds the row count up, so 9 parts give 2 + 1 = 3 rows, 8 give 2 and an empty list
		// gives 0.
		return (this.dataList.size() % 4 == 0) ? (this.dataList.size() / 4) : (this.dataList.size()/4 + 1);
	}
	
	public void add(List<MainPackageScenePart> dataList)
	{
		// Appends to the current list in place and redraws, so the new parts fill the free slots
		// of the last row first.
		this.dataList.addAll(dataList);
		this.notifyDataSetChanged();
	}
	
	public void replace(List<MainPackageScenePart> dataList)
	{
		// Keeps the given list rather than a copy, so the caller and the adapter share it from
		// here on.
		this.dataList = dataList;
		this.notifyDataSetChanged();
		
	}
	
	public void clear()
	{
		// Empties the shared list, so getCount drops to 0 and a list passed to replace is emptied
		// too.
		this.dataList.clear();
		this.notifyDataSetChanged();
	}
	
	public List<MainPackageScenePart> getDataList()
	{
		return this.dataList;
	}

	@Override
	public MainPackageScenePart getItem(int position)
	{
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Builds and sizes the four cells only when a row is first inflated; recycled rows keep
		// their layout params and only get new data below.
		if (convertView == null)
		{
			this.viewHolder = new ViewHolder();
			// A throwaway ListView acts as the parent, so the root gets list-compatible layout
			// params, while false keeps it from being attached.
			convertView = this.inflater.inflate(R.layout.activity_main_package_fragment_shop_scene_part_adapter, new ListView(this.context), false);
			this.viewHolder.layout1 = (RelativeLayout)convertView.findViewById(R.id.layout1);
			this.viewHolder.layout2 = (RelativeLayout)convertView.findViewById(R.id.layout2);
			this.viewHolder.layout3 = (RelativeLayout)convertView.findViewById(R.id.layout3);
			this.viewHolder.layout4 = (RelativeLayout)convertView.findViewById(R.id.layout4);
			
			this.viewHolder.itemImg1 = (ImageView)convertView.findViewById(R.id.itemImg1);
			this.viewHolder.itemImg2 = (ImageView)convertView.findViewById(R.id.itemImg2);
			this.viewHolder.itemImg3 = (ImageView)convertView.findViewById(R.id.itemImg3);
			this.viewHolder.itemImg4 = (ImageView)convertView.findViewById(R.id.itemImg4);
			
			this.viewHolder.coinImg1 = (ImageView)convertView.findViewById(R.id.coinImg1);
			this.viewHolder.coinImg2 = (ImageView)convertView.findViewById(R.id.coinImg2);
			this.viewHolder.coinImg3 = (ImageView)convertView.findViewById(R.id.coinImg3);
			this.viewHolder.coinImg4 = (ImageView)convertView.findViewById(R.id.coinImg4);
			
			this.viewHolder.buyedImg1 = (ImageView)convertView.findViewById(R.id.buyedImg1);
			this.viewHolder.buyedImg2 = (ImageView)convertView.findViewById(R.id.buyedImg2);
			this.viewHolder.buyedImg3 = (ImageView)convertView.findViewById(R.id.buyedImg3);
			this.viewHolder.buyedImg4 = (ImageView)convertView.findViewById(R.id.buyedImg4);
			
			this.viewHolder.numText1 = (TextView)convertView.findViewById(R.id.numText1);
			this.viewHolder.numText2 = (TextView)convertView.findViewById(R.id.numText2);
			this.viewHolder.numText3 = (TextView)convertView.findViewById(R.id.numText3);
			this.viewHolder.numText4 = (TextView)convertView.findViewById(R.id.numText4);
			
			// The cast needs the four cell layouts to sit directly in a LinearLayout; each is set
			// to the computed height so cells stay square-ish across screens.
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) this.viewHolder.layout1.getLayoutParams();
			params1.height = this.itemImgWidth;
			this.viewHolder.layout1.setLayoutParams(params1);
			
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) this.viewHolder.layout2.getLayoutParams();
			params2.height = this.itemImgWidth;
			this.viewHolder.layout2.setLayoutParams(params2);
			
			LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) this.viewHolder.layout3.getLayoutParams();
			params3.height = this.itemImgWidth;
			this.viewHolder.layout3.setLayoutParams(params3);
			
			LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) this.viewHolder.layout4.getLayoutParams();
			params4.height = this.itemImgWidth;
			this.viewHolder.layout4.setLayoutParams(params4);
			
			RelativeLayout.LayoutParams itemImgParams1 = (RelativeLayout.LayoutParams) this.viewHolder.itemImg1.getLayoutParams();
			// Insets the part image within its cell, with a larger bottom margin that leaves room
			// for the coin icon and price.
			itemImgParams1.setMargins(this.itemImgWidthMargin, this.itemImgWidthMargin, this.itemImgWidthMargin, this.itemImgWidthMarginBottom);
			this.viewHolder.itemImg1.setLayoutParams(itemImgParams1);
			
			RelativeLayout.LayoutParams itemImgParams2 = (RelativeLayout.LayoutParams) this.viewHolder.itemImg2.getLayoutParams();
			itemImgParams2.setMargins(this.itemImgWidthMargin, this.itemImgWidthMargin, this.itemImgWidthMargin, this.itemImgWidthMarginBottom);
			this.viewHolder.itemImg2.setLayoutParams(itemImgParams2);
			
			RelativeLayout.LayoutParams itemImgParams3 = (RelativeLayout.LayoutParams) this.viewHolder.itemImg3.getLayoutParams();
			itemImgParams3.setMargins(this.itemImgWidthMargin, this.itemImgWidthMargin, this.itemImgWidthMargin, this.itemImgWidthMarginBottom);
			this.viewHolder.itemImg3.setLayoutParams(itemImgParams3);
			
			RelativeLayout.LayoutParams itemImgParams4 = (RelativeLayout.LayoutParams) this.viewHolder.itemImg4.getLayoutParams();
			itemImgParams4.setMargins(this.itemImgWidthMargin, this.itemImgWidthMargin, this.itemImgWidthMargin, this.itemImgWidthMarginBottom);
			this.viewHolder.itemImg4.setLayoutParams(itemImgParams4);
			
			RelativeLayout.LayoutParams coinParams1 = (RelativeLayout.LayoutParams) this.viewHolder.coinImg1.getLayoutParams();
			// The coin icon is a square whose side is the coin height, pushed in from the left and
			// nudged up from the cell bottom.
			coinParams1.width = this.coinHeight;
			coinParams1.height = this.coinHeight;
			coinParams1.setMargins(this.coinWidthMarginLeft, 0, 0, this.coinWidthMarginBottom);
			this.viewHolder.coinImg1.setLayoutParams(coinParams1);
			
			RelativeLayout.LayoutParams coinParams2 = (RelativeLayout.LayoutParams) this.viewHolder.coinImg2.getLayoutParams();
			coinParams2.width = this.coinHeight;
			coinParams2.height = this.coinHeight;
			coinParams2.setMargins(this.coinWidthMarginLeft, 0, 0, this.coinWidthMarginBottom);
			this.viewHolder.coinImg2.setLayoutParams(coinParams2);
			
			RelativeLayout.LayoutParams coinParams3 = (RelativeLayout.LayoutParams) this.viewHolder.coinImg3.getLayoutParams();
			coinParams3.width = this.coinHeight;
			coinParams3.height = this.coinHeight;
			coinParams3.setMargins(this.coinWidthMarginLeft, 0, 0, this.coinWidthMarginBottom);
			this.viewHolder.coinImg3.setLayoutParams(coinParams3);
			
			RelativeLayout.LayoutParams coinParams4 = (RelativeLayout.LayoutParams) this.viewHolder.coinImg4.getLayoutParams();
			coinParams4.width = this.coinHeight;
			coinParams4.height = this.coinHeight;
			coinParams4.setMargins(this.coinWidthMarginLeft, 0, 0, this.coinWidthMarginBottom);
			this.viewHolder.coinImg4.setLayoutParams(coinParams4);
			
			RelativeLayout.LayoutParams textParams1 = (RelativeLayout.LayoutParams) this.viewHolder.numText1.getLayoutParams();
			// Price text uses the coin height and bottom margin so it lines up with the coin icon
			// next to it.
			textParams1.height = this.coinHeight;
			textParams1.setMargins(0, 0, 0, this.coinWidthMarginBottom);
			this.viewHolder.numText1.setLayoutParams(textParams1);
			
			RelativeLayout.LayoutParams textParams2 = (RelativeLayout.LayoutParams) this.viewHolder.numText2.getLayoutParams();
			textParams2.height = this.coinHeight;
			textParams2.setMargins(0, 0, 0, this.coinWidthMarginBottom);
			this.viewHolder.numText2.setLayoutParams(textParams2);
			
			RelativeLayout.LayoutParams textParams3 = (RelativeLayout.LayoutParams) this.viewHolder.numText3.getLayoutParams();
			textParams3.height = this.coinHeight;
			textParams3.setMargins(0, 0, 0, this.coinWidthMarginBottom);
			this.viewHolder.numText3.setLayoutParams(textParams3);
			
			RelativeLayout.LayoutParams textParams4 = (RelativeLayout.LayoutParams) this.viewHolder.numText4.getLayoutParams();
			textParams4.height = this.coinHeight;
			textParams4.setMargins(0, 0, 0, this.coinWidthMarginBottom);
			this.viewHolder.numText4.setLayoutParams(textParams4);
			
			convertView.setTag(this.viewHolder);
		}
		else
			this.viewHolder = (ViewHolder)convertView.getTag();
		
		// Slot 1 of row r is part 4r; for example, row 2 of a 9-part list shows part 8 here and
		// leaves slots 2 to 4 empty.
		if (position * 4 < this.dataList.size())
		{
			this.viewHolder.layout1.setVisibility(View.VISIBLE);
			// Appending to an empty string turns the numeric price into text for the TextView.
			this.viewHolder.numText1.setText(this.dataList.get(position * 4).getPrice() + "");
			// A bought part shows its badge and a full-color image; any other value hides the
			// badge and loads through the gray listener.
			if (this.dataList.get(position * 4).getIsBuy() == 1)
			{
				this.viewHolder.buyedImg1.setVisibility(View.VISIBLE);
				// The image URL is the appIpUpload string resource followed by the part's image
				// path.
				this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + this.dataList.get(position * 4).getImagePath(), this.viewHolder.itemImg1, this.imageOptions);
			}
			else
			{
				this.viewHolder.buyedImg1.setVisibility(View.GONE);
				this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + this.dataList.get(position * 4).getImagePath(), this.viewHolder.itemImg1, this.imageOptions, this.grayListener);
			}
			
			// The listener captures the final row position, so a click always buys the part this
			// row showed when it was last bound.
			this.viewHolder.layout1.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					buyPart(position * 4);
				}
			});
		}
		else
		{
			// INVISIBLE rather than GONE keeps the empty cell's space, so the cells before it keep
			// their column widths in a short last row.
			this.viewHolder.layout1.setVisibility(View.INVISIBLE);
			// Clearing the listener stops a recycled row's empty cell from still buying the part
			// it showed before.
			this.viewHolder.layout1.setOnClickListener(null);
		}
		
		// Slot 2 is part 4r + 1, handled the same way as slot 1.
		if (position * 4 + 1 < this.dataList.size())
		{
			this.viewHolder.layout2.setVisibility(View.VISIBLE);
			this.viewHolder.numText2.setText(this.dataList.get(position * 4 + 1).getPrice() + "");
			if (this.dataList.get(position * 4 + 1).getIsBuy() == 1)
			{
				this.viewHolder.buyedImg2.setVisibility(View.VISIBLE);
				this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + this.dataList.get(position * 4 + 1).getImagePath(), this.viewHolder.itemImg2, this.imageOptions);
			}
			else
			{
				this.viewHolder.buyedImg2.setVisibility(View.GONE);
				this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + this.dataList.get(position * 4 + 1).getImagePath(), this.viewHolder.itemImg2, this.imageOptions, this.grayListener);
			}
			this.viewHolder.layout2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					buyPart(position * 4 + 1);
				}
			});
		}
		else
		{
			this.viewHolder.layout2.setVisibility(View.INVISIBLE);
			this.viewHolder.layout2.setOnClickListener(null);
		}
		
		// Slot 3 is part 4r + 2, handled the same way as slot 1.
		if (position * 4 + 2 < this.dataList.size())
		{
			this.viewHolder.layout3.setVisibility(View.VISIBLE);
			this.viewHolder.numText3.setText(this.dataList.get(position * 4 + 2).getPrice() + "");
			if (this.dataList.get(position * 4 + 2).getIsBuy() == 1)
			{
				this.viewHolder.buyedImg3.setVisibility(View.VISIBLE);
				this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + this.dataList.get(position * 4 + 2).getImagePath(), this.viewHolder.itemImg3, this.imageOptions);
			}
			else
			{
				this.viewHolder.buyedImg3.setVisibility(View.GONE);
				this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + this.dataList.get(position * 4 + 2).getImagePath(), this.viewHolder.itemImg3, this.imageOptions, this.grayListener);
			}
			this.viewHolder.layout3.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					buyPart(position * 4 + 2);
				}
			});
		}
		else
		{
			this.viewHolder.layout3.setVisibility(View.INVISIBLE);
			this.viewHolder.layout3.setOnClickListener(null);
		}
		
		// Slot 4 is part 4r + 3, handled the same way as slot 1.
		if (position * 4 + 3 < this.dataList.size())
		{
			this.viewHolder.layout4.setVisibility(View.VISIBLE);
			this.viewHolder.numText4.setText(this.dataList.get(position * 4 + 3).getPrice() + "");
			if (this.dataList.get(position * 4 + 3).getIsBuy() == 1)
			{
				this.viewHolder.buyedImg4.setVisibility(View.VISIBLE);
				this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + this.dataList.get(position * 4 + 3).getImagePath(), this.viewHolder.itemImg4, this.imageOptions);
			}
			else
			{
				this.viewHolder.buyedImg4.setVisibility(View.GONE);
				this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + this.dataList.get(position * 4 + 3).getImagePath(), this.viewHolder.itemImg4, this.imageOptions, this.grayListener);
			}
			this.viewHolder.layout4.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					buyPart(position * 4 + 3);
				}
			});
		}
		else
		{
			this.viewHolder.layout4.setVisibility(View.INVISIBLE);
			this.viewHolder.layout4.setOnClickListener(null);
		}
		
		return convertView;
	}
	
	/**
	 * Takes a flat list index, not a row index, and uses it both to look up the part and as arg1
	 * of the result message.
	 */
	private void buyPart(final int position)
	{
		final MainPackageScenePart part = this.dataList.get(position);
		// Owned parts only get a toast; no dialog or request is made.
		if (part.getIsBuy() == 1)
			Toast.makeText(this.context, R.string.MainPackageSceneBuyAlertYesed, Toast.LENGTH_SHORT).show();
		else
		{
			final AlertDialog alertDialog = (new AlertDialog.Builder(this.context)).create();
			alertDialog.setCanceledOnTouchOutside(true);
			// The dialog is shown before its window content is set, because the custom layout
			// replaces the default content only once the window exists.
			alertDialog.show();
			final Window window = alertDialog.getWindow();
			window.setContentView(R.layout.activity_main_package_sence_alert);
			
			ImageView itemImg = (ImageView) window.findViewById(R.id.itemImg);
			imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + part.getImagePath(), itemImg, this.imageOptions);
			
			// This local view lives in the dialog and shadows the coinText field, which holds the
			// activity's coin balance.
			TextView coinText = (TextView) window.findViewById(R.id.coinText);
			coinText.setText(part.getPrice() + "");
			
			window.findViewById(R.id.coinLayout).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View btnView)
				{
					// Closes the confirm dialog and shows the activity's progress dialog, which
					// MyHandler dismisses on the failure states.
					alertDialog.dismiss();
					((MainPackageActivity) context).showDialog();
					// The network call runs off the UI thread; its outcome reaches the UI only
					// through handler.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Map<String, Object> requestMap = new HashMap<String, Object>();
								// The request body carries only the part id under partID.
								requestMap.put("partID", part.getId());
								
								String response = (new MainService()).post(context, "/data/itemScene/buySceneItemPart", requestMap);
								Message msg = new Message();
								JSONObject json = new JSONObject(response);
								// The server's state field becomes msg.what, and MyHandler picks
								// its branch from it; the flat index rides along in arg1 so the
								// right part is updated.
								msg.what = json.getInt("state");
								msg.arg1 = position;
								handler.sendMessage(msg);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								// Any failure, such as a network error or a response that is not
								// JSON or has no state field, sends 9999, which falls into the
								// handler's generic failure branch.
								handler.sendEmptyMessage(9999);
							}
						}
					}).start();
				}
			});
			
			window.findViewById(R.id.closeImg).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View btnView)
				{
					alertDialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Runs on the constructor thread's looper and turns purchase states into data, balance and UI
	 * updates.
	 */
	private class MyHandler extends Handler
	{
		public MyHandler(Looper loop)
		{
			super(loop);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// State 0 means success: the part is marked bought so getView and buyPart now treat it
			// as owned.
			if (msg.what == 0)
			{
				dataList.get(msg.arg1).setIsBuy(1);
				
				try
				{
					// Subtracts the price from the shown balance; for example, 120 with a price of
					// 30 becomes 90, and text that is not an integer leaves the balance unchanged
					// and only logs.
					coinText.setText((Integer.parseInt(coinText.getText().toString()) - dataList.get(msg.arg1).getPrice()) + "");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				rawPlayer.playRawAudio(context, R.raw.buy);
				((MainPackageActivity) context).getSceneFragment().getAdapter().refresh();
				Toast.makeText(context, R.string.MainPackageSceneBuyAlertYes, Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 2)
			{
				Toast.makeText(context, R.string.MainPackageSceneBuyAlertNoBuyed, Toast.LENGTH_LONG).show();
				((MainPackageActivity) context).dismissDialog();
			}
			else if (msg.what == 4)
			{
				Toast.makeText(context, R.string.MainPackageSceneBuyAlertNoPrice, Toast.LENGTH_LONG).show();
				((MainPackageActivity) context).dismissDialog();
			}
			else
			{
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
				((MainPackageActivity) context).dismissDialog();
			}
		}
	}
	
	/**
	 * Caches the views of the four cells of a row, numbered 1 to 4 for slots 4r to 4r+3, so
	 * binding a recycled row needs no view lookups.
	 */
	public final class ViewHolder
	{
		public RelativeLayout layout1, layout2, layout3, layout4;
		public ImageView itemImg1, itemImg2, itemImg3, itemImg4;
		public ImageView coinImg1, coinImg2, coinImg3, coinImg4;
		public ImageView buyedImg1, buyedImg2, buyedImg3, buyedImg4;
		public TextView numText1, numText2, numText3, numText4;
	}
}
