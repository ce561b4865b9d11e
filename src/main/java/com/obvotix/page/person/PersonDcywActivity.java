/*
 * Offers a single button that opens the messaging app addressed to a fixed number with a fixed
 * body already filled in, leaving the user to send it. There is nothing to load, so initData is
 * empty.
 */
package com.obvotix.page.person;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policingcollection.R;

/**
 * 个人中心 -- 订购业务
 */
public class PersonDcywActivity extends BaseActivity {

	Button btnperson_dcyw;
	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_preson_dcyw);		
	}

	@Override
	public void initConrol() {
		this.setStatusTitle("订购短彩业务");
		btnperson_dcyw = findButtonViewById(R.id.btnperson_dcyw);
		btnperson_dcyw.setOnClickListener(btnperson_dcyw_onClicked());
	}

	@Override
	public void initData() {
	}
	
	/**
	 * 点击短信订购业务事件
	 * @return  点击短信订购业务事件
	 */
	private View.OnClickListener btnperson_dcyw_onClicked(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The smsto scheme with ACTION_VIEW opens an SMS composer, and the sms_body extra
				// pre-fills the message text.
				Uri smsToUri = Uri.parse("smsto:10621698");
				Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
				sendIntent.putExtra("sms_body", "66");
				mCtx.startActivity(sendIntent);  
			}
		};
	}
}
