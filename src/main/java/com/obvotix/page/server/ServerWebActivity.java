/*
 * Opens a JavaScript-enabled WebView whose content depends on the pageType extra. Two page types
 * load fixed pages. Two others pass the order number and money extras to createPay, which builds a
 * payment URL. initConrol must run before initData because initData uses the web field.
 */
package com.obvotix.page.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvotix.entity.PageTypeEnum;
import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ServerWebActivity extends BaseActivity {

	WebView web;
	PageTypeEnum enumPageType;
	Context mCtx;
	String szMoney;
	
	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_web);
		mCtx=this;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void initConrol() {
		web=(WebView) findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);

		// Returning true after loading the URL into the same view keeps every followed link inside
		// this WebView.
		web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);

                return true;

            }
		});
		
		web.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading image is hidden only when progress reaches 100.
                if(newProgress == 100)
                {
                    hiddenLoadingImg();
                }
            }
		});
	}

	@Override
	public void initData() {
		// pageType is an index into PageTypeEnum.values(). A missing extra gives 0, the first
		// constant, and an index outside the range throws ArrayIndexOutOfBoundsException.
		enumPageType=PageTypeEnum.values()[mIntent.getIntExtra("pageType", 0)];
		szMoney=mIntent.getStringExtra("money");
		String out_trade_no = mIntent.getStringExtra("out_trade_no");
		float fMoney=Utility.getSafeFloat(szMoney);
		
		if(enumPageType==PageTypeEnum.PTE_SJLK){
			setStatusTitle("实景路况");
			
			web.loadUrl("http://203.0.113.30/kmlk/MicroNet/lk_new.aspx");
		}
		else if(enumPageType==PageTypeEnum.PTE_TYN){
			setStatusTitle("淘云南");
			
			web.loadUrl("http://www.shop-portal.example/Merhome/MerchantPage!index.do?THECOLUNM=0&openid=YOUR_OPENID&userid=1");
		}
		else if(enumPageType==PageTypeEnum.PTE_HYF){
			setStatusTitle("缴纳车辆会员费");
			String syncNotifyUrl = "http://203.0.113.10:8080/notify/AlipayNotifyPage!unionPayCarVipNotifyMobile.do";
			// The check uses the parsed float, while createPay sends the original money string. A
			// non-positive amount shows a failure message and loads nothing.
			if(fMoney<=0){
				Utility.showMessage(mCtx, "操作失败!");
			}else{
				createPay(out_trade_no, syncNotifyUrl,szMoney,"车辆会员费");
			}
		}
		else if(enumPageType==PageTypeEnum.PTE_WZ){
			setStatusTitle("缴纳车辆违章费用");
			String syncNotifyUrl = "http://203.0.113.10:8080/notify/AlipayNotifyPage!unionPayWfclNotifyMobile.do";
			if(fMoney<=0){
				Utility.showMessage(mCtx, "操作失败!");
			}else{
				createPay(out_trade_no, syncNotifyUrl,szMoney,"车辆违章费用");
			}
		}
	}
	/**
	 * Each parameter is URL-encoded as UTF-8 and followed by '&', except cellurl, which is
	 * appended last as is. String.valueOf turns a null order id or amount into the text "null".
	 * Java runtimes must support UTF-8, so the catch is not expected to run.
	 */
	private void createPay(String out_trade_no,String syncNotifyUrl,String szMoney,String szDesc) {
		StringBuilder url = new StringBuilder();
		url.append("http://203.0.113.20:6688/Form_6_2_FrontConsume.aspx?");
		try {
			url.append("orderid=" + URLEncoder.encode(String.valueOf(out_trade_no),"utf-8") + "&");
			url.append("amt=" + URLEncoder.encode(String.valueOf(szMoney),"utf-8") + "&");
			url.append("reqMesg="+ URLEncoder.encode("警世宝典APP_A"+szDesc,"utf-8") + "&");
			url.append("username=" + URLEncoder.encode("警世宝典","utf-8") + "&");
			url.append("fsName=" + URLEncoder.encode("警世宝典","utf-8") + "&");
			url.append("cellurl=" + syncNotifyUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		web.loadUrl(url.toString());
	}
}
