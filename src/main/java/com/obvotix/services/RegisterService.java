/*
 * Sends a registration request with the phone number, display name and password, and returns the
 * server status text, or a fixed retry message when the reply is empty.
 */
package com.obvotix.services;

import android.text.TextUtils;

/** 
 * 注册业务
 */
public class RegisterService extends BaseService {
	
	
	public String registerUser(String szUserName,String szAliasName,String szPwd) {
		initXmlParams();
		addParam("funcid", "WDBDNEW");
		addParam("commmand", "userReg");
		addParam("MSISDN", szUserName);
		addParam("USER_CN_NAME", szAliasName);
		addParam("PASSWORD", szPwd);
		String szXml = getXmlRequestResult();
		String szResult = "";
		if(TextUtils.isEmpty(szXml)) {
			szResult = "很抱歉,注册失败!\n请换个时间重试!";
		}else {
			szResult = getSimpleStatusByRetXml(szXml);
		}
		return szResult;
	}
	
}
