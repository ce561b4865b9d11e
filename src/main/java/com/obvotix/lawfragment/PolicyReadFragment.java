/*
 * Inflates the same layout as LawServerFragment but wires no controls and loads no data, so the
 * layout shows exactly as inflated.
 */
package com.obvotix.lawfragment;

import android.view.LayoutInflater;
import android.view.View;

import com.obvotix.mainfragment.BaseFragment;
import com.obvotix.policingcollection.R;

public class PolicyReadFragment extends BaseFragment
{

	@Override
	public View setView(LayoutInflater inflater)
	{
		return inflater.inflate(R.layout.frame_server_law_server, null);
	}

	@Override
	public void initControl(View view)
	{

	}

	@Override
	public void initData(View view)
	{

	}
}
