/*
 * Shows the QR-code sharing screen: it sets the layout and the title and loads no data.
 */
package com.obvotix.page.setting;

import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policingcollection.R;

public class SettingQRCodeActivity extends BaseActivity {

	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_setting_qrcode);
	}

	@Override
	public void initConrol() {
		setStatusTitle("二维码分享");
	}

	@Override
	public void initData() {
		
	}
}
