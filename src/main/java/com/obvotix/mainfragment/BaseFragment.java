/*
 * Base fragment that builds its view through three subclass hooks, which onCreateView calls in a
 * fixed order: setView inflates, initControl finds and wires widgets, and initData fills them.
 * onCreate stores the activity as mCtx and creates mProgressDlg, so both are ready before the
 * hooks run. onResume and onPause report to Baidu's StatService.
 */
package com.obvotix.mainfragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvotix.utils.ProgressDlg;

public	abstract 	class	BaseFragment extends Fragment{
	
	protected Context mCtx=null;
	protected View	view;
	protected	ProgressDlg	mProgressDlg;
	
	public abstract View setView(LayoutInflater inflater);
	public abstract void initControl(View view);	
	public abstract void initData(View view);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx=getActivity();
		mProgressDlg=new ProgressDlg(mCtx);
	}	

	@Override
	public void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=setView(inflater);
	
		initControl(view);
		initData(view);
		return view;
	}	
	
	@Override
	public	void	onSaveInstanceState(Bundle outState){
	    // Puts only a fixed placeholder entry into the bundle and does not call super.
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE" );	
	}
	
	protected void startIntent(Class<?> cls)
	{
		Intent	intent=new  Intent(mCtx, cls);
		mCtx.startActivity(intent);
	}
	
	protected	TextView findTextViewById(	int	nResId){
		// Uses the view that onCreateView stored, so it works only after setView has run.
		return	(TextView)view.findViewById(nResId);
	}

}
