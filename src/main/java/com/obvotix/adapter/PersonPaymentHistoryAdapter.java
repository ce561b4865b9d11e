/*
 * Binds payment history records to list rows, with nine TextViews held in a ViewHolder stored in
 * the row's tag. The fine amount field uses a custom font loaded from the app assets. A JDS value
 * of "0" marks a record still in processing. Such a record has its processing time blanked, while
 * the status and result fields get fixed text. Any other JDS value is shown as the processing
 * result.
 */
package com.obvotix.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvotix.entity.PaymentHistory;
import com.obvotix.policingcollection.R;

import java.util.ArrayList;

public class PersonPaymentHistoryAdapter extends NewBaseAdapter {

	ArrayList<PaymentHistory> arrayPayHistory;
	public PersonPaymentHistoryAdapter(Context ctx,ArrayList<PaymentHistory> arrayPayHistory) {
		super();
		setInflater(ctx);
		this.arrayPayHistory=arrayPayHistory;
	}

	@Override
	public int getCount() {
		return arrayPayHistory.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayPayHistory.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PaymentHistory paymentHistory=arrayPayHistory.get(position);
		ViewHolder vh;
		View view=getView(R.layout.item_person_payment_history);
		// The holder, and with it the asset font, is created only when the view has no tag yet; a
		// tagged view reuses its cached holder.
		if (view.getTag()==null) {
			vh=new ViewHolder();
			vh.txvperson_payment_carnum=getTextViewById(R.id.txvperson_payment_carnum);
			vh.txvperson_payment_bh0=getTextViewById(R.id.txvperson_payment_bh0);
			vh.txvperson_payment_fkje=getTextViewById(R.id.txvperson_payment_fkje);
			String szFontPath = "fonts/BRITANIC.TTF";
			// createFromAsset reads fonts/BRITANIC.TTF from the APK assets and throws if that file
			// is absent.
			Typeface tf = Typeface.createFromAsset(mCtx.getAssets(), szFontPath);
			vh.txvperson_payment_fkje.setTypeface(tf);		
			vh.txvperson_payment_clzt=getTextViewById(R.id.txvperson_payment_clzt);
			vh.txvperson_payment_wfsj=getTextViewById(R.id.txvperson_payment_wfsj);
			vh.txvperson_payment_dz=getTextViewById(R.id.txvperson_payment_dz);
			vh.txvperson_payment_wfnr=getTextViewById(R.id.txvperson_payment_wfnr);
			vh.txvperson_payment_clsj=getTextViewById(R.id.txvperson_payment_clsj);
			vh.txvperson_payment_cljg=getTextViewById(R.id.txvperson_payment_cljg);
			view.setTag(vh);
		}else {
			vh=(ViewHolder)view.getTag();
		}
		
		vh.txvperson_payment_carnum.setText(paymentHistory.CARNUM);
		vh.txvperson_payment_bh0.setText(paymentHistory.XH);
		vh.txvperson_payment_fkje.setText(paymentHistory.FKJE);
		vh.txvperson_payment_wfsj.setText(paymentHistory.WFSJ);
		vh.txvperson_payment_dz.setText(paymentHistory.WFDZ);
		vh.txvperson_payment_wfnr.setText(paymentHistory.WFNR);
		vh.txvperson_payment_clsj.setText(paymentHistory.CLDATE);
		String szDesc=paymentHistory.JDS;
		// Comparing from the literal side keeps a null JDS from throwing; a null simply falls
		// through and is shown as empty result text.
		if ("0".equals(szDesc)) {
			szDesc="您当前的单子正在处理中...请过段时间后再查看处理状态!";
			// A record still in processing has no meaningful processing time, so that field is
			// cleared rather than showing CLDATE.
			vh.txvperson_payment_clsj.setText("");
			vh.txvperson_payment_clzt.setText("正在处理中...");
		}
		vh.txvperson_payment_cljg.setText(szDesc);
		return view;
	}

	class ViewHolder{
		TextView txvperson_payment_carnum;
		TextView txvperson_payment_bh0;
		TextView txvperson_payment_fkje;
		TextView txvperson_payment_clzt;
		TextView txvperson_payment_wfsj;
		TextView txvperson_payment_dz;
		TextView txvperson_payment_wfnr;
		TextView txvperson_payment_clsj;
		TextView txvperson_payment_cljg;
	}
}
