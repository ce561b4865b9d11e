/*
 * Shows the law-service screen: it sets the title-bar text and the window title, then gives its
 * ViewPager a fragment adapter backed by the support fragment manager.
 */
package com.obvotix.page.server;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obvotix.adapter.ServerLawFagmentAdapter;
import com.obvotix.policingcollection.R;

/**
 * 法律服务: two law pages (新规及政策解读, 律所服务) in a ViewPager.
 */
public class ServerLawActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The zoom transition is set before super.onCreate runs.
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_law);
		((TextView) findViewById(R.id.txv_common_title)).setText("法律服务");
		setTitle("法律服务");
		ViewPager vpserver_law = (ViewPager) findViewById(R.id.vp_server_law);
		vpserver_law.setAdapter(new ServerLawFagmentAdapter(getSupportFragmentManager()));
	}

	// 标题栏返回按钮
	public void CommonBackClick(View v) {
		// The public View-argument signature matches what an XML onClick handler needs. Finishing
		// returns to the previous screen.
		finish();
	}
}
