/*
 * Shows word-match levels two per list row; tapping a level's button fetches that level's words on
 * a background thread, stores any that are missing from the local word table, and opens
 * MatchWordPractice2Activity with the level as JSON. getView puts level index row*2 in slot 1 and
 * row*2+1 in slot 2, and tags each button with its index for the shared click listener. The worker
 * writes levelStr, then posts message 0 on success or 9999 on failure to MyHandler. The handler
 * runs on the adapter's constructing looper: it starts the activity or shows a toast, then closes
 * the loading dialog the listener opened.
 */
package com.talneza.molishuwu.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.activity.MatchWordPractice2Activity;
import com.talneza.molishuwu.model.MatchWordLevel;
import com.talneza.molishuwu.model.MatchWordPracticeWord;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DataBaseHelper;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.util.ResourceUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 关卡适配器
 */
public class MatchWordLevelAdapter2 extends BaseAdapter {

    /**
     * The constructor also casts this to Activity to read the window size, so a non-Activity
     * context fails there with ClassCastException.
     */
    private Context context = null;
    private ViewHolder viewHolder = null;

    private LayoutInflater inflater = null;
    /**
     * The constructor keeps the caller's list reference rather than a copy, so add and clear also
     * change the caller's list.
     */
    private List<MatchWordLevel> dataList = new ArrayList<>();

    private ResourceUtil resourceUtil = new ResourceUtil();

    private DataBaseHelper helper;
    private DisplayUtil displayUtil = new DisplayUtil();

    private MethodUtil methodUtil = new MethodUtil();

    private LoadingDialog dialog;

    private int netWidth;
    private int btnWidth;

    public MatchWordLevelAdapter2(Context context, List<MatchWordLevel> dataList, LoadingDialog dialog) {
        this.context = context;
        this.dataList = dataList;
        this.dialog = dialog;

        this.inflater = LayoutInflater.from(context);
        // The handler uses the constructing thread's looper, so worker messages are handled there;
        // the adapter must be built on the UI thread for handleMessage to show toasts and start
        // activities.
        this.handler = new MyHandler(Looper.myLooper());
        this.helper = new DataBaseHelper(context, null);

        // Each image is 36% of display[0], capped at 461, and each button is 65% of that. A
        // 1080-wide display gives 388 and 252; 1440 gives 518, capped to 461, with a 299 button.
        int[] display = displayUtil.GetDisplayWindow((Activity) context);
        netWidth = (int) (display[0] * 0.36);
        if (netWidth > 461) {
            netWidth = 461;
        }
        btnWidth = (int) (netWidth * 0.65);
    }

    //position每个view的位置
    //convertView表示可重复利用的view对象（引用）
    //parent代表当前view加入到那一个viewgroup中
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // A throwaway ListView serves as the parent only to resolve the root's layout params,
            // without attaching. Widths are set only on first inflation, because recycled rows
            // keep them.
            convertView = inflater.inflate(R.layout.activity_matchword_level_adapter, new ListView(context), false);

            viewHolder.practiceLayout1 = (LinearLayout) convertView.findViewById(R.id.practiceLayout1);
            viewHolder.practiceLayout2 = (LinearLayout) convertView.findViewById(R.id.practiceLayout2);
            viewHolder.netImg1 = convertView.findViewById(R.id.netImg1);
            viewHolder.netImg2 = convertView.findViewById(R.id.netImg2);
            viewHolder.practiceImg1 = convertView.findViewById(R.id.practiceImg1);
            viewHolder.practiceImg2 = convertView.findViewById(R.id.practiceImg2);

            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) viewHolder.netImg1.getLayoutParams();
            params1.width = netWidth;
            viewHolder.netImg1.setLayoutParams(params1);
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewHolder.practiceImg1.getLayoutParams();
            params2.width = btnWidth;
            viewHolder.practiceImg1.setLayoutParams(params2);

            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) viewHolder.netImg2.getLayoutParams();
            params3.width = netWidth;
            viewHolder.netImg2.setLayoutParams(params3);
            LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) viewHolder.practiceImg2.getLayoutParams();
            params4.width = btnWidth;
            viewHolder.practiceImg2.setLayoutParams(params4);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Row 0 shows levels 0 and 1, and row 2 shows levels 4 and 5. Each index is stored as its
        // button's tag so the click listener can look the level up.
        final int p1 = position * 2;
        if (p1 < dataList.size()) {
            viewHolder.practiceImg1.setTag(p1);
            viewHolder.practiceImg1.setOnClickListener(clickListener);
            // Drawables are found by name from the 1-based level number, so index 4 loads
            // activity_matchword_level_net_5 and activity_matchword_level_net_btn5.
            viewHolder.netImg1.setImageResource(resourceUtil.getResourceID(context, "activity_matchword_level_net_" + (p1 + 1), 3));
            viewHolder.practiceImg1.setImageResource(resourceUtil.getResourceID(context, "activity_matchword_level_net_btn" + (p1 + 1), 3));
        } else {
            viewHolder.practiceLayout1.setVisibility(View.INVISIBLE);
        }
        final int p2 = position * 2 + 1;
        if (p2 < dataList.size()) {
            // A reused row may come from the last row of an odd-sized list, which hid this slot.
            viewHolder.practiceLayout2.setVisibility(View.VISIBLE);
            viewHolder.practiceImg2.setTag(p2);
            viewHolder.practiceImg2.setOnClickListener(clickListener);
            viewHolder.netImg2.setImageResource(resourceUtil.getResourceID(context, "activity_matchword_level_net_" + (p2 + 1), 3));
            viewHolder.practiceImg2.setImageResource(resourceUtil.getResourceID(context, "activity_matchword_level_net_btn" + (p2 + 1), 3));
        } else {
            // This hides the second slot on the last row of an odd-sized list; with 5 levels, row
            // 2 shows index 4 alone.
            viewHolder.practiceLayout2.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // The row count is the level count halved, rounded up: 4 levels give 2 rows, 5 give 3, and
        // an empty list gives 0.
        if (dataList.size() % 2 == 0) {
            return dataList.size() / 2;
        } else {
            return dataList.size() / 2 + 1;
        }
    }

    @Override
    public MatchWordLevel getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows never take clicks or selection; only the level buttons react to taps, through their
        // own listener.
        return false;
    }

    /**
     * 在原有的基础上添加内容
     **/
    public void add(List<MatchWordLevel> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * 替换集合内容
     **/
    public void replace(List<MatchWordLevel> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    /**
     * 清空已加载的内容
     **/
    public void clear() {
        // This empties the shared list, which is also the caller's list while the reference is
        // shared, so getCount drops to 0.
        dataList.clear();
        notifyDataSetChanged();
    }

    /**
     * 获取集合数据
     **/
    public List<MatchWordLevel> getDataList() {
        return dataList;
    }

    /**
     * 点击事件监听
     **/
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A tap does nothing unless isHavePermission returns true; the request code comes from
            // the appPermissionSdCard integer resource.
            if (methodUtil.isHavePermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getResources().getInteger(R.integer.appPermissionSdCard))) {
                final int position = (int) v.getTag();

                dialog.show();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The level is serialized before the request so MyHandler can pass it
                            // on. Because the field is shared, it holds whichever tapped level's
                            // worker wrote it last.
                            levelStr = JSON.toJSONString(dataList.get(position));

                            Map<String, Object> map = new HashMap<>();
                            map.put("levelID", dataList.get(position).getId());
                            //发送请求
                            MainService mainService = new MainService();
                            String result = mainService.post(context, "/data/matchWord/getWordListByLevelID", map);

                            // The response must be JSON whose msg field holds the word list as a
                            // string. A missing field, bad JSON or a network error throws and ends
                            // in message 9999.
                            String msg = new JSONObject(result).getString("msg");
                            List<MatchWordPracticeWord> wordPracticeList = new JsonToModelList().analyze(msg, MatchWordPracticeWord.class);
                            // Shuffling only changes the order in which new words are inserted;
                            // the shuffled list is not handed to the practice activity.
                            Collections.shuffle(wordPracticeList);//乱序

                            SQLiteDatabase db = helper.getReadableDatabase();
                            for (MatchWordPracticeWord practiceWord : wordPracticeList) {
                                Cursor cursor = db.rawQuery("select * from " + helper.getWordTable() + " where id=?", new String[]{practiceWord.getId()});
                                // A fresh cursor is after its last row only when the query matched
                                // nothing. So each id is inserted once, and existing rows stay
                                // unchanged even if their fields differ.
                                if (cursor.isAfterLast()) {
                                    ContentValues values = new ContentValues();
                                    values.put("id", practiceWord.getId());
                                    values.put("levelID", practiceWord.getLevelID());
                                    values.put("word", practiceWord.getWord());
                                    values.put("audioPath", practiceWord.getAudioPath());

                                    db.insert(helper.getWordTable(), null, values);
                                }
                                cursor.close();
                            }

                            // Message 0 is sent only after every word has been checked and stored.
                            // Any earlier exception sends 9999 instead.
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(9999);
                        }
                    }
                }).start();
            }
        }
    };

    // Handler
    private MyHandler handler;
    private String levelStr;

    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any code other than 0 counts as failure, so 9999 shows the failure toast.
            if (msg.what == 0) {
                Intent intent = new Intent(context, MatchWordPractice2Activity.class);
                intent.putExtra("levelStr", levelStr);
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
            }

            // This runs on both outcomes and closes the dialog opened in the click listener.
            dialog.dismiss();
        }
    }

    /**
     * 封装List中的ITEM组件，避免ListView在滚动时频繁调用findviewById.通过此类减少findview操作
     */
    public final class ViewHolder {
        public LinearLayout practiceLayout1;
        public LinearLayout practiceLayout2;
        public ImageView netImg1;
        public ImageView netImg2;
        public ImageView practiceImg1;
        public ImageView practiceImg2;
    }
}
