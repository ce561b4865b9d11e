/*
 * Supplies two pager tabs, each a LawServerFragment told which law menu to show through its
 * enumLawMenu field. The length of szTitles sets the page count and each tab's title.
 */
package com.obvotix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obvotix.entity.LawMenuEnum;
import com.obvotix.lawfragment.LawServerFragment;

public class ServerLawFagmentAdapter extends FragmentPagerAdapter {

	final static String[] szTitles={"新规及政策解读","律所服务"};
	public ServerLawFagmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		LawServerFragment fragment=new LawServerFragment();
		// Position 0 gets LME_ZCJD; every other position, which is only 1 with two titles, gets
		// LME_LSFW.
		if (position==0) {
			fragment.enumLawMenu=LawMenuEnum. LME_ZCJD;
		}else {
			fragment.enumLawMenu=LawMenuEnum. LME_LSFW;
		}
		return fragment;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return szTitles[position];
	}

	@Override
	public int getCount() {
		return szTitles.length;
	}

}
