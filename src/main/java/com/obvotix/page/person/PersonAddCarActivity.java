/*
 * Lets the user bind a new vehicle, or edit one passed in under the "carInfo" extra, then submits
 * it and returns the saved record to the caller. initConrol finds the views and wires the
 * listeners. initData must run after it, because it builds the dropdowns on those layouts, fills
 * in defaults and, when editing, overwrites them from the passed car. The plate and VIN fields are
 * forced to upper case as the user types, and the ID field upper-cases x. On the bind button,
 * getCarInfo reads the form and validateInput checks it; the service call then runs in the
 * progress dialog's background step, and its result is handled on the main thread.
 */
package com.obvotix.page.person;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obvotix.common.DropdownView;
import com.obvotix.entity.CarInfo;
import com.obvotix.entity.CodeName;
import com.obvotix.entity.ConstValue;
import com.obvotix.entity.SimpleReturn;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;
import com.obvotix.services.ServerService;
import com.obvotix.utils.Utility;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 个人中心 -- 绑定车辆
 */
public class PersonAddCarActivity extends BaseActivity {
	
	/**车辆信息*/
	CarInfo mCarInfo;
	/**业务服务*/
	PersonService personService;
	/**通用服务*/
	ServerService serverService;
	/**车辆归属地字典*/
	ArrayList<CodeName> arraysCarAreas;
	/**车辆类型字典*/
	ArrayList<CodeName> arraysCarTypes;
	/**号牌数*/
	ArrayList<CodeName> arrayCarNums;
	/**车辆所有者类型*/
	ArrayList<CodeName> arrayOwnerTypes;
	
	/**号牌地区下拉框*/
	DropdownView dropdownArea;
	/**车辆类型下拉框*/
	DropdownView dropdownType;
	/**号牌数下拉框*/
	DropdownView dropdownCarNum;
	/**车辆所有者类型*/
	DropdownView dropdownOwnerType;
	
	/**车牌输入框*/
	EditText edtperson_carbind_cp;
	/**车辆识别代码*/
	EditText edtperson_carbind_clsbm;
	/**归属地输入框*/
	EditText edtperson_carbind_area;
	/**车辆类型*/
	EditText edtperson_carbind_qclx;
	/**车辆所有者类型*/
	EditText edtperson_carbind_clsyzlx;
	/**车辆所有者姓名*/
	EditText edtperson_carbind_xm;
	/**身份证号码*/
	EditText edtperson_carbind_sfzhm;
	/**品牌型号输入*/
	EditText edtperson_carbind_ppjlx;
	
	LinearLayout llperson_carbind_area;
	LinearLayout llperson_carbind_qclx;
	LinearLayout llperson_carbind_clsyzlx;
	LinearLayout llperson_carbind_ppjlx;
	Button btnperson_car_binding;
	
	/**
	 * 车牌号码改变监听器
	 */
	TextWatcher txtChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Calling setText inside the watcher fires it again, but the second pass finds the
			// text already upper case, so the loop stops after one rewrite. For example, typing
			// "ab12" becomes "AB12" with the caret placed after the 2; an edit in the middle also
			// moves the caret to the end.
			String szTxt = edtperson_carbind_cp.getText().toString();
			String upperTxt = szTxt.toUpperCase(Locale.getDefault());
			if(!upperTxt.equals(szTxt)){
				edtperson_carbind_cp.setText(upperTxt);
				edtperson_carbind_cp.setSelection(upperTxt.length());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * 车辆识别代码改变监听器
	 */
	TextWatcher txtChanged_Vin = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Uses the same one-pass upper-casing as the plate watcher, applied to the VIN field.
			String szTxt = edtperson_carbind_clsbm.getText().toString();
			String upperTxt = szTxt.toUpperCase(Locale.getDefault());
			if(!upperTxt.equals(szTxt)){
				edtperson_carbind_clsbm.setText(upperTxt);
				edtperson_carbind_clsbm.setSelection(upperTxt.length());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	@Override
	public void onBaseCreate() {
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		setContentView(R.layout.activity_person_addcar);
	}

	@Override
	public void initConrol() {
		this.setStatusTitle("绑定新车辆");
		
		// Null when binding a new car; a non-null value puts initData into edit mode and keeps its
		// id for getCarInfo.
		mCarInfo = (CarInfo)mIntent.getSerializableExtra("carInfo");
		edtperson_carbind_cp = findEditTextViewById(R.id.edtperson_carbind_cp);
		edtperson_carbind_cp.addTextChangedListener(txtChanged);
		edtperson_carbind_clsbm = findEditTextViewById(R.id.edtperson_carbind_clsbm);
		edtperson_carbind_clsbm.addTextChangedListener(txtChanged_Vin);
		edtperson_carbind_area = findEditTextViewById(R.id.edtperson_carbind_area);
		edtperson_carbind_qclx = findEditTextViewById(R.id.edtperson_carbind_qclx);
		edtperson_carbind_clsyzlx = findEditTextViewById(R.id.edtperson_carbind_clsyzlx);
		edtperson_carbind_xm = findEditTextViewById(R.id.edtperson_carbind_xm);
		edtperson_carbind_sfzhm = findEditTextViewById(R.id.edtperson_carbind_sfzhm);
		// Upper-cases any x in the inserted chunk, so a typed lower-case x is stored as "X"; input
		// without X passes through unchanged.
		edtperson_carbind_sfzhm.setFilters(new InputFilter[]{new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if(!TextUtils.isEmpty(source)){
					String strSrc = source.toString();
					int len = strSrc.length();
					for (int i = 0; i < len; i++) {
						char c = strSrc.charAt(i);
						if(c == 'X' || c == 'x'){
							// The replace covers the whole inserted chunk, so pasting "12x4x"
							// yields "12X4X". If only a capital X was found, the replace changes
							// nothing and the loop still stops at the first hit.
							source = strSrc.replace('x', 'X');
							break;
						}
					}
				}
				return source;
			}
		}});
		edtperson_carbind_ppjlx = findEditTextViewById(R.id.edtperson_carbind_ppjlx);
		
		btnperson_car_binding = findButtonViewById(R.id.btnperson_car_binding);
		btnperson_car_binding.setOnClickListener(btnperson_car_binding_onClicked());
		llperson_carbind_area = findLinearLayoutViewById(R.id.llperson_carbind_area);
		llperson_carbind_area.setOnClickListener(llperson_carbind_area_onClicked());
		llperson_carbind_qclx = findLinearLayoutViewById(R.id.llperson_carbind_qclx);
		llperson_carbind_qclx.setOnClickListener(llperson_carbind_qclx_onClicked());
		llperson_carbind_clsyzlx = findLinearLayoutViewById(R.id.llperson_carbind_clsyzlx);
		llperson_carbind_clsyzlx.setOnClickListener(llperson_carbind_clsyzlx_onClicked());
		llperson_carbind_ppjlx = findLinearLayoutViewById(R.id.llperson_carbind_ppjlx);
		llperson_carbind_ppjlx.setOnClickListener(llperson_carbind_ppjlx_onClicked());
	}

	@Override
	public void initData() {
		personService = new PersonService();
		serverService = new ServerService();
		// Index 0 of each dictionary is used as the default below, so an empty list from the
		// service would throw there.
		arraysCarAreas = serverService.queryCarArea();
		arraysCarTypes = serverService.queryCarType();
		
		arrayCarNums = new ArrayList<CodeName>();
		
		arrayOwnerTypes = new ArrayList<CodeName>();
		// Owner types are built locally as codes "1" and "2", and "1" is the default shown.
		CodeName cn = new CodeName();
		cn.szCode = "1";
		cn.szName = "个人";
		arrayOwnerTypes.add(cn);
		
		cn = new CodeName();
		cn.szCode = "2";
		cn.szName = "机构";
		arrayOwnerTypes.add(cn);
		
		dropdownArea = new DropdownView(mCtx, llperson_carbind_area, arraysCarAreas);
		dropdownArea.setOnDropdownItemSelected(event_DropArea_onItemSelected());
		dropdownType = new DropdownView(mCtx, llperson_carbind_qclx, arraysCarTypes);
		dropdownType.setOnDropdownItemSelected(event_DropType_onItemSelected());
		dropdownOwnerType = new DropdownView(mCtx, llperson_carbind_clsyzlx, arrayOwnerTypes);
		dropdownOwnerType.setOnDropdownItemSelected(event_DropOwnerType_onItemSelected());

		// Type and owner selections are also set on the dropdowns, because getCarInfo submits
		// their codes rather than the visible text.
		edtperson_carbind_area.setText(arraysCarAreas.get(0).szName);
		edtperson_carbind_qclx.setText(arraysCarTypes.get(0).szName);
		dropdownType.setSelectedCode(arraysCarTypes.get(0).szCode);
		edtperson_carbind_clsyzlx.setText(arrayOwnerTypes.get(0).szName);
		dropdownOwnerType.setSelectedCode(arrayOwnerTypes.get(0).szCode);
		
		// Edit mode overrides the defaults. Type and owner labels are looked up from their codes,
		// so an unknown code leaves the field blank because the lookup returns "".
		if(mCarInfo != null){
			dropdownArea.setSelectedCode(mCarInfo.szCarArea);
			edtperson_carbind_area.setText(mCarInfo.szCarArea);
			edtperson_carbind_cp.setText(mCarInfo.szCarNum);
			dropdownType.setSelectedCode(mCarInfo.szCarType);
			edtperson_carbind_qclx.setText(getCarTypeByCode(mCarInfo.szCarType));
			edtperson_carbind_clsbm.setText(mCarInfo.szCarVin);
			dropdownOwnerType.setSelectedCode(mCarInfo.szOwnerType);
			edtperson_carbind_clsyzlx.setText(getOwnerCarTypeByCode(mCarInfo.szOwnerType));
			edtperson_carbind_xm.setText(mCarInfo.szOwnerName);
			edtperson_carbind_sfzhm.setText(mCarInfo.szIdCard);
			edtperson_carbind_ppjlx.setText(mCarInfo.szCarBrand);
		}
	}
	
	 @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Only the brand picker result is handled: the text under "carSelected" fills the brand
         // field. A cancelled result or null data leaves the field unchanged.
         if(resultCode == RESULT_OK){
        	 if (requestCode == ConstValue.RQ_SELECTED_CARTYPE) {
        		 if(data != null){
        			 String szValue = data.getStringExtra("carSelected");
        			 edtperson_carbind_ppjlx.setText(szValue);
        		 }
        	 }
         }
	 }
	/**
	 * 根据车辆类型编码取车辆类型名称
	 * @param szCode 车辆类型
	 * @return 车辆类型名称
	 */
	private String getCarTypeByCode(String szCode){
		// Linear search over the car-type dictionary; a null, empty or unmatched code returns "",
		// so that type field shows blank.
		if(!TextUtils.isEmpty(szCode)){
			for (CodeName cn : arraysCarTypes) {
				if(szCode.equals(cn.szCode)){
					return cn.szName;
				}
			}
		}
		return "";
	}
	
	/**
	 * 根据车辆机构类型编码取车辆机构类型名称
	 * @param szCode 车辆机构类型
	 * @return 车辆机构类型名称
	 */
	private String getOwnerCarTypeByCode(String szCode){
		// Same lookup over the two local owner types: "1" or "2" gives that entry's name, and any
		// other code gives "".
		if(!TextUtils.isEmpty(szCode)){
			for (CodeName cn : arrayOwnerTypes) {
				if(szCode.equals(cn.szCode)){
					return cn.szName;
				}
			}
		}
		return "";
	}
	
	/**
	 * 号牌地区选择事件
	 * @return 号牌地区选择事件
	 */
	private DropdownView.EventOnDropdownItemSelected event_DropArea_onItemSelected(){
		return new DropdownView.EventOnDropdownItemSelected() {
			@Override
			public void onItemSelected(CodeName dropdown) {
				// Any other area is refused with a message, and the text field keeps its previous
				// value. Since getCarInfo reads the area from that field, a refused pick never
				// reaches the submitted car.
				if("云".equals(dropdown.szName)){//目前限制了只支持云南地区车辆绑定
					edtperson_carbind_area.setText(dropdown.szName);
				}else{
					Utility.showMessage(mCtx, "目前只支持【云南】地区车辆绑定");
				}
			}
		};
	}
	
	/**
	 * 车辆类型选择事件
	 * @return 车辆类型选择事件
	 */
	private DropdownView.EventOnDropdownItemSelected event_DropType_onItemSelected(){
		return new DropdownView.EventOnDropdownItemSelected() {
			@Override
			public void onItemSelected(CodeName dropdown) {
				// Only the label is set here; getCarInfo takes the submitted code from the
				// dropdown itself.
				edtperson_carbind_qclx.setText(dropdown.szName);
			}
		};
	}
	
	/**
	 * 车辆所有者类型选择事件
	 * @return 车辆所有者类型选择事件
	 */
	private DropdownView.EventOnDropdownItemSelected event_DropOwnerType_onItemSelected(){
		return new DropdownView.EventOnDropdownItemSelected() {
			@Override
			public void onItemSelected(CodeName dropdown) {
				edtperson_carbind_clsyzlx.setText(dropdown.szName);
			}
		};
	}
	
	/**
	 * 号牌地区点击事件
	 * @return 号牌地区点击事件
	 */
	private View.OnClickListener llperson_carbind_area_onClicked(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dropdownArea.showDropdown();
			}
		};
	}
	
	/**
	 * 车辆类型点击事件
	 * @return 车辆类型点击事件
	 */
	private View.OnClickListener llperson_carbind_qclx_onClicked(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dropdownType.showDropdown();
			}
		};
	}
	
	/**
	 * 车辆所有者类型点击事件
	 * @return 车辆所有者类型点击事件
	 */
	private View.OnClickListener llperson_carbind_clsyzlx_onClicked(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dropdownOwnerType.showDropdown();
			}
		};
	}
	
	/**
	 * 品牌型号的点击事件
	 * @return  品牌型号的点击事件
	 */
	private View.OnClickListener llperson_carbind_ppjlx_onClicked(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picked brand comes back in onActivityResult under RQ_SELECTED_CARTYPE.
				Intent intent = new Intent(mCtx, PersonCarTypeSelectedActivity.class);
				((Activity)mCtx).startActivityForResult(intent, ConstValue.RQ_SELECTED_CARTYPE);
			}
		};
	}
	
	/**
	 * 点击绑定车辆点击事件
	 * @return  点击绑定车辆点击事件
	 */
	private View.OnClickListener btnperson_car_binding_onClicked(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation runs on the main thread before any dialog is shown; a failed check
				// shows a toast and nothing is sent.
				final CarInfo carInfo = getCarInfo();
				if(!validateInput(carInfo)){
					return;
				}
				mProgressDlg.showDialog(new EventsInProgressDlg() {
					
					@Override
					public Object doInBackground(String... arg0) {
						// Runs in the dialog's background step; its return value is handed to
						// onMainExecute.
						return personService.bindingCar(carInfo);
					}
					
					@Override
					public void onMainExecute(Object result) {
						// A null result ends with no message and the screen left open. On success,
						// the server id is stored on carInfo, which is returned under "carInfo",
						// the extra PersonCarMgrActivity reads for RQ_BINDING_CAR. On failure, the
						// server's message is shown and the screen stays open.
						if(result != null){
							SimpleReturn sr = (SimpleReturn)result;
							if(sr.isSuccess){
								Utility.ToastMake(mCtx, sr.szDesc);
								carInfo.szCarId = sr.szId;
								Intent i = new Intent();
								i.putExtra("carInfo", carInfo);
								setResult(RESULT_OK, i);
								finish();
							}else {
								Utility.showMessage(mCtx, sr.szDesc);
							}
						}
					}
				});
			}
		};
	}
	
	/**
	 * 根据用户输入构造车辆信息
	 * @return 车辆信息
	 */
	private CarInfo getCarInfo(){
		CarInfo carInfo = new CarInfo();
		// Keeps the edited car's id; a new car sends null and gets its id from the bind response.
		carInfo.szCarId = mCarInfo == null ? null : mCarInfo.szCarId;
		carInfo.szCarArea = edtperson_carbind_area.getText().toString();
		carInfo.szCarNum = edtperson_carbind_cp.getText().toString();
		// Type and owner type are sent as dropdown codes and the other fields as visible text; the
		// phone number is the logged-in user name, not a form field.
		carInfo.szCarType = dropdownType.getSelectedCode();
		carInfo.szCarVin = edtperson_carbind_clsbm.getText().toString();
		carInfo.szOwnerType = dropdownOwnerType.getSelectedCode();
		carInfo.szOwnerName = edtperson_carbind_xm.getText().toString();
		carInfo.szIdCard = edtperson_carbind_sfzhm.getText().toString();
		carInfo.szPhoneNum = GlobalSetting.user.LoginUserName;
		carInfo.szCarBrand = edtperson_carbind_ppjlx.getText().toString();
		return carInfo;
	}
	
	/**
	 * 验证用户输入是否完整
	 * @param carInfo 车辆信息
	 * @return true 用户输入车辆信息完整
	 */
	private boolean validateInput(CarInfo carInfo){
		// Checks run in order and stop at the first failure, so only one toast shows. A plate
		// shorter than 6 characters, such as "A1234", fails. The VIN, name and ID card only need
		// to be non-empty, and area, types and brand are not checked.
		if(TextUtils.isEmpty(carInfo.szCarNum)){
			Utility.ToastMake(mCtx, "请输入车牌号");
			return false;
		}else if(carInfo.szCarNum.length() < 6){
			Utility.ToastMake(mCtx, "请输入正确的车牌号");
			return false;
		}else if(TextUtils.isEmpty(carInfo.szCarVin)){
			Utility.ToastMake(mCtx, "请输入完整的车辆识别代码");
			return false;
		}else if(TextUtils.isEmpty(carInfo.szOwnerName)){
			Utility.ToastMake(mCtx, "请输入姓名");
			return false;
		}else if(TextUtils.isEmpty(carInfo.szIdCard)){
			Utility.ToastMake(mCtx, "请输入身份证号码");
			return false;
		}
		return true;
	}
}
