/*
 * Runs the startup screen from one worker thread started in onCreate. The thread fetches the image
 * pack list, downloads packs missing from the app directory on external storage, and fetches a
 * switch object. It then tries to log in again with the type saved in the "UserInfo" preferences.
 * A successful login opens MainActivity, and any other outcome opens WelcomeActivity. Each of the
 * three stages has its own try block, so a failure in one does not stop the next. Progress reaches
 * the screen through MyHandler on the main looper using message codes 1, 2 and 3.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.talneza.molishuwu.model.YxbImage;
import com.talneza.molishuwu.model.YxbSwitch;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DecompressZip;
import com.talneza.molishuwu.util.FileUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MacUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IndexActivity extends BaseActivityNothing  
{
	private Context context;
	private FileUtil fileUtil = new FileUtil();
	private DecimalFormat percentFormat = new DecimalFormat("#");
	private TextView textView;
	private LoadingDialog dialog;
	private MyHandler handler;
	private ApplicationAttrs attrs;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_index);
		context = this;
		attrs = ApplicationAttrs.getInstance();
		StatService.startStatService(this, getString(R.string.appTencentMtaAppKey), "1.6.2");
		handler = new MyHandler(Looper.myLooper());
		dialog = new LoadingDialog(context, false, null);
		// The dialog covers the whole startup. MyHandler swaps it for the progress text only while
		// packs are downloading.
		dialog.show();
		textView = (TextView)findViewById(R.id.textView);
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String response = new MainLoginService().post(context, "/data/yxb/getYxbImageList", null);
					JSONObject json = new JSONObject(response);
					
					if(json.getInt("state") == 0)
					{
						// The full list is stored in ApplicationAttrs even when every pack is
						// already on disk; only the missing ones are queued for download.
						List<YxbImage> list = new JsonToModelList().analyze(json.getString("msg"), YxbImage.class);
						attrs.setImageList(list);
						List<YxbImage> downList = new ArrayList<YxbImage>();
						String appDir = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
						
						for(YxbImage image : list)
						{
							// The server's pack path is appended to the app directory, so the same
							// relative path names the local file here and the remote file in
							// download.
							String path = appDir + image.getPackAndroid();
							File file = new File(path);
							
							if(!file.exists())
							{
								downList.add(image);
							}
						}
						
						if(downList.size() > 0)
						{
							// Message 1 hides the dialog and shows the progress text before the
							// first download.
							handler.sendEmptyMessage(1);
							
							for(YxbImage image : downList)
							{
								// Downloads run one after another on this thread, and their return
								// value is ignored. A pack whose download throws is deleted, so it
								// is missing again and gets queued on the next start.
								download(context, image, handler);
							}
						}
						
						// Message 3 restores the dialog. It is sent even when no pack was missing,
						// so the dialog stays up for the login stage.
						handler.sendEmptyMessage(3);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					String response = new MainLoginService().post(context, "/data/yxb/getYxbSwitch", null);
					JSONObject json = new JSONObject(response);
					
					if(json.getInt("state") == 0)
					{
						YxbSwitch yxbSwitch = new JsonToModel().analyze(json.getString("msg"), YxbSwitch.class);
						attrs.setYxbSwitch(yxbSwitch);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					SharedPreferences preferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE); 
					// A saved type of -1 means there is no saved login, and the thread goes
					// straight to WelcomeActivity.
					int loginType = preferences.getInt("loginType", -1);
					
					if(loginType != -1)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						
						// A normal login replays the stored email and password, and only state 0
						// counts as success.
						if(loginType == ApplicationAttrs.getInstance().getLoginNormal())
						{
							String email = preferences.getString("email", null);
							String password = preferences.getString("password", null);
							
							if(email != null&&password != null)
							{
								map.put("accountName", email);
								map.put("password", password);
								String response = new MainLoginService().post(context, "/data/loginV_2", map);
								JSONObject json = new JSONObject(response);
								
								if(json.getInt("state") == 0)
								{
									gotoMainActivity(loginType);
									return;
								}
							}
						}
						else if(loginType == ApplicationAttrs.getInstance().getLoginGuset())
						{
							map.put("mac", new MacUtil().getAddress(context));
							map.put("deviceType", "75");
							String response = new MainLoginService().post(context, "/data/visitorLogin", map);
							JSONObject json = new JSONObject(response);
							// getString throws when the reply has no "id"; that lands in the catch
							// and falls through to WelcomeActivity.
							String id = json.getString("id");
							
							if(id != null)
							{
								gotoMainActivity(loginType);
								return;
							}
						}
						else
						{				
							// Any other saved type is treated as a social login and sent as
							// "type". Both state 0 and state 1 with a "msg" count as logged in.
							String socialID = preferences.getString("socialID", null);
							String socialNickName = preferences.getString("socialNickName", null);
							String socialPortrait = preferences.getString("socialPortrait", null);
							map.put("type", loginType);
							map.put("socialID", socialID);
							map.put("deviceType", "73");
							map.put("nickName", socialNickName);
							map.put("portrait", socialPortrait);
							String response = new MainLoginService().post(context, "/data/otherLoginForMoli", map);
							JSONObject json = new JSONObject(response);
							int state = json.getInt("state");
							
							if((state == 0||state == 1)&&json.getString("msg") != null)
							{
								gotoMainActivity(loginType);
								return;
							}
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				// This is reached after every failed or skipped login, since the successful
				// branches return before it.
				startActivity(new Intent(context, WelcomeActivity.class));
				finish();
			}
		}).start();
	}
	
	/**
	 * This runs on the worker thread. It calls UserService.getMyself, records the login type in
	 * ApplicationAttrs, and then replaces this screen with MainActivity.
	 */
	private void gotoMainActivity(int loginType)
	{
		new UserService().getMyself(context);
		ApplicationAttrs.getInstance().setLoginType(loginType);
		startActivity(new Intent(context, MainActivity.class));
		finish();
	}
	
	private class MyHandler extends Handler
	{
		public MyHandler(Looper looper)
		{
			super(looper);
		}
		
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// The codes mean: 1 starts downloads, 2 carries a progress line in msg.obj, and 3 ends
			// downloads. The null checks cover messages that arrive after onDestroy has cleared
			// the fields.
			if(msg.what == 1)
			{
				if(dialog != null)
				{
					dialog.dismiss();
				}
				
				if(textView != null)
				{
					textView.setVisibility(View.VISIBLE);
				}
			}
			else if(msg.what == 2)
			{
				if(textView != null)
				{
					textView.setText((String)msg.obj);
				}
			}
			else if(msg.what == 3)
			{
				if(dialog != null)
				{
					dialog.show();
				}
				
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private String download(Context context, YxbImage image, Handler handler)
	{
		File part = null;
		InputStream is = null;
		FileOutputStream fos = null;
		
		try
		{
			String urlStr = image.getPackAndroid();
			
			if(urlStr == null) return null;
			
			String downloadingStr = context.getString(R.string.indexDownloading);
			Message startMsg = new Message();
			startMsg.what = 2;
			// The format arguments are the pack name, the size so far, the total size and the
			// percent. This first line shows zeros before the connection opens.
			startMsg.obj = String.format(downloadingStr, image.getName(), "0KB", "0KB", "0%");
			handler.sendMessage(startMsg);
			String appDir = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
			String path = appDir + urlStr;
			File file = new File(path);
			
			// Any pack path that resolves outside the app directory, for example one with ../
			// segments, is refused before anything is read or written.
			if(!isInsideDirectory(new File(appDir), file)) return null;
			
			if(file.exists())
			{
				// If the existing file passes unZipFileToFirstLine, its path is returned without
				// downloading it again.
				if(new DecompressZip().unZipFileToFirstLine(path)) return path;
			}
			
			// The pack's parent folders are created first. A path with no "/" makes lastIndexOf
			// return -1, so substring throws and the catch returns null.
			String dir = appDir + urlStr.substring(0, urlStr.lastIndexOf("/"));
			File dirFile = new File(dir);
			
			if(!dirFile.exists()) dirFile.mkdirs();
			
			String url = context.getString(R.string.appIpUpload) + urlStr;
			URL rUrl = new URL(url);
			URLConnection conn = rUrl.openConnection();
			// The 15-second connect and read timeouts limit how long startup can wait on one pack.
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			conn.connect();
			long allSize = conn.getContentLength();
			double allSizeKb = fileUtil.FormetFileSize(allSize, 2);
			Message allMsg = new Message();
			allMsg.what = 2;
			allMsg.obj = String.format(downloadingStr, image.getName(), "0KB", allSizeKb + "KB", "0%");
			handler.sendMessage(allMsg);
			// From here on, a failure makes the catch delete this file.
			part = file;
			file.createNewFile();
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			long currentSize = 0;
			byte[] buf = new byte[1024];
			int numread;
			
			// A progress message is posted after every read of up to 1024 bytes.
			while((numread = is.read(buf)) > 0)
			{
				fos.write(buf, 0, numread);
				currentSize += numread;
				double currentSizeKb = fileUtil.FormetFileSize(currentSize, 2);
				Message curMsg = new Message();
				curMsg.what = 2;
				// The percent comes from the same sizes that are displayed. For example, 512 of
				// 1024 gives 100*512/1024 = 50, which the "#" pattern prints as "50".
				curMsg.obj = String.format(downloadingStr, image.getName(), currentSizeKb + "KB", allSizeKb + "KB", percentFormat.format(100 * currentSizeKb / allSizeKb) + "%");
				handler.sendMessage(curMsg);
			}
			
			fos.close();
			is.close();
			
			// The path is returned only when unZipFileToFirstLine succeeds. Otherwise the method
			// ends with null and keeps the downloaded file.
			if(new DecompressZip().unZipFileToFirstLine(path)) return path;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			try
			{
				if(fos != null) fos.close();
				if(is != null) is.close();
			}
			catch(IOException ioe)
			{
			}
			
			// A pack cut off partway is not kept, so that the next start downloads it again
			if(part != null) part.delete();
		}
		
		return null;
	}
	
	private boolean isInsideDirectory(File baseDir, File file) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
		// such as /a/bc from matching the base /a/b.
		String base = baseDir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	protected void onDestroy()
	{
		// An empty layout is swapped in, and the dialog and text view are dropped. MyHandler's
		// null checks rely on these fields being null afterwards.
		super.setContentView(R.layout.view_null);
		
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		
		textView = null;
		
		super.onDestroy();
	}
}
