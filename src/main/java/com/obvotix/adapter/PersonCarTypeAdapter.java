/*
 * Lists car types for a picker screen in which single-character names are index headers and longer
 * names are rows that expand. Tapping an expandable row toggles a three-column grid of brand
 * types. The grid is filled from PersonService.queryCarBrandTypes using the car type's code. Each
 * brand CodeName keeps its parent CarType in obj. Tapping a filled cell sends
 * "typeName(brandName)" back to the host activity as the "carSelected" extra with RESULT_OK, then
 * finishes that activity.
 */
package com.obvotix.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvotix.entity.CarType;
import com.obvotix.entity.CodeName;
import com.obvotix.page.person.PersonCarTypeSelectedActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;
import com.obvotix.utils.Utility;

import java.util.ArrayList;

public class PersonCarTypeAdapter extends NewBaseAdapter{

	Context mCtx;
	PersonCarTypeSelectedActivity activityPersonCarTypeSel;
	ArrayList<CarType> arrayCarTypes;
	PersonService personService;
	public PersonCarTypeAdapter(Context ctx,ArrayList<CarType> arrayCarTypes) {
		super();
		mCtx =ctx;
		this.arrayCarTypes =arrayCarTypes;
		// The context must be the PersonCarTypeSelectedActivity itself; any other context makes
		// this cast throw ClassCastException, and the cell click listener needs this reference to
		// return its result.
		this.activityPersonCarTypeSel=(PersonCarTypeSelectedActivity)mCtx;
		personService=new PersonService();
	}


	@Override
	public int getCount() {
		return arrayCarTypes.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayCarTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// A one-character name marks an index header row, so reporting it disabled keeps the list
		// from treating headers as selectable items.
		if (arrayCarTypes.get(position).getName().length()==1) {
			return false;
		}
		return super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarType carType=arrayCarTypes.get(position);
		String item=carType.getName();
		// A new view and holder are built on every call, so a row's expanded grid exists only
		// inside the view instance that was returned.
		ViewHolder viewHolder = new ViewHolder();
		View view=null;
		if (item.length()==1) {
			view=LayoutInflater.from(mCtx).inflate(R.layout.item_person_cartype_index, null);
			viewHolder.indexTv=(TextView)view.findViewById(R.id.indexTv);
		}
		else {
			view=LayoutInflater.from(mCtx).inflate(R.layout.item_person_cartype_selected, null);
			viewHolder.itemTv=(TextView)view.findViewById(R.id.itemTv);
			viewHolder.llcartypeselected=(LinearLayout)view.findViewById(R.id.llcartypeselected);
			viewHolder.llcartypeselected.setOnClickListener(llcartypeselected_onClicked());
			viewHolder.tlcarselected=(TableLayout)view.findViewById(R.id.tlcarselected);
			// The tag packs the car type at index 0 and its grid at index 1; the click listener
			// reads them back by these positions, so the order must stay in step.
			ArrayList<Object> params=new ArrayList<>();
			params.add(carType);
			params.add(viewHolder.tlcarselected);
			viewHolder.llcartypeselected.setTag(params);
		}

        if(item.length()==1){
			viewHolder.indexTv.setText(arrayCarTypes.get(position).getName());
        }else{
			viewHolder.itemTv.setText(arrayCarTypes.get(position).getName());
        }
        return view;
	}

	private class ViewHolder{
		TextView indexTv;
		TextView itemTv;
		LinearLayout llcartypeselected;
		TableLayout tlcarselected;
	}
	
	private OnClickListener llcartypeselected_onClicked(){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Header rows never get this tag, and the check keeps a view without the expected
				// tag from being cast.
				if (v.getTag() instanceof ArrayList<?>) {
					@SuppressWarnings("unchecked")
					ArrayList<Object> params=(ArrayList<Object>)v.getTag();
					CarType carType=(CarType)params.get(0);
					TableLayout tly=(TableLayout)params.get(1);
					loadTableLayoutRow(carType, tly);
				}
			}
		};
	}
	
	@SuppressLint("NewApi")
	private void loadTableLayoutRow(CarType carType,TableLayout tly){
		// An empty table means the row is collapsed, so it is filled; a filled table is cleared
		// instead, which makes each tap toggle the grid.
		if (tly.getChildCount()==0) {
			ArrayList<CodeName> arrayCodeNames= personService.queryCarBrandTypes(carType.getCode());
			// Storing the parent type in each entry lets the cell click listener build the result
			// text from the CodeName tag alone.
			for (CodeName c : arrayCodeNames) {
				c.obj=carType;
			}
			// Ceiling division gives the number of three-cell rows, for example 7 brands gives 7/3
			// = 2, and 2*3 is not 7, so there are 3 rows.
			int nLen=arrayCodeNames.size()/3;
			if (nLen*3!=arrayCodeNames.size()) {
				nLen++;
			}
			int nIndex=0,nIndex1,nIndex2;
			CodeName cn;
			for (int i = 0; i < nLen; i++) {
				TableRow tr=new TableRow(mCtx);
				tr.setGravity(Gravity.CENTER);
				int nHightdp=46;
				// A fixed 46dp row height is converted to pixels for the current screen density.
				nHightdp=Utility.dip2px(mCtx, nHightdp);
				TableRow.LayoutParams layoutParam=new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,nHightdp);
				tr.setLayoutParams(layoutParam );
				// Zero width with weight 1 makes the three cells share the row width equally; one
				// params object is reused for all three.
				TableRow.LayoutParams lp=new TableRow.LayoutParams(0,nHightdp);
				lp.weight=1;
				
				tly.addView(tr);
				nIndex1=nIndex++;
				// The first cell of row i reads index 3i, which is below the list size whenever i
				// < nLen, so this entry is never null and has no null check.
				cn=getCodeName(arrayCodeNames,nIndex1);
				TextView txv1=new TextView(mCtx);
				txv1.setTag(cn);
				txv1.setLayoutParams(lp);
				txv1.setGravity(Gravity.CENTER);
				txv1.setMinHeight(nHightdp);
				txv1.setBackground(mCtx.getResources().getDrawable(R.drawable.shape_thinborder_with_pressedeffect));
				txv1.setTextColor(mCtx.getResources().getColor(R.color.black));
				txv1.setBackground(mCtx.getResources().getDrawable( R.drawable.shape_thin_border ));
				txv1.setText(cn.szName);
				tr.addView(txv1);
				
				
				nIndex2=nIndex++;
				cn=getCodeName(arrayCodeNames,nIndex2);
				// The second and third cells can run past the end of the list (indexes 7 and 8 in
				// the 7-brand case); an empty CodeName then leaves the cell blank.
				if (cn==null) {
					cn=new CodeName();
				}
				TextView txv2=new TextView(mCtx);
				txv2.setLayoutParams(lp);
				txv2.setGravity(Gravity.CENTER);
				txv2.setMinHeight(nHightdp);
				txv2.setTextColor(mCtx.getResources().getColor(R.color.black));
				// A blank cell gets no tag, so its click listener later finds no CodeName and does
				// nothing.
				if (!TextUtils.isEmpty(cn.szName)) {
					txv2.setTag(cn);
					txv2.setBackground(mCtx.getResources().getDrawable(R.drawable.shape_thinborder_with_pressedeffect));
					txv2.setText(cn.szName);
				}
				tr.addView(txv2);
				
				nIndex2=nIndex++;
				cn=getCodeName(arrayCodeNames,nIndex2);
				if (cn==null) {
					cn=new CodeName();
				}
				TextView txv3=new TextView(mCtx);
				txv3.setMinHeight(nHightdp);
				txv3.setLayoutParams(lp);
				txv3.setGravity(Gravity.CENTER);
				txv3.setTextColor(mCtx.getResources().getColor(R.color.black));
				if (!TextUtils.isEmpty(cn.szName)) {
					txv3.setTag(cn);
					txv3.setBackground(mCtx.getResources().getDrawable(R.drawable.shape_thinborder_with_pressedeffect));
					txv3.setText(cn.szName);
				}
				tr.addView(txv3);
				
				txv1.setOnClickListener(txvCarType_onClicked());
				txv2.setOnClickListener(txvCarType_onClicked());
				txv3.setOnClickListener(txvCarType_onClicked());
			}
			
		}else {
			tly.removeAllViews();
		}
	}
	
	private OnClickListener txvCarType_onClicked(){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only cells built from real brand entries carry a CodeName tag with a CarType in
				// obj.
				if (v.getTag() instanceof CodeName) {
					CodeName cn=(CodeName)v.getTag();
					if (cn.obj instanceof CarType) {
						CarType ct=(CarType)cn.obj;
						// For example, type "Sedan" with brand "A" produces "Sedan(A)".
						String szSel=ct.getName()+"("+cn.szName+")";
						Intent intent=new Intent();
						intent.putExtra("carSelected", szSel);
						activityPersonCarTypeSel.setResult(Activity.RESULT_OK,intent);
						activityPersonCarTypeSel.finish();
					}
				}
			}
		};
	}
	
	/**
	 * Returns null for an index past the end instead of throwing, which the padding cells rely on.
	 */
	private CodeName getCodeName(ArrayList<CodeName> arrayCodeNames,int nIndex){
		CodeName cn=null;
		if (arrayCodeNames.size()>nIndex) {
			cn=arrayCodeNames.get(nIndex);
		}
		return cn;
	}
}
