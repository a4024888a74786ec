/*
 * A word-practice screen that quizzes the user on the key-word list passed in the intent. Each
 * round takes the next word from a shuffled list, shows its translation and plays its audio from
 * the given directory. Type 1 shows up to four square tiles, each holding the first character of a
 * word, one of them the answer, and the user selects one. Type 2 hides the tiles and compares the
 * typed text with the word, ignoring case. The submit button's Boolean tag switches it between
 * checking an answer and going to the next question, and only a correct answer turns it to "next".
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.model.BookContentImportant;
import com.talneza.molishuwu.model.BookContentPractise;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.JudgeSoundPool;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.yixiaobu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BookPracticeActivity extends BaseActivity implements View.OnClickListener {

    //region ============================Var============================
    private Context context;
    private JudgeSoundPool pool;
    private BookUtil bookUtil;
    // 练习小的参数
    private int width;
    private ImageView playImg;
    private LinearLayout chineseLayout;
    private EditText englishAnswerEdit;
    private TextView wordText,submitText;
    private RelativeLayout characterLayout1,characterLayout2,characterLayout3,characterLayout4;
    private TextView answerText1,answerText2,answerText3,answerText4;
    // 音频
    private MusicPlayer player = new MusicPlayer();
    private String audio;
    /**
     * 点击结果
     */
    private ImageView resultImg;
    private Typeface face;
    private View lastView;
    private DisplayUtil displayUtil = new DisplayUtil();
    /**
     * Set after the first question, so the tile font is sized only once.
     */
    private boolean isSet;
    // 目录地址
    private String dirStr;
    // 练习对象
    private BookContentPractise mapPractise = new BookContentPractise();
    // 重点词汇
    private List<BookContentImportant> listImportant = new ArrayList<>();
    // 用于随机抽取的重点词汇
    private List<BookContentImportant> listImportantForRandom = new ArrayList<>();
    // 目前用来进行比较的答案
    private BookContentImportant anserImportant = new BookContentImportant();
    /**
     * Counts the questions asked; taken modulo the list size, it cycles through the shuffled list
     * and starts again after the last word.
     */
    private int index;
    //endregion

    //region ============================Activity事件============================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 用到一个特殊的标题，一个有两个按钮的
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_book_practice);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        ((TextView) findViewById(R.id.titleText)).setText(R.string.bookPractice);
        findViewById(R.id.returnBtn).setOnClickListener(this);
        // 初始化参数
        context = BookPracticeActivity.this;
        bookUtil = new BookUtil(context);
        pool = new JudgeSoundPool(context);
        dirStr = getIntent().getStringExtra("dirStr");
        // Tile side: display width minus dp2px of 52, halved for two columns; for example a width
        // of 1080 with dp2px returning 156 gives (1080 - 156) / 2 = 462.
        width = (displayUtil.GetDisplayWindow(BookPracticeActivity.this)[0] - displayUtil.dp2px(context,52)) / 2;
        // Map
        mapPractise = new JsonToModel().analyze(getIntent().getStringExtra("mapPractise"), BookContentPractise.class);
        // 词汇
        listImportant = new JsonToModelList().analyze(getIntent().getStringExtra("listImportant"), BookContentImportant.class);
        // A second list parsed from the same JSON, so shuffling it for distractors leaves the
        // question order in listImportant unchanged.
        listImportantForRandom = new JsonToModelList().analyze(getIntent().getStringExtra("listImportant"), BookContentImportant.class);
        // 播放完
        player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When playback ends, pausing restores the play icon.
                pausePlay();
            }
        });
        // 找控件
        chineseLayout = (LinearLayout) findViewById(R.id.chineseLayout);
        playImg = (ImageView) findViewById(R.id.playImg);
        resultImg = (ImageView) findViewById(R.id.resultImg);
        englishAnswerEdit = (EditText) findViewById(R.id.englishAnswerEdit);
        wordText = (TextView) findViewById(R.id.wordText);
        submitText = (TextView) findViewById(R.id.submitText);
        characterLayout1 = (RelativeLayout) findViewById(R.id.characterLayout1);
        characterLayout2 = (RelativeLayout) findViewById(R.id.characterLayout2);
        characterLayout3 = (RelativeLayout) findViewById(R.id.characterLayout3);
        characterLayout4 = (RelativeLayout) findViewById(R.id.characterLayout4);
        // Each tile layout reuses the wordText id, so the lookup is scoped to the tile to get that
        // tile's own text view.
        answerText1 = (TextView) characterLayout1.findViewById(R.id.wordText);
        answerText2 = (TextView) characterLayout2.findViewById(R.id.wordText);
        answerText3 = (TextView) characterLayout3.findViewById(R.id.wordText);
        answerText4 = (TextView) characterLayout4.findViewById(R.id.wordText);
        // 计算高度
        LinearLayout.LayoutParams paramsForQuestion = new LinearLayout.LayoutParams(width,width);
        characterLayout1.setLayoutParams(paramsForQuestion);
        characterLayout2.setLayoutParams(paramsForQuestion);
        characterLayout3.setLayoutParams(paramsForQuestion);
        characterLayout4.setLayoutParams(paramsForQuestion);
        // 中国风
        face = Typeface.createFromAsset(getAssets(), "SIMKAI.TTF");
        answerText1.setTypeface(face);
        answerText2.setTypeface(face);
        answerText3.setTypeface(face);
        answerText4.setTypeface(face);
        // tag
        submitText.setTag(false);
        // 添加事件
        playImg.setOnClickListener(this);
        submitText.setOnClickListener(this);
        // 抽题
        Collections.shuffle(listImportant);
        // 问题
        setQuestion();
    }

    /**
     * 设置问题
     */
    private void setQuestion() {
        // 抽题
        anserImportant = listImportant.get(index % listImportant.size());
        // 累加一下
        index++;
        // The translation is the prompt; the user has to produce the word itself.
        wordText.setText(anserImportant.getTranslation());
        // Only the resource name is kept; startPlay adds dirStr in front of it.
        audio = bookUtil.getResourceName(anserImportant.getAudio());
        // 切换不同的视图
        switch (mapPractise.getType()) {
            case 1:
                // 还原成生词的状态
                englishAnswerEdit.setVisibility(View.GONE);
                // Clears the highlight left by the previous question's selection, so no tile
                // starts out selected.
                if (lastView != null) {
                    ((View) lastView.getParent()).setBackgroundResource(R.drawable.chinese_character_bg);
                    ((TextView) lastView).setTextColor(ContextCompat.getColor(context, R.color.mainColor));
                }
                lastView = null;

                // The answer goes in first, and distractors are added after it.
                List<BookContentImportant> listImportantTemp = new ArrayList<>();
                // 先把一个元素放进入
                listImportantTemp.add(anserImportant);
                // 抽其他的三个。如果有和anserImportant相等的等于没抽。注意题本身可能不够抽
                int count = 0;
                // Walks the shuffled copy and skips the entry with the answer's id, stopping at
                // four tiles or at the end of the list; with only three words, for example, just
                // three tiles are filled.
                Collections.shuffle(listImportantForRandom);
                while (listImportantTemp.size() < 4) {
                    if (!listImportantForRandom.get(count).getId().equals(anserImportant.getId())) {
                        listImportantTemp.add(listImportantForRandom.get(count));
                    }
                    count++;
                    if (count >= listImportantForRandom.size()) {
                        break;
                    }
                }
                // 洗牌洗牌
                Collections.shuffle(listImportantTemp);
                // 按照顺序来吧
                for (int i = 0; i < listImportantTemp.size(); i++) {
                    switch (i) {
                        case 0:
                            // Tiles show only the first character of each word, and the type 1
                            // check also compares first characters.
                            answerText1.setText(listImportantTemp.get(i).getWord().substring(0, 1));
                            answerText1.setOnClickListener(clickListener);
                            break;
                        case 1:
                            answerText2.setText(listImportantTemp.get(i).getWord().substring(0, 1));
                            answerText2.setOnClickListener(clickListener);
                            break;
                        case 2:
                            answerText3.setText(listImportantTemp.get(i).getWord().substring(0, 1));
                            answerText3.setOnClickListener(clickListener);
                            break;
                        case 3:
                            answerText4.setText(listImportantTemp.get(i).getWord().substring(0, 1));
                            answerText4.setOnClickListener(clickListener);
                            break;
                    }
                }
                break;
            // Type 2 needs only the prompt and the text box; the tiles are hidden and the previous
            // input is cleared.
            case 2:
                // 其实只要显示这么点就行了
                chineseLayout.setVisibility(View.GONE);
                englishAnswerEdit.setText("");
                break;
        }
        // 只需要设定一次，把生词宽度改了就行了
        if (!isSet) {
            isSet = true;
            // 设置字体
            int size = 270;
            int[] ints = displayUtil.GetDisplayView(answerText1);
            while (ints[0] > width) {
                size--;
                answerText1.setTextSize(size);
                ints = displayUtil.GetDisplayView(answerText1);
            }
            // 四个都设置一下
            answerText2.setTextSize(size);
            answerText3.setTextSize(size);
            answerText4.setTextSize(size);
        }
        // Each new question plays its audio at once.
        startPlay();
    }

    /**
     * 选择答案
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 把上一个换回去
            if (lastView != null) {
                ((View) lastView.getParent()).setBackgroundResource(R.drawable.chinese_character_bg);
                ((TextView) lastView).setTextColor(ContextCompat.getColor(context, R.color.mainColor));
            }
            // Remembered both to restore this tile's colors on the next pick and for the type 1
            // answer check.
            lastView = v;
            ((View) v.getParent()).setBackgroundResource(R.drawable.chinese_character_bg_hint);
            ((TextView) v).setTextColor(ContextCompat.getColor(context, R.color.white));
            // 设为不可见
            resultImg.setVisibility(View.GONE);
        }
    };

    @Override
    public void onClick(View v) {
        // The activity handles the back, play and submit buttons; tile picks go to clickListener.
        switch (v.getId()) {
            case R.id.returnBtn:
                finish();
                break;
            case R.id.playImg:
                if (player.isPlaying()) {
                    pausePlay();
                } else {
                    startPlay();
                }
                break;
            // The tag selects the action: false checks the answer, true moves to the next
            // question.
            case R.id.submitText:
                // 检查tag。为true就是下一题
                if (!(boolean)submitText.getTag()) {
                    // 判断
                    switch (mapPractise.getType()) {
                        // Correct only when a tile is selected and its text equals the first
                        // character of the answer word.
                        case 1:
                            // lastView为null或者不等于说明错了
                            if (lastView != null && anserImportant.getWord().substring(0, 1).equals(((TextView) lastView).getText().toString())) {
                                resultYes();
                            } else {
                                resultNo();
                            }
                            break;
                        case 2:
                            // Case-insensitive under the default locale, with no trimming: "Apple"
                            // matches "apple", but "apple " does not.
                            if (anserImportant.getWord().toLowerCase(Locale.getDefault()).equals(
                                    englishAnswerEdit.getText().toString().toLowerCase(Locale.getDefault()))) {
                                resultYes();
                            } else {
                                resultNo();
                            }
                            break;
                    }
                } else { // 下一题
                    // 改变标志位
                    submitText.setTag(false);
                    // 改变显示状态
                    resultImg.setVisibility(View.GONE);
                    // 改变文字内容
                    submitText.setText(R.string.submit);
                    // 改变题库 | 更替题目
                    setQuestion();
                }
                // After a wrong answer the tag stays false, so the user can try again; only a
                // correct answer leads here.
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pausing on stop keeps the audio from playing on after the screen is left.
        pausePlay();
    }

    @Override
    protected void onDestroy() {
        // The player is stopped when the activity is destroyed.
        super.onDestroy();
        // 释放
        player.stopPlay();
    }
    //endregion

    //region ============================播放============================
    /**
     * 播放
     */
    private void startPlay() {
        // 读取资源
        player.playAudio(dirStr + audio);
        // The path is a plain concatenation, so dirStr has to carry any separator needed before
        // the file name.
        playImg.setImageResource(R.drawable.btn_pause);
    }
    /**
     * 暂停
     */
    private void pausePlay() {
        player.pausePlay();
        playImg.setImageResource(R.drawable.btn_play);
    }
    //endregion

    //region ============================结果============================
    /**
     * 回答正确
     */
    private void resultYes() {
        pool.PlayYes();
        resultImg.setImageResource(R.drawable.icon_right);
        // Setting the tag to true makes the next submit press load a new question.
        submitText.setTag(true);
        resultImg.setVisibility(View.VISIBLE);
        submitText.setText(R.string.bookPracticeNext);
    }

    /**
     * 回答错误
     */
    private void resultNo() {
        // The tag is left false, so the user can pick or type again and resubmit.
        pool.PlayNo();
        resultImg.setImageResource(R.drawable.icon_wrong);
        resultImg.setVisibility(View.VISIBLE);
    }
    //endregion

}
