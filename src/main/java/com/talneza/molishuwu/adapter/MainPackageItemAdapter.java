/*
 * Shows a flat list of stored items as a grid of four cells per list row and lets the user sell a
 * chosen item for coins. getView maps row p to items 4p through 4p+3. A click on a filled cell
 * calls sell, which works out the smallest batch worth a whole number of coins and opens a dialog
 * whose seek bar counts batches. On confirm, a worker thread posts the sale and hands the server's
 * state code to MyHandler, which runs on the constructing thread's looper, shows the result and,
 * on success, asks the activity's item fragment to reload. The context must be a
 * MainPackageActivity, since it is cast to one for the loading dialog and the reload.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.activity.MainPackageActivity;
import com.talneza.molishuwu.model.MainPackageItem;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainPackageItemAdapter extends BaseAdapter
{
    private Context context = null;

    public final class ViewHolder
    {
        public RelativeLayout layout1;
        public RelativeLayout layout2;
        public RelativeLayout layout3;
        public RelativeLayout layout4;
        public ImageView itemImg1;
        public ImageView itemImg2;
        public ImageView itemImg3;
        public ImageView itemImg4;
        public TextView numText1;
        public TextView numText2;
        public TextView numText3;
        public TextView numText4;
    }

    /**
     * Holds the holder that getView last created or fetched; each getView call sets it before
     * reading it, so it carries nothing between calls.
     */
    private ViewHolder viewHolder = null;

    private LayoutInflater inflater = null;

    /**
     * The constructor stores the caller's list here, so add and clear change that same list object
     * and getDataList hands it back live.
     */
    private List<MainPackageItem> dataList = new ArrayList<MainPackageItem>();

    private DisplayImageOptions imageOptions;
    
    private ImageLoader imageLoader;
    
    private MyHandler handler;

    private DisplayUtil displayUtil = new DisplayUtil();
    
    private MethodUtil methodUtil = new MethodUtil();
    
    /**
     * The dialog most recently opened by sell. A later sell call replaces it, and MyHandler
     * dismisses whichever one this refers to when a sale succeeds.
     */
    private AlertDialog alertDialog;
    
    /**
     * Height in pixels given to each of the four cell layouts, computed once in the constructor.
     */
    private int itemImgWidth = 0;
    
    private MusicPlayer rawPlayer = new MusicPlayer();
    
    public MainPackageItemAdapter(Context context, List<MainPackageItem> dataList)
    {
        this.context = context;
        this.dataList = dataList;
        
        inflater = LayoutInflater.from(context);
        
        // Bound to the looper of the thread that builds the adapter, so replies posted by the sale
        // worker run there and can touch views and show toasts when that is the UI thread.
        handler = new MyHandler(Looper.myLooper());
        
        //图片
        imageOptions = new ImageOptions().createLoadingTransparentOptions();
        imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton; the isInited check keeps it from being
        // configured twice, so whichever adapter gets here first installs the default
        // configuration.
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        
        // The cast requires the context to be an Activity; the first value from GetDisplayWindow
        // is taken as the width in pixels.
        int width = displayUtil.GetDisplayWindow((Activity)context)[0];
        // Takes 90dp off the width, splits the rest four ways and makes each cell 10% taller than
        // that share: a 1070px width with 90dp at 270px gives (1070 - 270) / 4 = 200, so 220px.
        itemImgWidth = (int) (1.1 * ((width - displayUtil.dp2px(context, 90.0F)) / 4));
    }
    
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            viewHolder = new ViewHolder();

            // Inflating against a throwaway ListView with attachToRoot false turns the layout
            // root's attributes into list item params without adding the view to that ListView.
            convertView = inflater.inflate(R.layout.activity_main_package_fragment_item_adapter, new ListView(context), false);
            
            viewHolder.layout1 = (RelativeLayout) convertView.findViewById(R.id.layout1);
            viewHolder.layout2 = (RelativeLayout) convertView.findViewById(R.id.layout2);
            viewHolder.layout3 = (RelativeLayout) convertView.findViewById(R.id.layout3);
            viewHolder.layout4 = (RelativeLayout) convertView.findViewById(R.id.layout4);
            
            viewHolder.itemImg1 = (ImageView) convertView.findViewById(R.id.itemImg1);
            viewHolder.itemImg2 = (ImageView) convertView.findViewById(R.id.itemImg2);
            viewHolder.itemImg3 = (ImageView) convertView.findViewById(R.id.itemImg3);
            viewHolder.itemImg4 = (ImageView) convertView.findViewById(R.id.itemImg4);
            
            viewHolder.numText1 = (TextView) convertView.findViewById(R.id.numText1);
            viewHolder.numText2 = (TextView) convertView.findViewById(R.id.numText2);
            viewHolder.numText3 = (TextView) convertView.findViewById(R.id.numText3);
            viewHolder.numText4 = (TextView) convertView.findViewById(R.id.numText4);
            
            // The cast requires each cell layout to sit inside a LinearLayout. Heights are set
            // only when a row is first inflated, because recycled rows keep them.
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) viewHolder.layout1.getLayoutParams();
            params1.height = itemImgWidth;
            viewHolder.layout1.setLayoutParams(params1);
            
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewHolder.layout2.getLayoutParams();
            params2.height = itemImgWidth;
            viewHolder.layout2.setLayoutParams(params2);
            
            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) viewHolder.layout3.getLayoutParams();
            params3.height = itemImgWidth;
            viewHolder.layout3.setLayoutParams(params3);
            
            LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) viewHolder.layout4.getLayoutParams();
            params4.height = itemImgWidth;
            viewHolder.layout4.setLayoutParams(params4);
            
            // The tag lets a recycled row reuse its holder and skip the twelve view lookups.
            convertView.setTag(viewHolder);
        } 
        else
            viewHolder = (ViewHolder) convertView.getTag();

        // Row p shows items 4p to 4p+3 of the flat list; with 10 items, row 2 fills the cells for
        // indices 8 and 9 and blanks the cells for 10 and 11.
        final int index1 = position * 4;
        if (index1 < dataList.size())
        {
            viewHolder.numText1.setVisibility(View.VISIBLE);
            viewHolder.itemImg1.setVisibility(View.VISIBLE);
            
            viewHolder.numText1.setText(dataList.get(index1).getNum() + "");
            // The image URL is the upload base string followed by the item's image path.
            imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(index1).getImagePath(), viewHolder.itemImg1, imageOptions);
            
            // The listener captures index1, so a click sells the item in this cell's flat-list
            // slot, not the row position.
            viewHolder.layout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    sell(index1);
                }
            });
        }
        else
        {          
            // INVISIBLE rather than GONE keeps the empty cell's space so the columns stay aligned;
            // the listener is cleared because a recycled row could still carry one bound to an
            // earlier index.
            viewHolder.numText1.setVisibility(View.INVISIBLE);
            viewHolder.itemImg1.setVisibility(View.INVISIBLE);

            viewHolder.layout1.setOnClickListener(null);
        }
        
        // Cells two to four repeat the same steps at offsets 1, 2 and 3.
        final int index2 = position * 4 + 1;
        if (index2 < dataList.size())
        {
            viewHolder.numText2.setVisibility(View.VISIBLE);
            viewHolder.itemImg2.setVisibility(View.VISIBLE);
            
            viewHolder.numText2.setText(dataList.get(index2).getNum() + "");
            imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(index2).getImagePath(), viewHolder.itemImg2, imageOptions);
            
            viewHolder.layout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    sell(index2);
                }
            });
        }
        else
        {          
            viewHolder.numText2.setVisibility(View.INVISIBLE);
            viewHolder.itemImg2.setVisibility(View.INVISIBLE);

            viewHolder.layout2.setOnClickListener(null);
        }
        
        final int index3 = position * 4 + 2;
        if (index3 < dataList.size())
        {
            viewHolder.numText3.setVisibility(View.VISIBLE);
            viewHolder.itemImg3.setVisibility(View.VISIBLE);
            
            viewHolder.numText3.setText(dataList.get(index3).getNum() + "");
            imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(index3).getImagePath(), viewHolder.itemImg3, imageOptions);
            
            viewHolder.layout3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    sell(index3);
                }
            });
        }
        else
        {          
            viewHolder.numText3.setVisibility(View.INVISIBLE);
            viewHolder.itemImg3.setVisibility(View.INVISIBLE);

            viewHolder.layout3.setOnClickListener(null);
        }
        
        final int index4 = position * 4 + 3;
        if (index4 < dataList.size())
        {
            viewHolder.numText4.setVisibility(View.VISIBLE);
            viewHolder.itemImg4.setVisibility(View.VISIBLE);
            
            viewHolder.numText4.setText(dataList.get(index4).getNum() + "");
            imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(index4).getImagePath(), viewHolder.itemImg4, imageOptions);
            
            viewHolder.layout4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    sell(index4);
                }
            });
        }
        else
        {          
            viewHolder.numText4.setVisibility(View.INVISIBLE);
            viewHolder.itemImg4.setVisibility(View.INVISIBLE);

            viewHolder.layout4.setOnClickListener(null);
        }

        return convertView;
    }
    
    /**
     * Opens the sale dialog for the item at flat index position, or shows a toast when the user
     * holds fewer than the smallest sellable batch.
     */
    private void sell(int position)
    {
        final MainPackageItem mainPackageItem = dataList.get(position);
        
        // The per-item coin value is scaled to hundredths and rounded, and its least common
        // multiple with 100 is the smallest total that is a whole number of coins; for coinNum
        // 0.3, 30 and 100 give 300, that is 3 coins, and 300 / 30 = 10 items per batch.
        int minCommonMultiple = methodUtil.getMinCommonMultiple((int) Math.round(mainPackageItem.getCoinNum() * 100), 100);
        
        //最低整数出售对应数量
        final int minNeedNum = minCommonMultiple / (int) Math.round(mainPackageItem.getCoinNum() * 100);
        
        // The toast gives the batch size, item name and the coins that batch earns; in the
        // example, holding 9 asks for 10 items worth 3 coins.
        if (mainPackageItem.getNum() < minNeedNum)
            Toast.makeText(context, String.format(context.getString(R.string.MainPackageLess), minNeedNum, mainPackageItem.getItemName(), minCommonMultiple / 100), Toast.LENGTH_LONG).show();
        else
        {
            // show comes before setContentView because AlertDialog builds its own window layout
            // when first shown; setting the content afterwards keeps the custom layout, and only
            // then can its views be found.
            alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            
            Window window = alertDialog.getWindow();
            
            window.setContentView(R.layout.activity_main_package_sell_alert);

            ImageView itemImg = (ImageView) window.findViewById(R.id.itemImg);
            imageLoader.displayImage(context.getString(R.string.appIpUpload) + mainPackageItem.getImagePath(), itemImg, imageOptions);
            
            TextView nameText = (TextView) window.findViewById(R.id.nameText);
            final TextView coinText = (TextView) window.findViewById(R.id.coinText);
            final TextView totalText = (TextView) window.findViewById(R.id.totalText);
            
            nameText.setText(mainPackageItem.getItemName());
            // The dialog starts at one batch, so the coin text is batch size times coin value,
            // rounded: 10 × 0.3 = 3 in the example.
            coinText.setText("x " + Math.round(minNeedNum * mainPackageItem.getCoinNum()));

            // Reads as items being sold over items held, for example 10/25.
            totalText.setText(minNeedNum + "/" + mainPackageItem.getNum());
            
            final SeekBar seekbar = (SeekBar) window.findViewById(R.id.seekbar);
            // Progress counts batches, not items; the maximum is the number of whole batches held,
            // for example 25 / 10 = 2.
            seekbar.setProgress(1);
            seekbar.setMax(mainPackageItem.getNum() / minNeedNum);
            
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Zero batches is not allowed: reaching 0 snaps back to 1, which fires this
                    // listener again and updates both texts for one batch.
                    if (progress < 1)
                        seekbar.setProgress(1);
                    else
                    {
                        totalText.setText(minNeedNum * progress + "/" + mainPackageItem.getNum());
                        coinText.setText("x " + Math.round(minNeedNum * progress * mainPackageItem.getCoinNum()));
                    }
                }
            });
            
            window.findViewById(R.id.deImg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The minus and plus buttons step one batch; the seek bar keeps progress
                    // within its range, and the listener above keeps the floor at one.
                    seekbar.setProgress(seekbar.getProgress() - 1);
                }
            });
            
            window.findViewById(R.id.addImg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    seekbar.setProgress(seekbar.getProgress() + 1);
                }
            });
            
            final ImageView okImg = (ImageView) window.findViewById(R.id.okImg);
            // With nothing held, the confirm button is greyed and gets no listener.
            if (mainPackageItem.getNum() == 0)
                okImg.setImageResource(R.drawable.activity_main_package_fragment_item_alert_btn_gray);
            else
            {
                okImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        ((MainPackageActivity)context).showDialog();
                        
                        // The request runs off the calling thread, and its result comes back only
                        // through handler.
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    Map<String, Object> requestMap = new HashMap<String, Object>();
                                    
                                    requestMap.put("storeID", mainPackageItem.getId());
                                    // The item count sent is batches times batch size, for example
                                    // 2 × 10 = 20.
                                    requestMap.put("num", seekbar.getProgress() * minNeedNum);

                                    String responseString = new MainService().post(context, "/data/itemStore/sellStoreItem", requestMap);
                                    JSONObject responseObject = new JSONObject(responseString); 
                                    
                                    Message msg = new Message();
                                    // The server's state code becomes the message type that
                                    // MyHandler switches on; the item rides along in obj.
                                    msg.what = responseObject.getInt("state");
                                    msg.obj = mainPackageItem;
                                    handler.sendMessage(msg);
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                    
                                    // Any failure, including a reply that is not valid JSON or
                                    // lacks state, becomes code 1, which falls to the handler's
                                    // generic failure branch.
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        }).start();
                    }
                });
            }
            
            // Closes the dialog without selling.
            window.findViewById(R.id.closeImg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    alertDialog.dismiss();
                }
            });
        }
    }
    
    @Override
    public int getCount()
    {
        int size = 0;
        
        // Rows are the item count divided by four, rounded up, but never fewer than 10, so a short
        // list still fills the grid with blank cells: 10 items give 3 rows, raised to 10; 45 items
        // give 12.
        if (dataList.size() % 4 == 0)
            size = dataList.size() / 4;
        else
            size = dataList.size() / 4 + 1;
        
        if (size < 10)
            size = 10;
        
        return size;
    }

    @Override
    public MainPackageItem getItem(int position)
    {
        return dataList.get(position);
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

    /**
     * Appends to the current list object, which may be the caller's own list, then redraws.
     */
    public void add(List<MainPackageItem> dataList)
    {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * Takes the given list itself rather than copying it, so later add and clear act on that list.
     */
    public void replace(List<MainPackageItem> dataList)
    {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void clear()
    {
        dataList.clear();
        notifyDataSetChanged();
    }
    
    public List<MainPackageItem> getDataList()
    {
        return this.dataList;
    }
    
    private class MyHandler extends Handler
    {
        public MyHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            // Code 0 closes the sale dialog, plays the sale sound, shows success and reloads the
            // item fragment; 2 reports that not enough items are held; any other code, including 1
            // from the worker's catch, shows the generic failure toast.
            switch(msg.what)
            {
            case 0:
                alertDialog.dismiss();
                
                rawPlayer.playRawAudio(context, R.raw.sell);
                Toast.makeText(context, R.string.MainPackageAlertSellOK, Toast.LENGTH_LONG).show();
                
                ((MainPackageActivity)context).getItemFragment().getData();
                
                break;
            case 2:
                Toast.makeText(context, R.string.MainPackageAlertSellNoNum, Toast.LENGTH_LONG).show();

                ((MainPackageActivity)context).dismissDialog();
                
                break;
            default:
                Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();

                ((MainPackageActivity)context).dismissDialog();
                
                break;
            }
        }
    }
}
