/*
 * Identifiers and keys read by the payment code for app registration, request fields and the MD5
 * and SHA-1 signatures.
 */
package com.obvotix.wxpay;

public class Constants {
	public static final String APP_ID = "YOUR_WX_APP_ID";
	public static final String PARTNER_ID = "YOUR_WX_PARTNER_ID";
	public static final String APP_SECRET = "YOUR_WX_APP_SECRET";
	public static final String PARTNER_KEY = "YOUR_WX_PARTNER_KEY";
	public static final String APP_KEY = "YOUR_WX_APP_KEY";
}
