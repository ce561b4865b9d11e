/*
 * Shows license records in a list, one row per LicenseInfo with its name and archive number. The
 * row view comes from the base class's layout helper, and a ViewHolder kept in the view's tag
 * saves the lookup of the two TextViews.
 */
package com.obvotix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvotix.entity.LicenseInfo;
import com.obvotix.policingcollection.R;

import java.util.ArrayList;

public class PersonLicenseMgrAdapter extends NewBaseAdapter {

	ArrayList<LicenseInfo> arrayLicenseInfo;
	public PersonLicenseMgrAdapter(Context ctx,ArrayList<LicenseInfo> arrayLicenseInfo) {
		super();
		setInflater(ctx);
		this.arrayLicenseInfo=arrayLicenseInfo;
	}

	@Override
	public int getCount() {
		return arrayLicenseInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayLicenseInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LicenseInfo li=arrayLicenseInfo.get(position);
		ViewHolder vh;
		View view=getView(R.layout.item_person_license);
		// A view without a tag has not been bound before, so its TextViews are found once and
		// cached in the tag; a tagged view reuses them.
		if (view.getTag()==null) {
			vh=new ViewHolder();
			vh.txvperson_license_xm=(TextView)view.findViewById(R.id.txvperson_license_xm);
			vh.txvperson_license_dabh=(TextView)view.findViewById(R.id.txvperson_license_dabh);
			view.setTag(vh);
		}else {
			vh=(ViewHolder)view.getTag();
		}
		
		vh.txvperson_license_xm.setText(li.szName);
		vh.txvperson_license_dabh.setText(li.szArchives);
		return view;
	}

	class ViewHolder{
		TextView txvperson_license_xm;
		TextView txvperson_license_dabh;
	}
}
