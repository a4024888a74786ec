/*
 * Lists scenes as thumbnails, highlights the one at lastPosition, and loads a scene's parts from
 * the server on a worker thread. preview sends the scene id, then passes the server state, the
 * requested type and the parsed part list to MyHandler on the constructing thread's looper. Type 1
 * opens MainPackageSceneActivity with the scene and part list as JSON strings; type 2 pushes the
 * parts into the partAdapter given to the constructor. refresh and replace both re-fetch the
 * highlighted scene's parts as type 2, while setLastPosition only moves the highlight. The context
 * must be a MainPackageActivity, because it is cast to one for the loading dialog.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.activity.MainPackageActivity;
import com.talneza.molishuwu.activity.MainPackageSceneActivity;
import com.talneza.molishuwu.model.MainPackageScene;
import com.talneza.molishuwu.model.MainPackageScenePart;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainPackageSceneAdapter extends BaseAdapter
{
    private Context context = null;

    public final class ViewHolder
    {
        public ImageView bgImg;
        public ImageView itemImg;
    }

    private ViewHolder viewHolder = null;

    private LayoutInflater inflater = null;

    private List<MainPackageScene> dataList = new ArrayList<MainPackageScene>();

    private DisplayImageOptions imageOptions;
    
    private ImageLoader imageLoader;
    
    private MyHandler handler;

    /**
     * Index of the highlighted scene, starting at 0; refresh and replace load the parts of the
     * scene at this index.
     */
    private int lastPosition = 0;

    /**
     * May be null, in which case successful type 2 replies change nothing.
     */
    private MainPackageScenePartAdapter partAdapter;
    
    public MainPackageSceneAdapter(Context context, List<MainPackageScene> dataList, MainPackageScenePartAdapter partAdapter)
    {
        this.context = context;
        this.dataList = dataList;
        this.partAdapter = partAdapter;
        
        inflater = LayoutInflater.from(context);
        
        // Replies from the worker thread in preview are handled on this looper's thread, where
        // views can be updated if it is the UI thread.
        handler = new MyHandler(Looper.myLooper());
        
        //图片
        imageOptions = new ImageOptions().createOptions();
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.activity_main_package_fragment_shop_scene_adapter, new ListView(context), false);
            
            viewHolder.bgImg = (ImageView) convertView.findViewById(R.id.bgImg);
            viewHolder.itemImg = (ImageView) convertView.findViewById(R.id.itemImg);
            
            convertView.setTag(viewHolder);
        } 
        else
            viewHolder = (ViewHolder) convertView.getTag();
        
        // Both branches set a background because rows are recycled; only the highlighted row gets
        // the hit version.
        if (position == lastPosition)
            viewHolder.bgImg.setBackgroundResource(R.drawable.activity_main_package_fragment_scene_thumb_bg_hit);
        else
            viewHolder.bgImg.setBackgroundResource(R.drawable.activity_main_package_fragment_scene_thumb_bg);
        
        // Only the file name's last "." gets the size. For example, "s.1/a.jpg" becomes
        // "s.1/a_200x200.jpg".
        imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(position).getSceneImg().replaceFirst("\\.(?=[^./]*$)", "_200x200."), viewHolder.itemImg, imageOptions);

        return convertView;
    }
    
    public void refresh()
    {
        preview(lastPosition, 2);
    }
    
    /**
     * type travels back in arg1 and decides what a successful reply does; a value other than 1 or
     * 2 only closes the loading dialog.
     */
    public void preview(final int position, final int type)
    {
        ((MainPackageActivity)context).showDialog();
        
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Map<String, Object> requestMap = new HashMap<String, Object>();
                    // If no scene exists at position, for example after replace with an empty list
                    // while lastPosition is 0, get throws here and the catch reports 9999.
                    requestMap.put("sceneID", dataList.get(position).getId());

                    String responseString = new MainService().post(context, "/data/itemScene/getSceneItemPart", requestMap);
                    JSONObject responseObject = new JSONObject(responseString);
                    
                    // Each reply carries its own scene and part list, for type 1.
                    Bundle data = new Bundle();
                    data.putString("sceneString", JSON.toJSONString(dataList.get(position)));
                    data.putString("partListString", responseObject.getString("msg"));

                    Message msg = new Message();
                    msg.what = responseObject.getInt("state");
                    msg.arg1 = type;
                    // The part list is parsed on the worker thread, so the handler only casts it.
                    msg.obj = new JsonToModelList().analyze(data.getString("partListString"), MainPackageScenePart.class);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    
                    // 9999 is simply a non-zero code, so it reaches the failure toast.
                    handler.sendEmptyMessage(9999);
                }
            }
        }).start();
    }
    
    @Override
    public int getCount()
    {
        return dataList.size();
    }

    @Override
    public MainPackageScene getItem(int position)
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

    public void add(List<MainPackageScene> dataList)
    {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void replace(List<MainPackageScene> dataList)
    {
        this.dataList = dataList;
        notifyDataSetChanged();
        
        // Reloads parts for the highlighted index in the new list, which may now hold a different
        // scene.
        preview(lastPosition, 2);
    }

    public void clear()
    {
        dataList.clear();
        notifyDataSetChanged();
    }
    
    
    public List<MainPackageScene> getDataList()
    {
        return this.dataList;
    }

    public int getLastPosition()
    {
        return lastPosition;
    }

    /**
     * Moves the highlight and redraws the rows without loading that scene's parts.
     */
    public void setLastPosition(int lastPosition)
    {
        this.lastPosition = lastPosition;
        this.notifyDataSetChanged();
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
            
            ((MainPackageActivity)context).dismissDialog();
            
            if (msg.what == 0)
            {
                if (msg.arg1 == 1)
                {
                    Intent intent = new Intent(context, MainPackageSceneActivity.class);
                    intent.putExtras(msg.getData());
                    
                    context.startActivity(intent);
                }
                else if (msg.arg1 == 2)
                {
                    // The unchecked cast relies on preview having stored a MainPackageScenePart
                    // list in obj.
                    if (partAdapter != null)
                        partAdapter.replace((List<MainPackageScenePart>)msg.obj);
                }
            }
            else
                Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
        }
    }
}
