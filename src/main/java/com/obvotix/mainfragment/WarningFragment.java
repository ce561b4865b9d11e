package com.obvotix.mainfragment;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.obvotix.adapter.TabPageIndicatorAdapter;
import com.obvotix.entity.SimpleNews;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policingcollection.R;
import com.obvotix.services.WarningService;

import java.util.ArrayList;

/**
 * 警世 tab: five news pages in a ViewPager, plus the carousel list that News shows.
 */
public class WarningFragment extends BaseFragment {

	private ViewPager vpwarning;

	@Override
	public View setView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_warning, null);
	}

	@Override
	public void initControl(View view) {
		vpwarning = (ViewPager) view.findViewById(R.id.vp_warning);
	}

	@Override
	public void initData(View view) {
		// support-v4 r7 has no child fragment manager, and the activity's manager is busy while
		// this view is created: the pager gets its adapter once the view is in place.
		view.post(new Runnable() {
			@Override
			public void run() {
				// The pages go into the activity's fragment manager, as getFragmentManager()
				// returns it.
				vpwarning.setAdapter(new TabPageIndicatorAdapter(getFragmentManager(), vpwarning));
			}
		});

		mProgressDlg.showDialog(new EventsInProgressDlg() {
			@Override
			public Object doInBackground(String... params) {
				// The carousel list is fetched in the background while the pager is set up.
				return new WarningService().queryScrollImg();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onMainExecute(Object result) {
				// instanceof is false for null, so a failed query leaves the previously stored
				// list in place.
				if (result instanceof ArrayList) {
					// The cast is unchecked: element types are not verified at runtime.
					GlobalSetting.arrayImgScrollPreReload = (ArrayList<SimpleNews>) result;
				}
			}
		}, false);
	}
}
