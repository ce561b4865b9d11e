/*
 * Violation lookup form. The user gives a plate number, the last four characters of the vehicle
 * identification code, an area prefix and a vehicle type, and the query then runs through the
 * progress dialog. Area and type come from ServerService lists shown in DropdownViews. Typing in
 * the plate field uppercases it and refills a suggestion dropdown. Picking a suggestion, or
 * passing a CarNum extra, fills the form from a CarInfo. isInitLoad is raised around these
 * code-driven fills so the text watcher skips its lookup. A non-empty result opens
 * ServerWfcxDetailActivity for a result; an empty or non-list result shows a message.
 */
package com.obvotix.page.server;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valnebex.db.SimpleStorage;
import com.obvotix.common.DropdownView;
import com.obvotix.entity.CarIllegal;
import com.obvotix.entity.CarInfo;
import com.obvotix.entity.CodeName;
import com.obvotix.entity.ConstValue;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policetreasury.MainActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.ServerService;
import com.obvotix.utils.Utility;
import com.obvotix.utils.ValidateUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ServerWfcxActivity extends BaseActivity {
	
	EditText edtserver_wfcx_cp;
	EditText edtserver_wfcx_clsbm;
	EditText edtserver_wfcx_area;
	EditText edtserver_wfcx_qclx;
	Button btnserver_wfcx_query;

	LinearLayout llserver_wfcx_area;
	LinearLayout llserver_wfcx_qclx;

	DropdownView dropdownArea;
	DropdownView dropdownType;
	DropdownView dropdownCarNum;
	
	ArrayList<CodeName> arraysCarAreas;
	ArrayList<CodeName> arraysCarTypes;
	ArrayList<CodeName> arrayCarNums;
	
	ServerService serverService;
	
	@Override
	public void onBaseCreate() {
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		setContentView(R.layout.activity_server_wfcx);
	}

	@Override
	public void initConrol() {
		//头部
		setStatusTitle("违法查询");
		
		//号牌号码
		edtserver_wfcx_cp=findEditTextViewById(R.id.edtserver_wfcx_cp);
		// Each edit goes through txtChanged, which uppercases the plate and refreshes the
		// suggestions.
		edtserver_wfcx_cp.addTextChangedListener(txtChanged);
		//车辆识别码
		edtserver_wfcx_clsbm=findEditTextViewById(R.id.edtserver_wfcx_clsbm);
		//车辆所属地域
		edtserver_wfcx_area=findEditTextViewById(R.id.edtserver_wfcx_area);
		//汽车类型
		edtserver_wfcx_qclx=findEditTextViewById(R.id.edtserver_wfcx_qclx);
		
		//查询按钮
		btnserver_wfcx_query=findButtonViewById(R.id.btnserver_wfcx_query);
		btnserver_wfcx_query.setOnClickListener(btnserver_wfcx_query_onClicked());
		
		//车辆所属地域 布局
		llserver_wfcx_area=findLinearLayoutViewById(R.id.llserver_wfcx_area);
		llserver_wfcx_area.setOnClickListener(llserver_wfcx_area_onClicked());
		//汽车类型 布局
		llserver_wfcx_qclx=findLinearLayoutViewById(R.id.llserver_wfcx_qclx);
		llserver_wfcx_qclx.setOnClickListener(llserver_wfcx_qclx_onClicked());
	}

	/**
	 * True only while setCarInfoData writes fields from code, so txtChanged does not query
	 * ServerService and pop up suggestions for text the user did not type.
	 */
	boolean isInitLoad;
	@Override
	public void initData() {
		serverService=new ServerService();
		arraysCarAreas = serverService.queryCarArea();
		arraysCarTypes = serverService.queryCarType();
		
		// txtChanged clears and refills this same list in place, then calls notifyDataSetChanged
		// on the dropdown built from it, so the field must keep pointing at this instance.
		arrayCarNums=new ArrayList<CodeName>();

		dropdownArea = new DropdownView(mCtx, llserver_wfcx_area, arraysCarAreas);
		dropdownArea.setOnDropdownItemSelected(event_DropArea_onItemSelected());
		
		dropdownType = new DropdownView(mCtx, llserver_wfcx_qclx, arraysCarTypes);
		dropdownType.setOnDropdownItemSelected(event_DropType_onItemSelected());
		
		dropdownCarNum=new DropdownView(mCtx, edtserver_wfcx_cp, arrayCarNums,false);
		dropdownCarNum.setOnDropdownItemSelected(event_dropdownCarNum_onItemSelected());

		// Both fields default to the first list entry, and get(0) throws IndexOutOfBoundsException
		// if a query returns an empty list. Only the type dropdown gets a selected code; the area
		// is read back from its text field when querying.
		edtserver_wfcx_area.setText(arraysCarAreas.get(0).szName);
		edtserver_wfcx_qclx.setText(arraysCarTypes.get(0).szName);
		dropdownType.setSelectedCode(arraysCarTypes.get(0).szCode);
		
		String szCarNum = mIntent.getStringExtra("CarNum");
		// "无" is treated like no plate. For the extra "云A12345", the area becomes "云" and the
		// lookup number becomes "A12345".
		if(!TextUtils.isEmpty(szCarNum) && !szCarNum.equals("无")){
			isInitLoad=true;
			String szCarArea=szCarNum.substring(0,1);
			String szNum=szCarNum.substring(1);
			
			CarInfo carInfo = serverService.queryCarInfoByAreaNum(szCarArea,szNum);
			// The area comes from the extra, not from carInfo, so it is set even when no stored
			// car is found.
			edtserver_wfcx_area.setText(szCarArea);
			setCarInfoData(carInfo);
			
			isInitLoad=false;
		}
	}

	/**
	 * 车辆所属地域 弹框
	 */
	private View.OnClickListener llserver_wfcx_area_onClicked(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dropdownArea.showDropdown();
			}
		};
	}
	/**
	 * 车辆所属地域 选择
	 */
	private DropdownView.EventOnDropdownItemSelected event_DropArea_onItemSelected() {
		return new DropdownView.EventOnDropdownItemSelected() {
			@Override
			public void onItemSelected(CodeName dropdown) {
				edtserver_wfcx_area.setText(dropdown.szName);
			}
		};
	}
	
	/**
	 * 汽车类型 弹框
	 */
	private View.OnClickListener llserver_wfcx_qclx_onClicked(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dropdownType.showDropdown();
			}
		};
	}
	/**
	 * 汽车类型 选择
	 */
	private DropdownView.EventOnDropdownItemSelected event_DropType_onItemSelected() {
		return new DropdownView.EventOnDropdownItemSelected() {
			@Override
			public void onItemSelected(CodeName dropdown) {
				edtserver_wfcx_qclx.setText(dropdown.szName);
			}
		};
	}
	
	/**
	 * 根据输入内容，筛选下拉匹配
	 */
	TextWatcher txtChanged=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The field text is read, not s. If uppercasing changes it, setText re-enters this
			// method with text that is already uppercase, which stops the recursion. Both passes
			// then run the lookup. The cursor is moved to the end because setText resets it. For
			// example, "a1" becomes "A1".
			String szTxt=edtserver_wfcx_cp.getText().toString();
			String szUpper = szTxt.toUpperCase(Locale.getDefault());
			if(!szUpper.equals(szTxt)){
				edtserver_wfcx_cp.setText(szUpper);
				edtserver_wfcx_cp.setSelection(szUpper.length());
			}
			
			if(!isInitLoad){
				// Clearing the field leaves the last suggestions in the list; the dropdown is
				// neither emptied nor hidden.
				if(!TextUtils.isEmpty(szUpper)){
					ArrayList<CodeName> arrays = serverService.queryBlurCarNum(edtserver_wfcx_area.getText().toString(), 
							szUpper);
					arrayCarNums.clear();
					arrayCarNums.addAll(arrays);
					// The dropdown is opened only if it is not already showing, so it is not
					// reopened on every keystroke.
					if(!dropdownCarNum.getIsShowed())
						dropdownCarNum.showDropdown();
					
					dropdownCarNum.notifyDataSetChanged();
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private DropdownView.EventOnDropdownItemSelected event_dropdownCarNum_onItemSelected() {
		return new DropdownView.EventOnDropdownItemSelected() {
			@Override
			public void onItemSelected(CodeName codeName) {
				// The suggestion's code is used as the CarInfo id.
				CarInfo carInfo = serverService.queryCarInfoById(codeName.szCode);
				// The flag wraps the fill so the plate setText inside setCarInfoData does not
				// start a new suggestion lookup.
				isInitLoad=true;
				setCarInfoData(carInfo);
				isInitLoad=false;
			}
		};
	}
	/**
	 * A null carInfo leaves the form unchanged. The type is matched by code through a linear scan;
	 * if no code matches, the type field keeps its previous value.
	 */
	private void setCarInfoData(CarInfo carInfo){
		if(carInfo!=null){
			edtserver_wfcx_cp.setText(carInfo.szCarNum);//自动填充车牌号码
			edtserver_wfcx_cp.setSelection(carInfo.szCarNum.length());
			
			for(int i=0;i<arraysCarTypes.size();++i){
				CodeName cn=arraysCarTypes.get(i);
				if(cn.szCode.equals(carInfo.szCarType)){
					edtserver_wfcx_qclx.setText(cn.szName);//自动填充车辆类型
					dropdownType.setSelectedCode(cn.szCode);//自动填充车辆类型
					break;
				}
			}
			
			edtserver_wfcx_clsbm.setText(carInfo.szCarVin4);//自动填充车辆识别码
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			if(requestCode==ConstValue.RQ_WFCX_REQUEST){
				MainActivity activityMain = GlobalSetting.activityMain;
			}
		}
	}
	/**
	 * 搜索 点击
	 */
	private View.OnClickListener btnserver_wfcx_query_onClicked(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String szArea=edtserver_wfcx_area.getText().toString();
				String szCp=edtserver_wfcx_cp.getText().toString();
				final String szSbm=edtserver_wfcx_clsbm.getText().toString();
				// The full plate is the area prefix plus the typed part. For example, "云" and
				// "A12345" give "云A12345".
				final String szCarNum=szArea+szCp;
				// The checks run in order, and only the first failure is shown: a plate shorter
				// than 6 characters, then a plate rejected by ValidateUtils.isCarNum, then a code
				// that is not exactly 4 characters.
				if(TextUtils.isEmpty(szCp) || szCp.length()<6){
					Utility.ToastMake(mCtx, "请输入完整的车牌号");
				}else if(!ValidateUtils.isCarNum(szCp)){
					Utility.ToastMake(mCtx, "请输入正确的车牌号");
				}else if(TextUtils.isEmpty(szSbm) || szSbm.length()!=4){
					Utility.ToastMake(mCtx, "请输入车辆识别码后4位");
				}else{
					// The history update, the saved recent plate and RESULT_OK all happen before
					// the lookup, whatever its outcome.
					serverService.updateCarHistoryQuery(szArea, szCp, dropdownType.getSelectedCode(), szSbm);
					
					//保存最近查询的车牌号
					SimpleStorage.saveData(mCtx, "recentlyQuery", szArea+szCp);
					
                    setResult(Activity.RESULT_OK);
                    
                    mProgressDlg.showDialog(new EventsInProgressDlg() {
						@Override
						public Object doInBackground(String... params) {
							// The selected type code is read again here rather than captured, so
							// it reflects the dropdown's state when this runs.
							return serverService.queryCarIllegal(szCarNum,dropdownType.getSelectedCode(),szSbm);
						}
						
						@Override
						public void onMainExecute(Object result) {
							// Any result that is not an ArrayList, including null, is handled as a
							// failure and shows serverService.ERROR_MSG.
							if(result instanceof ArrayList<?>){
								@SuppressWarnings("unchecked")
								ArrayList<CarIllegal> arrayCarIllegals = (ArrayList<CarIllegal>)result;
								if(arrayCarIllegals.size() == 0){
									Utility.showMessage(mCtx, "---未查询到违章信息---");
								}else{
									// The violation list and the full plate go to the detail
									// screen. It is started with RQ_WFCX_REQUEST, the code
									// onActivityResult checks.
									Intent intent = new Intent(mCtx, ServerWfcxDetailActivity.class);
			                        intent.putExtra("arrayCarIllegals", arrayCarIllegals);
			                        intent.putExtra("carNum", szCarNum);
			                        ((Activity)mCtx).startActivityForResult(intent, ConstValue.RQ_WFCX_REQUEST);
								}
							}else{
								Utility.showMessage(mCtx, serverService.ERROR_MSG);
							}
						}
					});
				}
			}
		};
	}
}
