/*
 * Shows the registration agreement in a WebView. initConrol sets the title and finds the view,
 * then initData configures the view and loads the agreement page from a fixed address.
 */
package com.obvotix.page.setting;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policingcollection.R;

/**
 * 注册协议
 * 
 */
public class SettingRegAgressActivity extends BaseActivity {

	WebView websetting_agressment;
	
	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_setting_regagree);
	}

	@Override
	public void initConrol() {
		setStatusTitle("注册协议");
		
		websetting_agressment = (WebView) findViewById(R.id.websetting_agressment);
		
	}

	@Override
	public void initData() {
		WebSettings webSettings = websetting_agressment.getSettings();
		// A single-column layout fits the page content to the view's width.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		websetting_agressment.loadUrl("http://www.police-portal.example/newspic/mianze.html");
	}
}
