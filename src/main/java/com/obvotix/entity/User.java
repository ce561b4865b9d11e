/*
 * Holds the logged-in user's fields as strings and derives a fee type and two flags from them.
 */
package com.obvotix.entity;

import android.text.TextUtils;

import com.obvotix.utils.Utility;

public class User {
	public String UserName;
	public String UserPwd;
	public String UserScore;
	public String ID;
	public String LoginUserName;
	public String UserType;
	public String Double11;
	public String TotalFee;
	public String FeeType;
	public String ServerDT;
	
	public int getFeeType() {
		return Utility.getSafeInt32(FeeType);
	}
	
	/**
	 * Both flags need ServerDT to equal a fixed literal. isCanPayOne also needs Double11 to be
	 * "0", and an empty value for either field gives false.
	 */
	public boolean isActivity() {
		return !TextUtils.isEmpty(ServerDT) ? ServerDT.equals("20151111") : false;
	}
	
	public boolean isCanPayOne() {
		return (!TextUtils.isEmpty(ServerDT) 
				&& !TextUtils.isEmpty(Double11)) ? 
				ServerDT.equals("20151111") && Double11.equals("0") : false;
	}
	
	public User() {
		
	}
}
