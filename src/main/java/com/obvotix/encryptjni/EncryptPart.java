/*
 * Loads the native library when the class first initializes; getEncryptStr is implemented
 * natively.
 */
package com.obvotix.encryptjni;

public class EncryptPart {

	static {
		System.loadLibrary("PolicingCollection");
	}
	
	public native static String getEncryptStr(Object objCtx, String szString);
}
