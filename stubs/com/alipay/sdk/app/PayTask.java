/*
 * Stand-in for the Alipay SDK, which can't be had here (billing): pay() takes no money and
 * answers that the user cancelled, unless a test has called setAnswerPaid(true).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean sAnswerPaid;

	public PayTask(Activity activity) {
	}

	/** For tests only: makes pay() answer paid (true) or cancelled (false, the default). */
	public static void setAnswerPaid(boolean answerPaid) {
		sAnswerPaid = answerPaid;
	}

	/** The Alipay-style result: status 9000 when paid, 6001 (user cancelled) otherwise. */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (sAnswerPaid)
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
