/*
 * Shows a titled screen holding one WebView, which initConrol looks up and initData then calls
 * loadUrl on, so initConrol must run first.
 */
package com.obvotix.page.server;

import android.webkit.WebView;

import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policingcollection.R;

public class ServerTynActivity extends BaseActivity {

	WebView webserver_tyn;
	
	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_server_tyn);
	}
	
	@Override
	public void initConrol() {
		setStatusTitle("淘云南");
		
		webserver_tyn=(WebView) findViewById(R.id.webserver_tyn);
	}
	@Override
	public void initData() {
		webserver_tyn.loadUrl("");
	}
}
