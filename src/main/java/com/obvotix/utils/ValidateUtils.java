/*
 * Checks that a plate string contains only uppercase ASCII letters and digits.
 */
package com.obvotix.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateUtils {
	
	/**
	 * 车辆牌照
	 */
	public static boolean isCarNum(String szNum)
	{
		Pattern pattern = Pattern.compile("[A-Z0-9]+$");
		Matcher matcher = pattern.matcher(szNum);
		// matches() needs the whole string to fit, so "AB123" passes, "ab123" fails, and an empty
		// string fails.
		return matcher.matches();
	}
	
	
}
