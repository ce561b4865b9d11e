/*
 * Hashes bytes with MD5 and returns 32 lowercase hex characters, or null if MD5 is unavailable.
 */
package com.obvotix.wxpay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要, 小写十六进制
 */
public class MD5 {

	public static String getMessageDigest(byte[] buffer) {
		try {
			return Util.toHex(MessageDigest.getInstance("MD5").digest(buffer));
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
