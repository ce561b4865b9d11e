/*
 * Wraps the per-user server calls of the app: login, password change, car binding and listing,
 * payment history, assisted-query violations, payment orders and their confirmation, driving
 * licence queries, and local car brand lookups. Most methods follow one pattern: initXmlParams
 * resets the inherited parameter set, addParam adds a funcid plus fields, a request helper sends
 * it, and the reply is parsed as XML with dom4j or as JSON. Licence methods go through the static
 * SoapHelper instead, calling initArrayParams before addParams and sendSoapRequest. Most calls
 * read GlobalSetting.user, so a logged-in user must be stored there before they run.
 */
package com.obvotix.services;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.obvotix.entity.CarIllegal;
import com.obvotix.entity.CarInfo;
import com.obvotix.entity.CarType;
import com.obvotix.entity.CodeName;
import com.obvotix.entity.LicenseInfo;
import com.obvotix.entity.PayforWayEnum;
import com.obvotix.entity.PaymentHistory;
import com.obvotix.entity.SimpleReturn;
import com.obvotix.entity.User;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.utils.SoapHelper;
import com.obvotix.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 个人事务型Service 
 */
public class PersonService extends BaseService {
	
	/**
	 * Returns a User only when the server status is "3" and the user type is not "2". Otherwise it
	 * returns null and may set ERROR_MSG for the caller to show.
	 */
	public User login(Context ctx,String szLoginName,String szPwd) {
		User user = null;
		initXmlParams();
		addParam("funcid", "WDBDNEW");
		addParam("commmand", "userLogin");
		addParam("USERNAME", szLoginName);
		addParam("PASSWORD", szPwd);
		String szRetXml = getXmlRequestResult();
		String szResult = getSimpleStatusByRetXml(szRetXml);
		// Status "0", "1" and "-1" each map to a fixed message. Any other non-empty status is
		// shown as sent, and an empty status leaves ERROR_MSG untouched.
		if(szResult.equals("0")) {
			ERROR_MSG = "账号不存在";
		}else if(szResult.equals("1")) {
			ERROR_MSG = "当前用户的有效期异常";
		}else if(szResult.equals("-1")) {
			ERROR_MSG = "当前用户已经被注销,请联系管理员";
		}else if(szResult.equals("3")) {
			// The user fields below are read from the inherited elementRoot after the status call
			// above. The login name and password are kept as entered.
			user = new User();
			// 用户类型信息
			user.LoginUserName = szLoginName;
			user.UserPwd = szPwd;
			user.ID = elementRoot.elementTextTrim("USERID");
			user.UserName = elementRoot.elementTextTrim("USER_CN_NAME");
			user.UserScore = elementRoot.elementTextTrim("USER_SCORE");
			user.UserType = elementRoot.elementTextTrim("USERTYPE");
			user.FeeType = elementRoot.elementTextTrim("FEETYPE");
			user.TotalFee = elementRoot.elementTextTrim("TOTAL_FEE");	
			user.Double11 = elementRoot.elementTextTrim("DOUBLE11_STATE");
			user.ServerDT = elementRoot.elementTextTrim("DOUBLE11_TIME");
			// Type "2" is treated like a cancelled account, so the user built above is dropped.
			if(user.UserType.equals("2")) {
				user = null;
				ERROR_MSG = "当前用户已经被注销,请联系管理员";
			}
		}else if(!TextUtils.isEmpty(szResult)) {
			ERROR_MSG = szResult;
		}
		
		// 设置极光
		if(user != null) {
			// The push alias is the login name. The stored pushSet flag then decides whether push
			// is resumed or stopped, so the choice survives each login.
			JPushInterface.setAlias(ctx, user.LoginUserName, aliasCallback());
			if(getBooleanParamValue("pushSet")) {
				JPushInterface.resumePush(ctx);
			}else {
				JPushInterface.stopPush(ctx);
			}
		}
		
		return user;
	}
	
	/**
	 * The callback only logs a code-0 result. Any other code is ignored silently.
	 */
	private TagAliasCallback aliasCallback() {
		return new TagAliasCallback() {
			
			@Override
			public void gotResult(int nCode, String szAlias, Set<String> setTags) {
				if(nCode == 0) {
					Log.w("JPush", "设置别名成功..." + szAlias);
				}
			}
		};
	}
	
	/**
	 * Returns at once. Parameters are built on the calling thread, and the request runs on a new
	 * thread that writes GlobalSetting.nAllowBindCarNum when the reply arrives.
	 */
	public void queryAllowBindCarNum() {
		initXmlParams();
		addParam("funcid", "allowBindCarNum");
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String szRet = getXmlRequestResultLongTimeout();
				try {
					JSONObject jObject = new JSONObject(szRet);
					// optInt yields 0 when the key is missing. A reply that is not JSON leaves the
					// old value in place.
					GlobalSetting.nAllowBindCarNum = jObject.optInt("allowBindCarNum");					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	public String updatePwd(String szNewPwd) {
		initXmlParams();
		addParam("funcid", "WDBDNEW");
		addParam("commmand", "modifyPwd");
		addParam("USERID", GlobalSetting.user.ID);
		addParam("PASSWORD", szNewPwd);
		String szXml = getXmlRequestResult();
		return getSimpleStatusByRetXml(szXml);
	}
	
	/** 
	 * 绑定车辆信息 
	 */
	public SimpleReturn bindingCar(CarInfo carInfo) {
		SimpleReturn simpleReturn = new SimpleReturn();
		// A car with an id is updated, and one without is added. The same fields are sent either
		// way, with an empty ID for adds.
		String szFuncid = "addCar";
		initXmlParams();
		if(!TextUtils.isEmpty(carInfo.szCarId)) {
			szFuncid = "updateCar";
		}
		addParam("funcid", szFuncid);
		addParam("ID", carInfo.szCarId);
		addParam("CAR_NUM", carInfo.getFullCarNum());
		addParam("CAR_TYPE", carInfo.szCarType);
		addParam("VIN", carInfo.szCarVin);
		addParam("DRIVING_LICENCE", carInfo.szIdCard);
		addParam("OWNER", carInfo.szOwnerName);
		addParam("OWNERTYPE", carInfo.szOwnerType);
		addParam("MSISDN", carInfo.szPhoneNum);
		addParam("CARBRAND", carInfo.szCarBrand);  // 车标
		
		String szJson = getXmlRequestResultLongTimeout();
		try {
			JSONObject jObj = new JSONObject(szJson);
			// isSuccess is true only for retStatus "success". On a parse failure the SimpleReturn
			// keeps its initial values.
			simpleReturn.isSuccess = jObj.optString("retStatus").equals("success");
			simpleReturn.szDesc = jObj.optString("retMsg");
			simpleReturn.szId = jObj.optString("carid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return simpleReturn;
	}
	
	/** 
	 * 查询绑定车辆列表 
	 */
	public ArrayList<CarInfo> queryBindingCar() {
		// Returns null when the reply has no root element, otherwise a list that may be empty.
		ArrayList<CarInfo> arrayCarInfos = null;
		initXmlParams();
		addParam("funcid", "CARLISTNEW");
		addParam("MSISDN", 	GlobalSetting.user.LoginUserName);
		String szXml = getXmlRequestResult();
		Element rootEle = getXmlRootElement(szXml);
		if(rootEle != null) {
			arrayCarInfos = new ArrayList<CarInfo>();
			Iterator<?> iterator = rootEle.elementIterator();
			while (iterator.hasNext()) {
				Element e = (Element) iterator.next();
				if(e == null) {
					continue;
				}
				CarInfo carInfo = new CarInfo();
				carInfo.szCarId = e.elementTextTrim("ID");
				String szCarNum = e.elementTextTrim("CAR_NUM");
				if(!TextUtils.isEmpty(szCarNum)) {
					// The plate is upper-cased and split after its first character, e.g. "abc123"
					// gives area "A" and number "BC123". A one-character plate leaves both fields
					// unset.
					szCarNum = szCarNum.toUpperCase(Locale.getDefault());
					if(szCarNum.length()>1) {
						carInfo.szCarArea = szCarNum.substring(0, 1);
						carInfo.szCarNum = szCarNum.substring(1);
					}
				}
				carInfo.szCarType = e.elementTextTrim("CAR_TYPE");
				carInfo.szCarVin = e.elementTextTrim("VIN");
				carInfo.szCarVin4 = e.elementTextTrim("SBDM");
				carInfo.szIdCard = e.elementTextTrim("DRIVING_LICENCE");
				carInfo.szOwnerName = e.elementTextTrim("OWNER");
				carInfo.szOwnerType = e.elementTextTrim("OWNERTYPE");
				carInfo.szPhoneNum = e.elementTextTrim("MSISDN");
				carInfo.szPayStatus = e.elementTextTrim("PAY_STATUS");
				carInfo.szValidStatus = e.elementTextTrim("VALID_STATUS");
				carInfo.szEndDate = e.elementTextTrim("ENDDATE");
				carInfo.szIllegeCount = e.elementTextTrim("WFSL");
				carInfo.szCarBrand = e.elementTextTrim("CARBRAND");
				// Rows without an ID are dropped so every returned car can be updated or deleted.
				if(!TextUtils.isEmpty(carInfo.szCarId)) {
					arrayCarInfos.add(carInfo);
				}
			}
		}
		return arrayCarInfos;
	}
	
	/** 
	 * 删除绑定车辆信息 
	 */
	public String deleteCar(String szCarId) {
		initXmlParams();
		addParam("funcid", "delCar");
		addParam("ID", szCarId);
		String szXml = getXmlRequestResult();
		return getSimpleStatusByRetXml(szXml);
	}
	
	/** 
	 * 查询缴费历史记录 
	 */
	public ArrayList<PaymentHistory> queryPaymentHistory() {
		// Null comes back when there is no root or no CASE element. Each child of CASE is one
		// payment, kept only if it names a car.
		ArrayList<PaymentHistory> arrayPaymentHistorys = null;
		initXmlParams();
		addParam("funcid", "PAYINFO");
		addParam("msisdn", 	GlobalSetting.user.LoginUserName);
		String szXml = getXmlRequestResult();
		Element root = getXmlRootElement(szXml);
		if(root != null) {
			Element eleCase = root.element("CASE");
			if(eleCase != null) {
				arrayPaymentHistorys = new ArrayList<PaymentHistory>();
				Iterator<?> iterator = eleCase.elementIterator();
				while (iterator.hasNext()) {
					Element e = (Element) iterator.next();
					if(e == null) {
						continue;
					}
					PaymentHistory ph = new PaymentHistory();
					ph.XH = e.elementTextTrim("xh");
					ph.ZNJ = e.elementTextTrim("znj");
					ph.PAYTIME = e.elementTextTrim("paytime");
					ph.CLSJ = e.elementTextTrim("clsj");
					ph.WFNR = e.elementTextTrim("wfnr");
					ph.CARNUM = e.elementTextTrim("carnum");
					ph.FKJE = e.elementTextTrim("fkje");
					ph.JDS = e.elementTextTrim("jds");
					ph.JDSBH = e.elementTextTrim("jdsbh");
					ph.WFDZ = e.elementTextTrim("wfdz");
					ph.WFJFS = e.elementTextTrim("wfjfs");
					ph.WFSJ = e.elementTextTrim("wfsj");
					ph.CLDATE = e.elementTextTrim("cldate");
					ph.IFCL = e.elementTextTrim("ifcl");
					if(!TextUtils.isEmpty(ph.CARNUM)) {
						arrayPaymentHistorys.add(ph);
					}
				}	
			}
		}
		return arrayPaymentHistorys;
	}
	
	/** 
	 * 查询交通违法行政信息 
	 */
	public ArrayList<CarIllegal> queryXcfd(String szJDSBH,CarInfo carInfo) {
		ArrayList<CarIllegal> arrayCarIllegals = null;
		initXmlParams();
		addParam("funcid", "XCWFXX");
		addParam("carnum", carInfo.getFullCarNum());
		addParam("carsort", carInfo.szCarType);
		addParam("carvin", carInfo.szCarVin);
		addParam("jdsbh", szJDSBH);
		String szXml = getXmlRequestResult();
		
		Element root = getXmlRootElement(szXml);
		if(root != null) {
				// Unlike the other queries, a root without CASE gives an empty list rather than
				// null.
				arrayCarIllegals = new ArrayList<CarIllegal>();
				Element eleCase = root.element("CASE");
				Iterator<?> iterator = eleCase != null ? eleCase.elementIterator("MSG") : Collections.emptyIterator();
				// The counter advances for every MSG element, including skipped ones, so numbering
				// can have gaps, e.g. 1 and 3 when the second entry has no wfdz.
				int i = 1;
				while (iterator.hasNext()) {
					Element e = (Element) iterator.next();
					CarIllegal carIll = new CarIllegal();
					carIll.Num = String.valueOf(i++);
					// XH and JDSBH both take the jdsbh value.
					carIll.XH = e.elementTextTrim("jdsbh");
					carIll.WFSJ = e.elementTextTrim("wfsj");
					carIll.WFDZ = e.elementTextTrim("wfdz");
					carIll.WFNR = e.elementTextTrim("wfnr");
					carIll.FKJE = e.elementTextTrim("fkje");
					carIll.WFJFS = e.elementTextTrim("wfjfs");
					carIll.JDSBH = e.elementTextTrim("jdsbh");
					carIll.ZNJ = e.elementTextTrim("znj");
					carIll.CLSJ = e.elementTextTrim("clsj");
					if(!TextUtils.isEmpty(carIll.WFDZ)) { // 根据这个判断是否已经处理过
						arrayCarIllegals.add(carIll);
					}
				}	
		}
		return arrayCarIllegals;
	}
	
	/** 
	 * 缴纳车辆年检违法罚款ID 
	 */
	public void payforCarVipBefore(String szCarNum,String szOrderNum,PayforWayEnum payforWayEnum) {
		// WeChat and UnionPay payments use their own order funcid. Any other value uses ADDORDER.
		String szFuncid = "ADDORDER";
		if(payforWayEnum == PayforWayEnum.PTE_WX) {
			szFuncid = "ADDORDER_WX";
		}else if(payforWayEnum == PayforWayEnum.PTE_YL) {
			szFuncid = "ADDORDER_YL";
		}
		
		initXmlParams();
		addParam("funcid", szFuncid);
		addParam("order", 	szOrderNum);
		addParam("msisdn", 	GlobalSetting.user.LoginUserName);
		addParam("carnum", 	szCarNum);
		getXmlRequestResult();
	}
	
	/** 
	 * 车辆年检违法罚款成功之后通知后台 
	 */
	public boolean payforCarVipSuccess(String szOrder,String szTradeNo,String szCarNum) {
		initXmlParams();
		addParam("funcid", "CARVIPSUCCESS");
		addParam("out_trade_no", 	szOrder);
		addParam("trade_no", 		szTradeNo);
		addParam("trade_status", 	"1");
		addParam("msisdn", 	GlobalSetting.user.LoginUserName);
		addParam("carnum", 	szCarNum);
		getXmlRequestResult();
		return true;
	}
	
	/** 
	 * 缴纳违法罚款ID 
	 */
	public boolean payforWZBefore(String szXHs,String szTotalFee,String szCarNum,String szOrderNum,PayforWayEnum payforWay) {
		initXmlParams();
		
		// paytype is 1 by default, 2 for WeChat and 3 for UnionPay.
		int nType = 1;
		if(payforWay == PayforWayEnum.PTE_WX) {
			nType = 2;
		}else if(payforWay == PayforWayEnum.PTE_YL) {
			nType = 3;
		}
		addParam("funcid", "UPORDER");
		addParam("order", szOrderNum);
		addParam("xh", szXHs);
		addParam("carnum", szCarNum);
		addParam("msisdn", GlobalSetting.user.LoginUserName);
		addParam("je", szTotalFee);
		addParam("paytype", nType);
		getXmlRequestResult();
		return true;
	}
	
	/** 
	 * 违法罚款成功之后通知后台 
	 */
	public boolean payforWZSuccess(String szOrder) {
		initXmlParams();
		addParam("funcid", "WFCLPAYTRUE");
		addParam("order", 	szOrder);
		getXmlRequestResult();
		return true;
	}
	
	/** 
	 * 缴纳协查违法罚款ID 
	 */
	public void payforXcwzBefore(String szOrder,String szJDSBH,String szCarNum,String szTotalFee) {
		initXmlParams();
		addParam("funcid", "UPORDERXC");
		addParam("order", szOrder);
		addParam("jdsbh", szJDSBH);
		addParam("carnum", szCarNum);
		addParam("msisdn", GlobalSetting.user.LoginUserName);
		addParam("je", szTotalFee);
		getXmlRequestResult();
	}
	
	/** 
	 * 协查违法罚款成功之后通知后台 
	 */
	public boolean payforXcwzSuccess(String szOrder) {
		initXmlParams();
		addParam("funcid", "XCWFCLPAYTRUE");
		addParam("order", 	szOrder);
		getXmlRequestResult();
		return true;
	}
	
	/************************************* 驾驶证综合查询 *************************************/
	/** 
	 * 添加驾照信息 
	 */
	public boolean addLicenseInfo(String szName,String szAchive) {
		String szResult = "";
		SoapHelper.initArrayParams();
		SoapHelper.addParams("openid", GlobalSetting.user.LoginUserName);
		SoapHelper.addParams("dabh", szAchive);
		SoapHelper.addParams("xm", szName);
		try {
			szResult = SoapHelper.sendSoapRequest("addjsz");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Utility.getSafeBoolean(szResult);
	}
	
	/** 
	 * 获取驾照列表 
	 */
	public ArrayList<LicenseInfo> getLicenseInfo() {
		ArrayList<LicenseInfo> arrayLicenseInfos = null;
		SoapHelper.initArrayParams();
		SoapHelper.addParams("openid", GlobalSetting.user.LoginUserName);
		String szResult = SoapHelper.sendSoapRequest("getjsz");
		if(!TextUtils.isEmpty(szResult)) {
			try {
				JSONObject jObject = new JSONObject(szResult);
				JSONArray jArray = jObject.getJSONArray("TableInfo");
				arrayLicenseInfos = new ArrayList<LicenseInfo>();
				for(int i=0;i<jArray.length();++i) {
					JSONObject jValue = (JSONObject)jArray.opt(i);
					
					LicenseInfo li = new LicenseInfo();
					li.Id = jValue.optString("ID");
					li.szArchives = jValue.optString("dabh");
					li.szName = jValue.optString("XM");
					// Inserting at index 0 reverses server order, e.g. A, B, C becomes C, B, A.
					arrayLicenseInfos.add(0, li);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arrayLicenseInfos;
	}
	
	/** 
	 * 删除驾照信息 
	 */
	public boolean deleteLicenseInfo(String szId) {
		SoapHelper.initArrayParams();
		SoapHelper.addParams("ID", szId);
		String szResult = SoapHelper.sendSoapRequest("deljsz");
		return Utility.getSafeBoolean(szResult);
	}
	
	/** 
	 * 查询驾驶证交通违法 
	 */
	public String queryLicenseIllege(String szId) {
		SoapHelper.initArrayParams();
		SoapHelper.addParams("ID", szId);
		String szResult = SoapHelper.sendSoapRequest("querywf");
		// An empty reply gives a not-found message, and the literal text "null" gives a no-record
		// message. Anything else is returned as received.
		if(TextUtils.isEmpty(szResult)) {
			szResult = "未查询到相关信息";
		}else if("null".equals(szResult)) {
			szResult = "--无违法记录--";
		}
		return szResult;
	}
	
	/************************************* 驾驶证综合查询 *************************************/
	
	/** 
	 * 查询驾驶证信息 
	 */
	public String queryJSInfo(String szId) {
		SoapHelper.initArrayParams();
		SoapHelper.addParams("ID", szId);
		StringBuilder sb = new StringBuilder();
		String szResult = SoapHelper.sendSoapRequest("jszquery");
		if(!TextUtils.isEmpty(szResult)) {
			try {
				JSONObject jObject = new JSONObject(szResult);
				JSONArray jArray = jObject.getJSONArray("TableInfo");
				if(jArray.length() > 0) {
					JSONObject jObj = jArray.optJSONObject(0);
					sb.append("持证人姓名: " + jObj.optString("XM"));
					sb.append("\n");
					sb.append("档案编号:     " + jObj.optString("DABH"));
					sb.append("\n");
					sb.append("准驾车型:     " + jObj.optString("ZJCX"));
					sb.append("\n");
					sb.append("有效日期:     " + jObj.optString("SYRQ"));
					szResult = sb.toString();
				}else {
					szResult = "未查询到相关信息";
				}
			} catch (JSONException e) {
				szResult = "未查询到相关信息";
				e.printStackTrace();
			}
		}else {
			szResult = "未查询到相关信息";
		}
		return szResult;
	}
	
	/** 
	 * 查询车辆检审时间 
	 */
	public String queryCarJSSJ(CarInfo carInfo) {
		initXmlParams();
		addParam("funcid", "JDCJSRQ");
		// The id sent is the login name followed directly by the VIN, with no separator.
		addParam("id", 	GlobalSetting.user.LoginUserName + carInfo.szCarVin);
		String szRet = getXmlRequestResult();
		// A reply starting with an XML declaration counts as no data. Otherwise the reply is
		// stripped of its brackets and cut at the first comma, e.g. "[{YXQZ=abc,K=v}]" gives
		// "车辆检审时间:abc".
		if(!TextUtils.isEmpty(szRet) && !szRet.startsWith("<?xml version=")){
			try {
				szRet = szRet.replace("[{", "");
				szRet = szRet.replace("}]", "");
				String[] szSplits = szRet.split("[,]");
				szRet = "车辆检审时间:" + szSplits[0].replace("YXQZ=", "");
			} catch (Exception e) {
				e.printStackTrace();
				szRet = "未查询到相关信息";
			}
		}else {
			szRet = "未查询到相关信息";
		}
		return szRet;
	}
	
	/** 
	 * 保存用户名密码 
	 */
	public void saveLogin(String szLoginName,String szPwd) {
		updateSystemParam("LoginName", szLoginName);
		updateSystemParam("LoginPwd", szPwd);
	}
	
	/** 
	 * 根据名称获取获取值 
	 */
	public String getParamValueByName(String szName) {
		return getParamValue(szName);
	}
	
	/** 
	 * 获取车辆品牌信息 
	 */
	public ArrayList<CarType> queryCarBrands() {
		// Maps the CarBrand table's code and name columns into CarType objects, one per row.
		ArrayList<CarType> arrayCarTypes = new ArrayList<CarType>();
		ArrayList<CodeName> arrayCodeNames= queryCodeNames("CarBrand", "BrandCode", "BrandName");
		for(CodeName cn:arrayCodeNames) {
			CarType ct = new CarType();
			ct.setCode(cn.szCode);
			ct.setName(cn.szName);
			arrayCarTypes.add(ct);
		}
		return arrayCarTypes;
	}
	
	/** 
	 * 获取车辆品牌类型 
	 * @param szParentCode 品牌车辆 
	 */
	public ArrayList<CodeName> queryCarBrandTypes(String szParentCode) {
		ArrayList<CodeName> arrayCodes = new ArrayList<CodeName>();
		// The code is quoted by sqlEscapeString. A null code becomes "= null", which in SQL
		// matches no rows, so the list comes back empty.
		String szSql = "select * from CarBrandType where BrandCode ="
				+ (szParentCode == null ? "null" : DatabaseUtils.sqlEscapeString(szParentCode));
		Cursor cursor = GlobalSetting.dbMgr.getQueryCursor(szSql);
		while(cursor.moveToNext()) {
			CodeName cn = new CodeName();
			cn.szCode = cursor.getString(cursor.getColumnIndex("BrandTypeCode"));
			cn.szName = cursor.getString(cursor.getColumnIndex("BrandTypeName"));
			arrayCodes.add(cn);
		}
		// The cursor is closed only after the loop finishes.
		cursor.close();
		return arrayCodes;
	}
	
}
