package com.talneza.yixiaobu.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 接收微信回调的 Activity，处理逻辑由 WXCallbackActivity 提供
 */
public class WXEntryActivity extends WXCallbackActivity {
}
