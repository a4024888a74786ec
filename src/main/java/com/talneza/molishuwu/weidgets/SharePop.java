package com.talneza.molishuwu.weidgets;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.talneza.yixiaobu.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * 分享窗口: a bottom pop-up with the share platforms (QQ, QZone, WeChat, WeChat Moments, Weibo).
 * A tap closes it and posts the content through the caller's UMSocialService, whose platform
 * handlers the caller has added. The OnShareListener gets the SDK's result code (200 = shared).
 */
public class SharePop extends PopupWindow implements View.OnClickListener {
	private Activity activity;
	private UMSocialService mController;
	private String title, content, contentWxCircle, targetUrl;
	private UMImage image;
	private OnShareListener onShareListener;

	public interface OnShareListener {
		void onComplete(int eCode);
	}

	public SharePop(Activity activity, UMSocialService mController) {
		super(activity);
		this.activity = activity;
		this.mController = mController;

		View view = LayoutInflater.from(activity).inflate(R.layout.share_pop, new LinearLayout(activity), false);
		view.findViewById(R.id.qq).setOnClickListener(this);
		view.findViewById(R.id.qzone).setOnClickListener(this);
		view.findViewById(R.id.wechat).setOnClickListener(this);
		view.findViewById(R.id.wechatCircle).setOnClickListener(this);
		view.findViewById(R.id.weibo).setOnClickListener(this);
		view.findViewById(R.id.cancelBtn).setOnClickListener(this);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside close the pop-up.
		setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.white)));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	/**
	 * @param title           标题 (QQ, QZone, WeChat)
	 * @param content         内容
	 * @param contentWxCircle 朋友圈内容: Moments show a single line, so this replaces title and content
	 * @param image           分享图片
	 * @param targetUrl       点击分享后打开的地址
	 */
	public void setShareContent(String title, String content, String contentWxCircle, UMImage image, String targetUrl) {
		this.title = title;
		this.content = content;
		this.contentWxCircle = contentWxCircle;
		this.image = image;
		this.targetUrl = targetUrl;
	}

	public void setOnShareListener(OnShareListener onShareListener) {
		this.onShareListener = onShareListener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		switch (v.getId()) {
		case R.id.qq:
			share(SHARE_MEDIA.QQ);
			break;
		case R.id.qzone:
			share(SHARE_MEDIA.QZONE);
			break;
		case R.id.wechat:
			share(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.wechatCircle:
			share(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.weibo:
			share(SHARE_MEDIA.SINA);
			break;
		}
	}

	private void share(SHARE_MEDIA platform) {
		String text;
		if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
			text = contentWxCircle;
		} else if (platform == SHARE_MEDIA.SINA) {
			// Weibo has no link field, so the link goes into the text.
			text = content + " " + targetUrl;
		} else {
			text = title + "\n" + content + "\n" + targetUrl;
		}
		mController.setShareContent(text);
		mController.setShareMedia(image);
		mController.postShare(activity, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				if (onShareListener != null) {
					onShareListener.onComplete(eCode);
				}
			}
		});
	}
}
