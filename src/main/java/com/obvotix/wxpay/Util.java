/*
 * Hashes a string's UTF-8 bytes with SHA-1 into lowercase hex. toHex is package-visible and shared
 * with MD5.
 */
package com.obvotix.wxpay;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名辅助: SHA-1 摘要, 小写十六进制
 */
public class Util {

	public static String sha1(String str) {
		try {
			return toHex(MessageDigest.getInstance("SHA-1").digest(
					str.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %02x pads each byte to two digits and prints negative bytes unsigned: byte -1 gives
			// "ff", and 10 gives "0a".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
