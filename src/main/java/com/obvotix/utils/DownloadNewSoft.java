/*
 * Checks a server for a newer app build and, once the user confirms, downloads the package and
 * hands it to the system installer. downloadVersion asks the server on a worker thread and posts
 * the outcome to the static handler. The handler either shows an update prompt, shows a "latest
 * version" toast, or moves a progress bar. Confirming the prompt creates and executes a task
 * instance. The task shows a progress dialog, streams the file on a background thread while
 * posting percentage messages to the same handler, then starts the installer or shows a failure
 * alert.
 */
package com.obvotix.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.entity.UpdateVersion;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policingcollection.R;
import com.obvotix.services.SettingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadNewSoft extends AsyncTask<Object, Void, Object> {
	/**
	 * Static so the click listener built inside the handler can dismiss the dialog that
	 * Utility.showMessage returned.
	 */
	static Dialog mDlg;
	Context mCtx;
	
	private String mszRemoteURL;
	private String mszSavePath;
	/**
	 * Static so the static handler can reach it; each task's onPreExecute replaces it, so progress
	 * messages always move the most recently created dialog.
	 */
	static ProgressDialog mProgDlg;
	static SettingService settingService = new SettingService();
	/**
	 * Message codes that mHandler switches on: download percent, show the update prompt, and
	 * already up to date.
	 */
	static final int UPDATE_PROGRESS = 1;
    static final int UPDATE_SHOWDIALOG = 2;
    static final int UPDATE_NONEEDUPDATE = 3;
    
	/**
	 * Built without a Looper argument, so it runs messages on the Looper of the thread that first
	 * initializes this class; worker threads post here so that dialogs and toasts are touched from
	 * that thread.
	 */
	static Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				if(msg.obj != null)
				{
					int nProg = 0;
					try {
						// obj arrives as a boxed Integer percent; if parsing fails the bar is set
						// to 0.
						nProg = Integer.parseInt(msg.obj.toString());
					} catch (Exception e) {
						System.out.print(e.getMessage());
					}
					mProgDlg.setProgress(nProg);
				}
				break;
			case UPDATE_SHOWDIALOG:
				
				//提示是否更新版本
				String szTipsCount = settingService.getParamValue("newSoftTipsCount");
				// Guard against stacking prompts: "0" means none is showing, and it is set to "1"
				// before the dialog is built. Only the confirm handler sets it back to "0", so
				// later checks stay silent until then.
				if("0".equals(szTipsCount))
				{
					settingService.updateSystemParam("newSoftTipsCount", "1");
					// The worker put the caller's context in obj, and the APK URL, save path and
					// description text in the bundle.
					final Context ctx = (Context)msg.obj;
					Bundle bundle = msg.getData();
					final String szRemoteApkURL = bundle.getString("szRemoteApkURL");
					final String szSaveFullPath = bundle.getString("szSaveFullPath");
					String szUpdateDesc = bundle.getString("szVerDesc");
					
					TextView txv = new TextView(ctx);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utility.dip2px(ctx, 46.0f));
					txv.setLayoutParams(lp);
					txv.setGravity(Gravity.LEFT);
					txv.setTextColor(ctx.getResources().getColor(R.color.black));
					txv.setText("更新内容:\n"+szUpdateDesc);
					//使用自定义组件的Dialog
					mDlg = Utility.showMessage(ctx, "更新提示", txv, new View.OnClickListener() {
		    			   public void onClick(View v) {
		    				   mDlg.dismiss();
		    				   
		    				   // On confirm, clear the new-version flag and re-arm the prompt
		    				   // guard before the download starts.
		    				   settingService.updateSystemParam("newsoft", "no");//设置已经更新过,
		    				   settingService.updateSystemParam("newSoftTipsCount", "0");
		    				   
		    				   //开启异步线程下载新版本
		    				   DownloadNewSoft obj = new DownloadNewSoft(ctx, szRemoteApkURL, szSaveFullPath);
		    				   obj.execute();
		    		        }
		    	    }, true, "更新", "取消", false);
				}
				break;
			case UPDATE_NONEEDUPDATE:
				Toast.makeText((Context)msg.obj, "当前已经是最新版本", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		};
	};
	/*
	 * 检查是否有新版本，如果有新版本提示更新，
	 * 参数：ctx 上下文
	 * */
	public static void downloadVersion(final Context ctx, final String szRemoteVersionURL, 
			final String szRemoteApkURL, final String szSaveFullPath, final boolean isShowTip)
	{
		Thread thread = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	Message msg;
	        	// The server lookup runs off the calling thread; every result reaches the UI only
	        	// through mHandler.
	        	UpdateVersion updateVer = settingService.getServerVersion(ctx);
		        // A null server answer is treated the same as "no update needed".
		        if(updateVer != null && updateVer.isNeedUpdate(ctx))
		        {
		        	GlobalSetting.hasNewSoftUpdate = true;
		        	settingService.updateSystemParam("newsoft", "yes");//设置有新版本发布过来
		        	
		        	msg = new Message();  
		            msg.what = UPDATE_SHOWDIALOG;
		            msg.obj = ctx;
		            Bundle bundle = new Bundle();
		            // The download URL comes from the server's version answer, while the save path
		            // is the caller's.
		            bundle.putString("szRemoteApkURL", updateVer.szRemoteApkURL);
		            bundle.putString("szSaveFullPath", szSaveFullPath);
		            bundle.putString("szVerDesc", updateVer.szUpdateDesc);
		            msg.setData(bundle);
		            mHandler.sendMessage(msg); //告诉主线程执行任务  
		        }
		        else
		        {
		        	// When isShowTip is false, an up-to-date check ends silently without posting
		        	// anything.
		        	if(isShowTip)
		        	{
			        	msg = new Message();  
			            msg.what = UPDATE_NONEEDUPDATE;
			            msg.obj = ctx;
			            mHandler.sendMessage(msg); //告诉主线程执行任务 
		        	}
		        }
	        }
		});  
        thread.start();
	}
	public DownloadNewSoft(Context ctx, String szRemoteURL, String szSavePath)
	{
		mCtx = ctx;
		mszRemoteURL = szRemoteURL;
		mszSavePath = szSavePath;
		if(mszSavePath==null||mszSavePath.equals(""))
		{
			String[] szSplit = szRemoteURL.split("[/]");
			mszSavePath = getSavePath() + szSplit[szSplit.length-1];
		}
	}
	//下载文件
	private boolean downloadFileFromServer(String szURL, String szSaveFullPath)
	{
		// Stays true unless one of the catch blocks below runs.
		boolean bRet = true;
		try {
			URL url = new URL(szURL);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDoInput(true);
			con.connect();
			// getContentLength returns -1 when the server sends no length; the percent calculation
			// below then reports 0.
			long lSize = con.getContentLength();// 更新文件的总大小
			InputStream input = con.getInputStream();
			File fi = new File(szSaveFullPath);
			// Removes an earlier copy so the new file starts empty.
			if(fi.exists())
			{
				try{fi.delete();}catch (Exception e) {}
			}
			// Both streams close when the block ends, including when a read or write throws.
			try (input; FileOutputStream fos = new FileOutputStream(fi)) {
				byte[] bufs = new byte[4096];
				int nRead = 0;
				int nRecvSum = 0;
				while((nRead = input.read(bufs)) != -1)
				{
					fos.write(bufs, 0, nRead);
					nRecvSum += nRead;
					//更新进度条(大小未知时为0)
					Message msg = new Message();
					msg.what = UPDATE_PROGRESS;
					// Example: 2048 bytes received of 8192 gives 2048*100L/8192 = 25; the long
					// literal keeps the product from overflowing int for large files.
					msg.obj = lSize > 0 ? (int) (nRecvSum*100L/lSize) : 0;
					mHandler.sendMessage(msg);
				}
				fos.flush();
			}
		} catch (MalformedURLException e) {
			bRet = false;
			e.printStackTrace();
		} catch (IOException e) {
			bRet = false;
			e.printStackTrace();
		}
		return bRet;
	}
	/**
	 * 获取保存的路径
	 */
	private String getSavePath() {
		String path = null;
		// If external storage is not mounted, path stays null.
		if(isSdOk())
		{
			// Uses the app-specific external files directory with a Temp subfolder, creating the
			// folder on first use.
			path = mCtx.getExternalFilesDir(null).getAbsolutePath()+"/Temp/";
			File fi = new File(path);
			if(!fi.exists())
				fi.mkdirs();
		}
		return path;
	};
	/**
	 * 判断当前SD卡是否正常
	 */
	private boolean isSdOk() {
		boolean sdCardExist = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		return sdCardExist;
	}
	@Override
	protected void onPreExecute() {
		//弹出进度条
		mProgDlg = new ProgressDialog(mCtx);
		mProgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgDlg.setMessage("正在下载...");
		// Back dismisses the dialog only; nothing here cancels the running download.
		mProgDlg.setCancelable(true);
		//0-100之间的一个数
		mProgDlg.setMax(100);
		//是否不明确的标志
		mProgDlg.setIndeterminate(false);
		mProgDlg.show();
	};
	
	@Override
	protected Object doInBackground(Object... params) {
		// Returns a boxed Boolean, which onPostExecute reads back through toString.
		return this.downloadFileFromServer(mszRemoteURL, mszSavePath);
	}

	@Override
	protected void onPostExecute(Object result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		if(result != null)
		{
			boolean bResult = Boolean.parseBoolean(result.toString());
			if(bResult)
			{
				//下载完成,调用安装
				Intent intent = new Intent(Intent.ACTION_VIEW);  
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                intent.setDataAndType(Uri.parse("file://"+mszSavePath), "application/vnd.android.package-archive");   
                mCtx.startActivity(intent);
                // Ends the app's own process right after launching the installer.
                android.os.Process.killProcess(android.os.Process.myPid());   //结束进程  
			}
			else 
			{
				// On failure, close the progress bar and tell the user to try again later.
				mProgDlg.dismiss();
				builder.setTitle("提示");
				builder.setMessage("下载失败,请换个时间重试");
				builder.setNegativeButton("确定", null);
				builder.show();
			}
		}
		else{
			mProgDlg.dismiss();
			builder.setTitle("提示");
			builder.setMessage("下载失败,请换个时间重试");
			builder.setNegativeButton("确定", null);
			builder.show();
		}
	}

}
