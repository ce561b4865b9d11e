/*
 * A tab page fragment that does not own its content: it uses the "position" argument to find a
 * shared News object in TabPageIndicatorAdapter.page_news and returns that object's view. The News
 * is set up only while mIsInit is false. Its server data loads only when the page is both visible
 * and not yet loaded, and either onCreateView or setUserVisibleHint can start that load, whichever
 * first finds both conditions true. onDestroy stops the News timer.
 */
package com.obvotix.mainfragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.obvotix.adapter.TabPageIndicatorAdapter;
import com.obvotix.page.warning.News;

@SuppressLint("HandlerLeak") 
//由于  TabPageIndicatorAdapter  中的缓存思想,导致很多地方会自动调用到onCreateView,甚至在执行
//setUserVisibleHint之前,所有有时会初始化多次　
public	class		ItemFragment extends Fragment{
	private	Context	mCtx=null;
	private	News	news;	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
             
    		int nPosition=getArguments().getInt("position");    	
        	news=TabPageIndicatorAdapter.page_news.get(nPosition);      	

		    // On first setup, News gets a context and an inflater before init builds its view.
		    if(!news.mIsInit){        	
        	
	        	mCtx=getActivity();
	        	news.mInflater=LayoutInflater.from(mCtx);
	        	news.mCtx=mCtx;        	
	        	news.init();    	     	     	 	     	 	    
        					    
				if(news.view!=null){
					// A cached News view may still be attached to the FrameLayout of an earlier
					// fragment; detaching it lets this fragment return it. A parent of any other
					// type is left alone.
					ViewParent	vp=news.view.getParent();
					if(vp instanceof FrameLayout){
						FrameLayout	frmParent=(FrameLayout)vp;
						frmParent.removeView(news.view);
					}
				}
								
				if(news.mIsVisible && !news.mIsLoaded){
					news.initDataFromServer();	
				}
	        
				return	news.view;
			}else{
				if(news.view!=null){
					ViewParent	vp=news.view.getParent();
					if(vp instanceof FrameLayout){
						FrameLayout	frmParent=(FrameLayout)vp;
						frmParent.removeView(news.view);
					}
				}
				if(news.mIsVisible && !news.mIsLoaded){
					news.initDataFromServer();	
				}
				return	news.view;
			}

    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);   

    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {      
    	// Only true is recorded in mIsVisible, which is never cleared here, and super is called
    	// only for false.
    	if (isVisibleToUser)
    	{
    		int nPosition=getArguments().getInt("position");    	
    		news=TabPageIndicatorAdapter.page_news.get(nPosition);      
	        news.mIsVisible=isVisibleToUser;
    		if(news.mIsInit && !news.mIsLoaded){
    			news.initDataFromServer();
    		}  
    	}else{
	        super.setUserVisibleHint(isVisibleToUser);
	    }
	}   
    
	@Override
	public void onDestroy() {
		if (news != null)
			news.stopTimer();
		super.onDestroy();
	}

	@Override
	public	void	onSaveInstanceState(Bundle outState){
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE" );	
		super.onSaveInstanceState(outState);
	}
}
