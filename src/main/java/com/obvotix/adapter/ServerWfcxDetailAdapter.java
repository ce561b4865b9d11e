/*
 * Lists CarIllegal records and lets the user tick rows. A tap toggles a check image and the
 * record's isChecked flag, and a scale animation plays when a row is ticked. The click listener
 * reaches the record through two tags: the row's tag holds its check ImageView, and that
 * ImageView's tag holds the CarIllegal.
 */
package com.obvotix.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotix.entity.CarIllegal;
import com.obvotix.policingcollection.R;

import java.util.ArrayList;

public class ServerWfcxDetailAdapter extends NewBaseAdapter {

	Context mCtx;
	ArrayList<CarIllegal> arrayCarIlls;
	public ServerWfcxDetailAdapter(Context ctx,
			ArrayList<CarIllegal> arrayCarIlls) {
		super();
		this.mCtx=ctx;
		this.arrayCarIlls=arrayCarIlls;
		setInflater(mCtx);
	}

	@Override
	public int getCount() {
		return arrayCarIlls.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayCarIlls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so positions cannot be told apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarIllegal carIll=arrayCarIlls.get(position);
		View view=getView(R.layout.item_server_wfcx_detail);
		ViewHolder vh=null;
		if (view.getTag()==null) {
			vh=new ViewHolder();
			vh.llserver_wfcx_item=getLinearLayoutViewById(R.id.llserver_wfcx_item);
			vh.llserver_wfcx_item.setOnClickListener(llserver_wfcx_item_onClicked());
			vh.txvserver_wfcx_item_wfsj=getTextViewById(R.id.txvserver_wfcx_item_wfsj);
			vh.txvserver_wfcx_item_wfdd=getTextViewById(R.id.txvserver_wfcx_item_wfdd);
			vh.txvserver_wfcx_item_wfnr=getTextViewById(R.id.txvserver_wfcx_item_wfnr);
			vh.txvserver_wfcx_item_fkje=getTextViewById(R.id.txvserver_wfcx_item_fkje);
			vh.txvserver_wfcx_item_wfjf=getTextViewById(R.id.txvserver_wfcx_item_wfjf);
			vh.txvserver_wfcx_item_xh=getTextViewById(R.id.txvserver_wfcx_item_xh);
			vh.imgserver_wfcx_item_chk=getImageViewById(R.id.imgserver_wfcx_item_chk);
			// The check image carries the record and the row carries the image, the chain the
			// click listener walks from the clicked row to the data.
			vh.imgserver_wfcx_item_chk.setTag(carIll);
			vh.llserver_wfcx_item.setTag(vh.imgserver_wfcx_item_chk);
			// 动态设置文字的字体 
			String szFontPath = "fonts/BRITANIC.TTF";
			Typeface tf = Typeface.createFromAsset(mCtx.getAssets(), szFontPath);
			vh.txvserver_wfcx_item_fkje.setTypeface(tf);
			vh.txvserver_wfcx_item_wfjf.setTypeface(tf);
			// The tick mark starts visible when the record is already checked at the time the
			// holder is created.
			if (carIll.isChecked) {
				vh.imgserver_wfcx_item_chk.setVisibility(View.VISIBLE);
			}
			view.setTag(vh);
		}else {
			vh=(ViewHolder)view.getTag();
		}
		
		vh.txvserver_wfcx_item_xh.setText(carIll.Num);
		vh.txvserver_wfcx_item_wfsj.setText(carIll.WFSJ);
		vh.txvserver_wfcx_item_wfdd.setText(carIll.WFDZ);
		vh.txvserver_wfcx_item_wfnr.setText(carIll.WFNR);
		vh.txvserver_wfcx_item_fkje.setText(carIll.FKJE);
		vh.txvserver_wfcx_item_wfjf.setText(carIll.WFJFS);
		
		return view;
	}

	class ViewHolder{
		LinearLayout llserver_wfcx_item;
		TextView txvserver_wfcx_item_wfsj;
		TextView txvserver_wfcx_item_wfdd;
		TextView txvserver_wfcx_item_wfnr;
		TextView txvserver_wfcx_item_fkje;
		TextView txvserver_wfcx_item_wfjf;
		TextView txvserver_wfcx_item_xh;
		ImageView imgserver_wfcx_item_chk;
	}

	private OnClickListener llserver_wfcx_item_onClicked(){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageView imgserver_wfcx_item_chk=(ImageView)v.getTag();
				if (imgserver_wfcx_item_chk.getTag() instanceof CarIllegal) {
					CarIllegal carIll=(CarIllegal)imgserver_wfcx_item_chk.getTag();
					// Only GONE counts as unticked; a VISIBLE or INVISIBLE mark takes the else
					// branch and is hidden.
					if (imgserver_wfcx_item_chk.getVisibility()==View.GONE) {
						imgserver_wfcx_item_chk.setVisibility(View.VISIBLE);
						carIll.isChecked=true;
						AnimationSet aniSet = new AnimationSet(true);
						// The mark shrinks from three times its size to normal size around its own
						// centre over 1000 ms, and fillAfter keeps the final state.
						ScaleAnimation animation=new ScaleAnimation(3.0f, 1f, 3.0f, 1f,
				        Animation.RELATIVE_TO_SELF, 0.5f,
				        Animation.RELATIVE_TO_SELF, 0.5f);
				        animation.setDuration(1000);// 设置动画持续时间
				        animation.setFillAfter(true);
				        animation.setStartOffset(0);
				        aniSet.addAnimation(animation);
				        imgserver_wfcx_item_chk.startAnimation(aniSet);
					}else {
						imgserver_wfcx_item_chk.setVisibility(View.GONE);
						carIll.isChecked=false;
					}
				}
			}
		};
	}
	
}
