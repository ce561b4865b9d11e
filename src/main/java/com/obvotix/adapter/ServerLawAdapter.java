/*
 * Lists SimpleNews items as rows with an image, a title and a subtitle. Views are cached in a
 * ViewHolder stored in the row's tag. The image is loaded from the item's szURL through
 * ImageLoadingUtils each time a row is bound.
 */
package com.obvotix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotix.entity.SimpleNews;
import com.obvotix.policingcollection.R;
import com.obvotix.utils.ImageLoadingUtils;

import java.util.ArrayList;

public class ServerLawAdapter extends NewBaseAdapter {

	private Context mCtx;
	private ArrayList<SimpleNews> arraySimpleNews;
	
	public ServerLawAdapter(Context ctx,
			ArrayList<SimpleNews> arraySimpleNews) {
		super();
		this.arraySimpleNews = arraySimpleNews;
		this.mCtx=ctx;
		// The context is handed to the base class before any row is built, since the row views
		// come from the base class's layout helper.
		super.setInflater(mCtx);
	}
	
	@Override
	public int getCount() {
		return arraySimpleNews.size();
	}

	@Override
	public Object getItem(int position) {
		return  arraySimpleNews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleNews simpleNew=arraySimpleNews.get(position);
		ViewHolder vh;
		View view=getView(R.layout.item_server_law);
		// A view with no tag is new, so its three child views are looked up once and kept in the
		// tag for later binds.
		if (view.getTag()==null) {
			vh=new ViewHolder();
			vh.imgitemlaw=getImageViewById(R.id.imgitemlaw);
			vh.txvitemlaw_title=getTextViewById(R.id.txvitemlaw_title);
			vh.txvitemlaw_subtitle=getTextViewById(R.id.txvitemlaw_subtitle);
			view.setTag(vh);
		}else {
			vh=(ViewHolder)view.getTag();
		}
		
		vh.txvitemlaw_title.setText(simpleNew.szTitle);
		vh.txvitemlaw_subtitle.setText(simpleNew.szSubTitle);
		// The image is requested again on every bind, so a reused row shows the picture for its
		// current item.
		ImageLoadingUtils.loadingImage(vh.imgitemlaw, simpleNew.szURL);
		return view;
	}
	
	class ViewHolder{
		ImageView imgitemlaw;
		TextView txvitemlaw_title;
		TextView txvitemlaw_subtitle;
	}

}
