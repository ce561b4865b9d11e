/*
 * Holds one car's details as strings and derives from them a full plate string, a VIP check, and
 * masked forms of szIdCard and szCarVin.
 */
package com.obvotix.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class CarInfo implements Serializable {

	private static final long serialVersionUID = 1005L;
	
	public String szCarVin;
	/**
	 * True only when szPayStatus is exactly "9"; null gives false.
	 */
	public boolean isVipCar() {
		return "9".equals(szPayStatus);
	}
	
	/**
	 * For example, "ABCDEFGH" becomes "ABCD****".
	 */
	public String getSafeIdCard() {
		return getSafeInfo(szIdCard);
	}
	
	public String getSafeCarVin() {
		return getSafeInfo(szCarVin);
	}
	
	/** Masks the last four characters; returns "" for values of four characters or fewer. */
	private String getSafeInfo(String info) {
		return !TextUtils.isEmpty(info) && info.length()>4 ? 
				info.substring(0, info.length() - 4) + "****" : "";
	}
	public String szCarVin4;
	/**
	 * szCarArea and szCarNum start as "", so an unset part adds nothing; if either is set to null,
	 * it adds the text "null".
	 */
	public String getFullCarNum() {
		return szCarArea + szCarNum;
	}
	public String szIllegeCount;
	public String szEndDate;
	public String szValidStatus;
	public String szOwnerType;
	public String szCarType;
	public String szCarArea = "";
	public String szCarNum = "";
	public String szCarId;
	public String szCarBrand;
	public String szIdCard;
	public String szOwnerName;
	public String szCarVipFlag;
	public String szPhoneNum;
	public String szPayStatus;
	
	public CarInfo() {
		
	}
	
}
