/*
 * Shows a modal dialog where the user picks one of three payment ways and confirms. showPayfor
 * builds the dialog, wires the row and button listeners, then loads the check images and resets
 * the choice. The row listeners update the shared choice and the check marks. The OK button passes
 * that choice, plus the type and fee given through setOnPayforConfirmClicked, to the callback. The
 * OK button does not close the dialog; the caller does that with dismiss.
 */
package com.obvotix.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvotix.entity.PayforTypeEnum;
import com.obvotix.entity.PayforWayEnum;
import com.obvotix.policingcollection.R;
import com.obvotix.utils.Utility;

public class PayforTypeSelected {

	public interface OnPayforConfirm {
		void onPayforClicked(PayforWayEnum EnumPayforWay, PayforTypeEnum EnumPayforType, int nTotalFee);
	}
	
	Dialog mDlg;
	View view;
	ImageView imgitempayway_wx;
	ImageView imgitempayway_zfb;
	ImageView imgitempayway_yl;
	LinearLayout llitempayway_wx;
	LinearLayout llitempayway_zfb;
	LinearLayout llitempayway_yl;
	Button btnitempayway_ok;
	Drawable drawChkOn, drawChkOff;
	PayforWayEnum enumPayfor;
	PayforTypeEnum enumPayforType;
	OnPayforConfirm onPayforConfirmClicked;
	int nTotalFee;
	
	public PayforTypeSelected() {
		
	}
	
	public void showPayfor(Context ctx) {
		mDlg = new Dialog(ctx, R.style.showdialog);
		view = LayoutInflater.from(ctx).inflate(R.layout.item_payway_select, null);
		mDlg.setContentView(view);
		mDlg.setCancelable(true);
		// The dialog width is 80% of the screen width, truncated to an int; for example, a
		// 1080-pixel screen gives 864.
		mDlg.getWindow().setLayout((int)(Utility.getScreenWidth(ctx) * 0.8), LayoutParams.WRAP_CONTENT);
		// Listeners are attached before the check drawables are loaded. This works because they
		// read drawChkOn and drawChkOff only when clicked.
		initControl();
		initData();
		mDlg.show();
	}
	
	private void initControl() {
		llitempayway_wx = (LinearLayout) view.findViewById(R.id.llitempayway_wx);
		llitempayway_wx.setOnClickListener(llitempayway_wx_onClicked());
		llitempayway_zfb = (LinearLayout) view.findViewById(R.id.llitempayway_zfb);
		llitempayway_zfb.setOnClickListener(llitempayway_zfb_onClicked());
		llitempayway_yl= (LinearLayout) view.findViewById(R.id.llitempayway_yl);
		llitempayway_yl.setOnClickListener(llitempayway_yl_onClicked());
		imgitempayway_wx = (ImageView) view.findViewById(R.id.imgitempayway_wx);
		imgitempayway_zfb = (ImageView) view.findViewById(R.id.imgitempayway_zfb);
		imgitempayway_yl = (ImageView) view.findViewById(R.id.imgitempayway_yl);
		btnitempayway_ok = (Button) view.findViewById(R.id.btnitempayway_ok);
		btnitempayway_ok.setOnClickListener(btnitempayway_ok_onClicked());
	}
	
	private void initData() {
		drawChkOff = view.getResources().getDrawable(R.drawable.check_off);
		drawChkOn = view.getResources().getDrawable(R.drawable.check_on);
		// Each call to showPayfor resets the chosen way to PTE_YL, while the callback, type and
		// fee set earlier are kept.
		enumPayfor = PayforWayEnum.PTE_YL;
	}
	
	private OnClickListener llitempayway_wx_onClicked() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing all three marks first leaves only the tapped row checked.
				setChkOff();
				imgitempayway_wx.setImageDrawable(drawChkOn);
				enumPayfor = PayforWayEnum.PTE_WX;
			}
		};
	}
	
	private OnClickListener llitempayway_zfb_onClicked() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChkOff();
				imgitempayway_zfb.setImageDrawable(drawChkOn);
				enumPayfor = PayforWayEnum.PTE_ZFB;
			}
		};
	}
	
	private OnClickListener llitempayway_yl_onClicked() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChkOff();
				imgitempayway_yl.setImageDrawable(drawChkOn);
				enumPayfor = PayforWayEnum.PTE_YL;
			}
		};
	}
	
	private OnClickListener btnitempayway_ok_onClicked() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens unless setOnPayforConfirmClicked was called first. The type and
				// fee are passed back unchanged from that call.
				if(onPayforConfirmClicked != null) {
					onPayforConfirmClicked.onPayforClicked(enumPayfor, enumPayforType, nTotalFee);
				}
			}
		};
	}
	
	private void setChkOff() {
		imgitempayway_wx.setImageDrawable(drawChkOff);
		imgitempayway_zfb.setImageDrawable(drawChkOff);
		imgitempayway_yl.setImageDrawable(drawChkOff);
	}
	
	/**
	 * This can be called before or after showPayfor, since the values are read only when OK is
	 * clicked.
	 */
	public void setOnPayforConfirmClicked(OnPayforConfirm onPayforConfirmClicked, PayforTypeEnum enumPayforType, int nTotalFee) {
		this.onPayforConfirmClicked = onPayforConfirmClicked;
		this.enumPayforType = enumPayforType;
		this.nTotalFee = nTotalFee;
	}
	
	public void dismiss() {
		// Does nothing if showPayfor was never called.
		if(mDlg != null) {
			mDlg.dismiss();
		}
	}
}
