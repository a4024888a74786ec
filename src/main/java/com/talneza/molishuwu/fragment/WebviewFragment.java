package com.talneza.molishuwu.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.activity.WelcomeActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.weidgets.DownLoadingDialogWithCancel;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebviewFragment extends BaseFragment {
	/**
	 * Optional listener; every call site checks it for null, so leaving it unset only drops the
	 * notifications.
	 */
	private OnLoadInterface loadInterface;
	private WebView webView;
	private Context context;
	private LayoutInflater inflater;
	private Bundle bundle;
	private LoadingDialog dialog;
	private View view;
	private String urlStr;
	private BookHandler bookHandler;
	private MethodUtil methodUtil = new MethodUtil();
	private DownLoadingDialogWithCancel downLoadingDialog;
	private DownloadUtil util = new DownloadUtil();
	private MyHandler handler;
	
	public static WebviewFragment newInstance(String url,Bundle b) {
		WebviewFragment f = new WebviewFragment();
		if(b == null)b = new Bundle();
		b.putString("url", url);
		f.setArguments(b);
		return f;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		inflater = LayoutInflater.from(context);
		dialog = new LoadingDialog(context, true, null);
		downLoadingDialog = new DownLoadingDialogWithCancel(context, false, null);
        // Both handlers take the looper of the thread running onCreate, normally the main thread,
        // so their handleMessage code can touch dialogs and start activities.
        handler = new MyHandler(Looper.myLooper());
        bookHandler = new BookHandler(Looper.myLooper());
		
		bundle = getArguments();
		// The view is built once here and onCreateView returns it; the throwaway RelativeLayout
		// only supplies layout params, since attachToRoot is false.
		view = inflater.inflate(R.layout.fragment_webview,
				new RelativeLayout(context), false);
		webView = (WebView) view.findViewById(R.id.webView);
		urlStr = bundle.getString("url");

		// urlStr must be set before this call, because myLoadUrl posts to it.
		myLoadUrl();

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClientImpl());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 添加长按监听事件（屏蔽长按事件）
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Stored first so that a later myLoadUrl, such as the http branch below, posts to
				// the link just followed.
				urlStr = url;
				try {
					final String[] urlArr = url.split("://");
					String protocol = urlArr[0];
					if(protocol.equals("book")){
						// Without the storage permission nothing is started and no dialog appears.
						if(methodUtil.isHavePermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getResources().getInteger(R.integer.appPermissionSdCard))){
							dialog.show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										//更新MyUserInfo
										new UserService().getMyself(context);
										
										// The server reply is parsed as JSON whose "msg" field
										// holds the book; any failure in the fetch, parse or id
										// lookup lands in the catch below.
										Map<String, Object> requestMap = new HashMap<String, Object>();
										requestMap.put("moliID", urlArr[1]);
										MainService mainService = new MainService();
										String result = mainService.post(context, "/data/moli/getMoLiBookByMoliID", requestMap);
										JSONObject obj = new JSONObject(result);
										
										Book nBook = new JsonToModel().analyze(obj.getString("msg"), Book.class);
										//检查书籍自身信息
										Message m = new Message();
										m.what = 0;
										m.obj = nBook;
										bookHandler.sendMessage(m);
									} catch (Exception e) {
										e.printStackTrace();
										// 9999 is just a non-zero code, and BookHandler shows the
										// server error for any non-zero code.
										bookHandler.sendEmptyMessage(9999);
									}
								}
						    }).start();
						}
					}else if(protocol.equals("activity")){
						if(urlArr[1].equals("welcome")){
							Toast.makeText(context, R.string.webviewSignHint, Toast.LENGTH_LONG).show();
							// 清除登录信息
							SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor et = sp.edit();
							et.putString("password",null);
							et.putInt("loginType", -1);
							et.commit();
							ApplicationAttrs.getInstance().resetApp();
							startActivity(new Intent(context,WelcomeActivity.class));
						}
					}else if(protocol.equals("http") || protocol.equals("https") || protocol.equals("ftp")){
						dialog.show();
						// The user id and the extras are posted only to the app's own site; other
						// addresses open without them.
						String authority = Uri.parse(url).getAuthority();
						if(authority != null && authority.equalsIgnoreCase(Uri.parse(context.getString(R.string.website)).getAuthority())){
							myLoadUrl();	
						}else{
							webView.loadUrl(url);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Returning true for every link means the WebView never navigates on its own; only
				// the branches above load anything, and unknown protocols are ignored.
				return true;// 表示当前的webview可以处理打开新网页的请求
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Closes the loading dialog opened by myLoadUrl, goBack or a followed link.
				dialog.dismiss();
				if (loadInterface != null) {
					loadInterface.loadFinished();
				}
				// Asks the page to run its own isShareNew and isCanBackAndroid functions; page
				// script can answer through the "app" bridge below.
				webView.loadUrl("javascript:isShareNew();");
				webView.loadUrl("javascript:isCanBackAndroid();");
			}

		});
		
		webView.addJavascriptInterface(new Object() {
			/**
			 * 设置分享内容
			 * */
			@JavascriptInterface
			public void isShare(String shareContent) {
				// Methods marked @JavascriptInterface are called on a WebView thread rather than
				// the main thread, so listener code here must not assume the UI thread.
				if (loadInterface != null) {
					loadInterface.setIsShare(shareContent);
				}
			}
			
			/**
			 * 设置是否可返回
			 * */
			@JavascriptInterface
			public void isCanBack(int isCanBack) {
				if (loadInterface != null) {
					loadInterface.setIsCanBack(isCanBack);
				}
			}
		}, "app");
		
	}


	/**
	 * Replaces the system alert with the app's warning layout.
	 */
	private class WebChromeClientImpl extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			final AlertDialog alertDialog = new AlertDialog.Builder(context)
					.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.alert_dialog_warn);
			TextView titleText = (TextView) window.findViewById(R.id.titleText);
			TextView warnText = (TextView) window.findViewById(R.id.warnText);
			titleText.setText(R.string.alertTitle);
			warnText.setText(message);
			Button okBtn = (Button) window.findViewById(R.id.okBtn);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			// Confirming at once lets the page script continue without waiting for the user to
			// press OK.
			result.confirm();
			return true;
		}
	}

	/**
	 * With no signed-in user, all activities are closed and IndexActivity is opened instead of
	 * loading anything.
	 */
	public void myLoadUrl() {
		UserInfo userInfo = ApplicationAttrs.getInstance().getUserInfo();
		if (userInfo == null) {
			ApplicationAttrs.getInstance().closeAllActivity();
			context.startActivity(new Intent(context, IndexActivity.class));
		} else {
			String postData = "isApp=1&userID=" + userInfo.getId();
			
			try {
				// Every argument except isFirstShowDialog is sent, including "url" itself; an
				// exception on any key ends the loop, and the keys added so far are still posted.
				Set<String> keySet = bundle.keySet();
				Iterator<String> iter = keySet.iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					if(!key.equals("isFirstShowDialog"))postData += "&" + key + "=" + URLEncoder.encode(bundle.getString(key), "utf-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			webView.postUrl(urlStr, postData.getBytes());
			// The WebView's tag is a one-time marker, so the loading dialog shows only on the
			// first load of this view, and only when isFirstShowDialog is absent or true.
			if (webView.getTag() == null && bundle.getBoolean("isFirstShowDialog", true)) {
				webView.setTag(true);
				dialog.show();
			}
		}
	}
	
	/**
	 * The dialog shown here closes when onPageFinished runs for the previous page.
	 */
	public void goBack() {
		if (webView != null) {
			dialog.show();
			webView.goBack();
		}
	}

	public WebView getWebView() {
		return webView;
	}

	public void setLoadInterface(OnLoadInterface loadInterface) {
		this.loadInterface = loadInterface;
	}

	/**
	 * Implemented by the host to receive page events; the comments above each method give their
	 * meaning.
	 */
	public interface OnLoadInterface {
		/**
		 * 加载完成
		 * */
		public void loadFinished();

		/**
		 * 是否可分享
		 * */
		public void setIsShare(String shareContent);
		
		/**
		 * 是否可返回
		 * */
		public void setIsCanBack(int isCanBack);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return view;
	}

	/**
	 * Like onMyPause, this only calls the page's own JavaScript hook of the same name.
	 */
	public void onMyResume() {
		if(webView != null){
			webView.loadUrl("javascript:onMyResume();");
		}
		
	}

	public void onMyPause() {
		if(webView != null){
			webView.loadUrl("javascript:onMyPause();");
		}
		
	}

	/**
	 * stopLoading comes before destroy.
	 */
	public void onMyDestroy() {
		if(webView != null){
			webView.stopLoading();
			webView.destroy();
		}
		
	}
	
    /**
     * 如果是0就直接跳转
     * 如果是2就点击取消了
     * 其他就是出错了
     * */
    private class MyHandler extends Handler{
        public MyHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what is 0 for a ready pack, 2 for a cancelled download, and any other value is
            // reported as a pack error; download results are forwarded unchanged as what.
            if(msg.what == 0){
            	Intent intent = new Intent(context, BookActivity.class);
        		// The book travels to BookActivity as a fastjson string.
        		intent.putExtra("book", JSON.toJSONString(msg.obj));
        		intent.putExtra("fromWhere", 0);
        		context.startActivity(intent);
            }else if(msg.what == 2){
            	Toast.makeText(context, R.string.downloadingCanceled, Toast.LENGTH_LONG).show();
            }else{
            	Toast.makeText(context, R.string.bookPack, Toast.LENGTH_LONG).show();
            }
            // The download dialog is dismissed in every branch, including the direct open where it
            // was never shown.
            downLoadingDialog.dismiss();
        }
    }

    /**
     * 如果是0就是获取到书籍，检查书籍包：
     * 0直接跳转，2开始下载，3询问是否更新
     * 其他就是出错了
     * */
    private class BookHandler extends Handler{
      public BookHandler(Looper looper)
      {
          super(looper);
      }

      @Override
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          // A non-zero what means the fetch thread failed.
          if(msg.what == 0){
        	  final Book book = (Book)msg.obj;
        	  // 0 opens the book at once, 2 downloads it, and 3 asks about updating; any other
        	  // state gets no branch, so only the loading dialog below is closed.
        	  int bookState = util.checkBookPack(context, book);
        	  if(bookState == 0){
        		  Message m = new Message();
        		  m.what = 0;
				  m.obj = book;
				  handler.sendMessage(m);
        	  }else if(bookState == 2){
        		  downLoadingDialog.show();
        		  new Thread(new Runnable() {
						public void run() {
							// Runs off the main thread and passes the dialog's progress bar to the
							// download; its result code becomes MyHandler's what.
							int result = util.downAndUnZipPackBookWithCacheAndCancel(context, book, downLoadingDialog.getProgressBar());
  				    		Message m = new Message();
  				    		m.what = result;
  				    		m.obj = book;
  				    		handler.sendMessage(m);
						}
				    }).start();
        	  }else if(bookState == 3){
        		  // The update prompt offers a download with the same flow as state 2, or opening
        		  // the copy already stored.
        		  final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    			  alertDialog.setCanceledOnTouchOutside(true);
    			  alertDialog.show();
    			  Window window = alertDialog.getWindow();
    			  window.setContentView(R.layout.alert_dialog);
    			  TextView titleText = (TextView)window.findViewById(R.id.titleText);
    			  titleText.setText(R.string.bookUpdateTitle);
    			  Button okBtn = (Button)window.findViewById(R.id.okBtn);
    			  okBtn.setText(R.string.bookUpdateYes);
    			  okBtn.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						alertDialog.dismiss();
    						//立即更新
    						downLoadingDialog.show();
    					    new Thread(new Runnable() {
    							public void run() {
    								int result = util.downAndUnZipPackBookWithCacheAndCancel(context, book, downLoadingDialog.getProgressBar());
    					    		Message m = new Message();
    					    		m.what = result;
    					    		m.obj = book;
    					    		handler.sendMessage(m);
    							}
    					    }).start();
    					}
    				});
    				Button noBtn = (Button)window.findViewById(R.id.noBtn);
    				noBtn.setText(R.string.bookUpdateNo);
    				noBtn.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						alertDialog.dismiss();
    						// Declining the update sends 0, so MyHandler opens the book from the
    						// existing pack.
    						Message m = new Message();
    	    				m.what = 0;
    	    				m.obj = book;
    	    				handler.sendMessage(m);
    					}
    				});
        	  }
          }else{
        	  Toast.makeText(context, R.string.toastServer, Toast.LENGTH_LONG).show();
          }
          // Runs after every branch, so the loading dialog shown when the book link was followed
          // always closes.
          dialog.dismiss();
      }
  }
}
