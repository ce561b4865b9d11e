/*
 * Lists the user's bound cars from the server, with a placeholder entry (id "new") appended last
 * for adding a car. Pull-down refresh and the reload bar both lead to loadDataFromServer. It
 * refills the same ArrayList in place, so the adapter built in initData keeps working on it.
 * Results from the bind screen and the payment screen patch the list locally instead of reloading
 * it.
 */
package com.obvotix.page.person;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvotix.adapter.PersonCarMgrAdapter;
import com.obvotix.entity.CarInfo;
import com.obvotix.entity.ConstValue;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;

import java.util.ArrayList;

/**
 * 个人中心 -- 车辆信息管理
 */
public class PersonCarMgrActivity extends BaseActivity {

	/**号牌下拉刷新组件*/
    PullToRefreshListView lvperson_addcar;
    
    /**号牌*/
    ArrayList<CarInfo> arrayCarInfos;
    
    /**号牌管理适配器*/
    PersonCarMgrAdapter adapterPersonCarMgr;
	
	/**业务服务*/
	PersonService personService;	
	
	@Override
	public void onBaseCreate() {
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		setContentView(R.layout.activity_person_carmgr);		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void initConrol() {
		this.setStatusTitle("车辆管理");
		
		lvperson_addcar = (PullToRefreshListView)findViewById(R.id.lvperson_addcar);
		lvperson_addcar.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		lvperson_addcar.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadDataFromServer();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
		});
		
		setOnReload(txvReload_onClicked());
	}

	@Override
	public void initData() {
		// The placeholder is added before the adapter is set, so it shows even before the first
		// load finishes.
		arrayCarInfos = new ArrayList<CarInfo>();
		personService = new PersonService();
		addNewCar();
		
		adapterPersonCarMgr = new PersonCarMgrAdapter(mCtx, arrayCarInfos);
		lvperson_addcar.setAdapter(adapterPersonCarMgr);
		
		loadDataFromServer();	
	}
	
	/**
	 * 添加新车位
	 */
	private void addNewCar(){
		CarInfo carInfo = new CarInfo();
		// The id "new" marks the add-car slot, which is kept last in the list.
		carInfo.szCarId = "new";
		arrayCarInfos.add(carInfo);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(resultCode == RESULT_OK){
    		// RQ_BINDING_CAR returns a newly bound or an edited car (its old entry removed), which
    		// is inserted at the top so the placeholder stays last.
    		if(requestCode == ConstValue.RQ_BINDING_CAR){//绑定新车后刷新车辆信息
    			CarInfo carInfo = (CarInfo)data.getSerializableExtra("carInfo");
    			// Iterating backwards lets remove(i) run without skipping entries; the returned
    			// car must carry a non-null id, because equals is called on it.
    			for (int i = arrayCarInfos.size() - 1; i >= 0; i--) if (carInfo.szCarId.equals(arrayCarInfos.get(i).szCarId)) arrayCarInfos.remove(i);
    			arrayCarInfos.add(0, carInfo);
    			adapterPersonCarMgr.notifyDataSetChanged();
    		}else if(requestCode == ConstValue.RQ_QUERY_ZZJF){//车辆缴费后刷新车辆信息
    			if(data != null){
    				CarInfo carInfo = (CarInfo)data.getSerializableExtra("carInfo");
    				if(carInfo != null){
    					for (int i = 0; i < arrayCarInfos.size(); i++) {
    						CarInfo oldCarInfo = arrayCarInfos.get(i);
    						// Cars are matched by plate and VIN rather than id, and only the
    						// payment status and end date are copied over.
    						if(oldCarInfo.szCarNum.equals(carInfo.szCarNum) &&
    								oldCarInfo.szCarVin.equals(carInfo.szCarVin)){
    							oldCarInfo.szPayStatus = carInfo.szPayStatus;//车辆缴费后实时更新缴费状态
    							oldCarInfo.szEndDate = carInfo.szEndDate;//更新下次缴费时间
    						}
    					}
    				}
    			}
    			adapterPersonCarMgr.notifyDataSetChanged();
    		}
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * 网络连接失败 重新获取车辆信息
	 */
	private View.OnClickListener txvReload_onClicked(){		
		return new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setReloadBarVisibily(View.GONE);
                // Starts a refresh on the list, so the data is fetched again through the refresh
                // listener.
                lvperson_addcar.setRefreshing();
            }
        };
	}
	
	/**
	 * 从服务端加载车辆信息数据
	 */
	private void loadDataFromServer(){
		mProgressDlg.showDialog(new EventsInProgressDlg() {
			@Override
			public Object doInBackground(String... arg0) {
				return personService.queryBindingCar();//查询车辆绑定信息
			}
			
			@Override
			public void onMainExecute(Object result) {
				hiddenLoadingImg();
				// Any non-list result, including null, keeps the old list and shows the reload
				// bar; onRefreshComplete runs in both cases, so the pull header is released.
				if(result instanceof ArrayList<?>){
					arrayCarInfos.clear();
					ArrayList<CarInfo> arrayCars = (ArrayList<CarInfo>)result; 
					arrayCarInfos.addAll(arrayCars);
					// The server list is copied into the adapter's own list and the placeholder is
					// re-appended, so it stays last after every reload.
					addNewCar();
					adapterPersonCarMgr.notifyDataSetChanged();
				}else{
					setReloadBarVisibily(View.VISIBLE);
				}
				lvperson_addcar.onRefreshComplete();
			}
		}, false);
	}
}
