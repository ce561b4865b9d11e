/*
 * Builds the settings screen, which offers sharing as plain text or to the WeChat timeline, opens
 * several settings pages, toggles push notifications and starts a version check. setView inflates
 * the layout, initControl finds the rows and attaches a click listener to each from a factory
 * method, and initData fills in the version label and the push icon. The push icon's current
 * drawable is its on or off state: setPush reads it, and it is kept in step with JPush and the
 * stored "pushSet" parameter.
 */
package com.obvotix.mainfragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.obvotix.page.setting.SettingContactUsActivity;
import com.obvotix.page.setting.SettingQRCodeActivity;
import com.obvotix.page.setting.SettingRegAgressActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policingcollection.R;
import com.obvotix.services.BaseService;
import com.obvotix.utils.DownloadNewSoft;
import com.obvotix.utils.Utility;

import java.io.ByteArrayOutputStream;

public class SettingFragment extends BaseFragment{

 	private LinearLayout llsetting_fxgxhb,llsetting_fxdpyq,llsetting_qrcode,
 		llsetting_zcxy,llsetting_lxwm,llsetting_xtbb;
 	private ImageView imgsetting_push,imgsetting_xtbb;
 	private TextView txvsetting_xtbb;
 	BaseService baseService;
 	
 	Drawable drawChkOff; //复选框没有选中
 	Drawable drawChkOn; //复选框已经选中
 	/**
 	 * Kept as a field so the confirm listener built in setPush can dismiss the dialog that
 	 * showMessage returns.
 	 */
 	Dialog mDlg;
 	
 	public SettingFragment() {		
	}

 	/**
 	 * Body of the plain text share sent through the system chooser.
 	 */
 	final String szShareContent = "你还在电脑上查罚单信息吗？你还在窗口排队缴罚单吗？这些都out了，《警世宝典》足不出户 一键缴罚，实时路况为您挑选最佳出行路线！来自星星的软件，你值得拥有！ http://www.policeapp.example/portal/welcome/WelcomePage!app.do";
 	
	@Override
	public View setView(LayoutInflater inflater) {
		// Inflated with no parent, so no parent layout params are applied at this point.
		return inflater.inflate(R.layout.fragment_setting, null);
	}

	@Override
	public void initControl(View view) {
		llsetting_fxgxhb = (LinearLayout) view.findViewById(R.id.llsetting_fxgxhb);
		llsetting_fxgxhb.setOnClickListener(llsetting_fxgxhb_onClicked());
		
		llsetting_fxdpyq = (LinearLayout) view.findViewById(R.id.llsetting_fxdpyq);
		llsetting_fxdpyq.setOnClickListener(llsetting_fxdpyq_onClicked());
		
		llsetting_qrcode = (LinearLayout) view.findViewById(R.id.llsetting_qrcode);
		llsetting_qrcode.setOnClickListener(llsetting_qrcode_onClicked());
		
		llsetting_zcxy = (LinearLayout) view.findViewById(R.id.llsetting_zcxy);
		llsetting_zcxy.setOnClickListener(llsetting_zcxy_onClicked());
		
		llsetting_lxwm = (LinearLayout) view.findViewById(R.id.llsetting_lxwm);
		llsetting_lxwm.setOnClickListener(llsetting_lxwm_onClicked());
					
		llsetting_xtbb = (LinearLayout) view.findViewById(R.id.llsetting_xtbb);
		llsetting_xtbb.setOnClickListener(llsetting_xtbb_onClicked());
		// Filled with the installed version name in initData.
		txvsetting_xtbb = (TextView) view.findViewById(R.id.txvsetting_xtbb);
		//系统推送
		imgsetting_push = (ImageView) view.findViewById(R.id.imgsetting_push);
		// The push icon takes clicks itself instead of a surrounding row, so setPush receives the
		// ImageView it must update.
		imgsetting_push.setOnClickListener(imgsetting_push_onClicked());
		
		//有新版本
		imgsetting_xtbb = (ImageView) view.findViewById(R.id.imgsetting_xtbb);
	}

	@Override
	public void initData(View view) {
		// The push and version-check listeners use baseService, and it is assigned only here.
		baseService = new BaseService();
		
		PackageManager packMgr = mCtx.getPackageManager();
		try {
			// Reads this app's own package; a versionName of 1.2 shows as "(v1.2)". If the lookup
			// fails, the label keeps its layout text.
			PackageInfo info = packMgr.getPackageInfo(mCtx.getPackageName(),0);
			txvsetting_xtbb.setText("(v"+ info.versionName + ")");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}		
		   
		// Loaded once and reused, because setPush tells the state by comparing the icon's drawable
		// to these exact instances.
		drawChkOff = getResources().getDrawable(R.drawable.reg_chk_off);
	 	drawChkOn = getResources().getDrawable(R.drawable.reg_chk_on);
	 	
		// Restores the saved push preference, which setPush stores as "yes" or "no".
		if(baseService.getBooleanParamValue("pushSet")){
			imgsetting_push.setImageDrawable(drawChkOn);
		}else{
			imgsetting_push.setImageDrawable(drawChkOff);
		}
	}
	
	public void setNewSoftVis(){
		// Only shows the new-version marker and never hides it again.
		if(GlobalSetting.hasNewSoftUpdate){
			imgsetting_xtbb.setVisibility(View.VISIBLE);
		}
	}

	//分享给好哥们
		private OnClickListener llsetting_fxgxhb_onClicked() {
			return new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				    intent.putExtra(Intent.EXTRA_TEXT, szShareContent);
				    // The new-task flag lets the chooser start from the fragment's context even
				    // when that context is not an Activity.
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    mCtx.startActivity(Intent.createChooser(intent, "分享"));
				}				
			};
		}
		
		//分享到朋友圈
		private OnClickListener llsetting_fxdpyq_onClicked(){
			return new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					shareToWX();
				}
			};
		}
		
		private void shareToWX(){
			String APP_ID = "YOUR_WX_APP_ID";
			// The app icon is decoded on each share and becomes the message thumbnail.
			Bitmap sharePic =  BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			// Created without an app ID, which is registered below only once WeChat is known to be
			// installed.
			IWXAPI	api = WXAPIFactory.createWXAPI(mCtx, null);
					if (api.isWXAppInstalled()) {
						api.registerApp(APP_ID);
						// 初始化一个WXWebpageObject对象
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = "http://www.policeapp.example/newspic/APPdown/appdown.html";
						String text = "违法罚款轻松一键缴，随时随地，动动手指就搞定！警世宝典，就是这么炫酷拽！";

						// 用WXWebpageObject对象初始化一个WXMediaMessage对象
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = webpage;
						msg.title = text;
						// Compressed to PNG bytes for the thumbnail field.
						byte[] b = Bitmap2Bytes(sharePic);
						msg.thumbData = b;
						msg.description = text;
					

						// 构造一个Req
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// The current time in milliseconds gives each request its own transaction
						// value.
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						// Sends to the timeline rather than to a single chat.
						req.scene = SendMessageToWX.Req.WXSceneTimeline; 
						// 调用api接口发送数据到微信
						api.sendReq(req);
					} else {						
						Utility.ToastMake(mCtx, "您未安装微信");
					}
		}
		
		/** Bitmap转换为byte[] */
		public byte[] Bitmap2Bytes(Bitmap bm) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			return baos.toByteArray();
		}
		
		//二维码
		private OnClickListener llsetting_qrcode_onClicked() {
			return new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mCtx,SettingQRCodeActivity.class);
					mCtx.startActivity(intent);
				}				
			};
		}

		//注册协议
		private OnClickListener llsetting_zcxy_onClicked() {
			return new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mCtx,SettingRegAgressActivity.class);
					mCtx.startActivity(intent);
				}				
			};
		}
		
		//系统推送
		private OnClickListener imgsetting_push_onClicked(){
			return new OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Guards the cast, since setPush needs the ImageView whose drawable it swaps.
					if(v instanceof ImageView){
						setPush((ImageView) v);
					}
				}
			};
		}
		
		private void setPush(final ImageView imgView){
			// Reference comparison, which holds only while the icon is set from drawChkOn or
			// drawChkOff.
			if(imgView.getDrawable() == drawChkOn){
				// Turning push off asks for confirmation first, and nothing changes until the user
				// confirms; turning it on below happens at once.
				mDlg = Utility.showMessage(mCtx, "关闭推送消息后您将不能及时收到违章信息，确定要关闭吗？", new OnClickListener() {
					@Override
					public void onClick(View v) {
						imgView.setImageDrawable(drawChkOff);
						// Icon, JPush and the stored parameter are changed together so that all
						// three agree.
						JPushInterface.stopPush(mCtx);
						baseService.updateSystemParam("pushSet", "no");
						mDlg.dismiss();
					}
				}, true);
			}else{
				imgView.setImageDrawable(drawChkOn);
				JPushInterface.resumePush(mCtx);
				baseService.updateSystemParam("pushSet", "yes");
			}

		}
		
		//联系我们
		private OnClickListener llsetting_lxwm_onClicked() {
			return new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startIntent(SettingContactUsActivity.class);					
				}				
			};
		}
		
		//检查新版本
		private OnClickListener llsetting_xtbb_onClicked() {
			
			return new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Utility.ToastMake(mCtx, "正在检查新版本...");
					// Resets the stored tips count to "0" before the manual check starts.
					baseService.updateSystemParam("newSoftTipsCount", "0");
					// Passes three empty strings and true; what happens next is decided inside
					// DownloadNewSoft.
					DownloadNewSoft.downloadVersion(mCtx, "", "", "", true);
				}				
			};
		}
}
