/*
 * Runs one Alipay payment. The constructor fixes a locally made trade number. PayFee builds the
 * order string, with its subject chosen by payment type, and passes the SDK's PayTask to a
 * ProgressDlg task. On status 9000 the background step reports the trade number to the server
 * through PersonService, by payment type. The main-thread step then calls the registered
 * PayforSuccess listener, or shows a message for any other status. Set the listener before PayFee.
 * An instance keeps its one trade number, so calling PayFee again reuses it.
 */
package com.obvotix.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.obvotix.entity.CarInfo;
import com.obvotix.entity.PayforTypeEnum;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.services.PersonService;
import com.obvotix.utils.HttpHelper;
import com.obvotix.utils.ProgressDlg;
import com.obvotix.utils.Utility;

import java.util.UUID;

/**
 * 支付宝支付: one order (trade number) per instance; tells the server when it is paid.
 */
public class AliPayUtils {

	public interface PayforSuccess {
		void onPayforSuccess(PayforTypeEnum payforTypeEnum);
	}

	private CarInfo mCarInfo;
	private String szTradeNo;
	private PayforSuccess onPayforSuccess;

	public AliPayUtils(CarInfo carInfo) {
		mCarInfo = carInfo;
		// 与其他支付方式一样, 订单号在本机生成
		szTradeNo = "AliPay" + UUID.randomUUID().toString().replace("-", "");
	}

	public String getTradeNo() {
		return szTradeNo;
	}

	public void setOnPayforSuccess(PayforSuccess onPayforSuccess) {
		this.onPayforSuccess = onPayforSuccess;
	}

	public void PayFee(final Activity activity, final PayforTypeEnum enumPayforType,
			final String szFee) {
		String szSubject = "警世宝典:车辆会员费";
		// Any type other than PTE_CLWZ and PTE_XCWZ keeps the membership-fee subject.
		if (enumPayforType == PayforTypeEnum.PTE_CLWZ) {
			szSubject = "警世宝典:车辆违章缴费";
		} else if (enumPayforType == PayforTypeEnum.PTE_XCWZ) {
			szSubject = "警世宝典:现场违章缴费";
		}
		// Values are quoted and joined with &. szFee goes in exactly as given, the full car number
		// becomes the body, and notify_url is built from the HttpHelper prefix.
		final String szOrderInfo = "out_trade_no=\"" + szTradeNo + "\"&subject=\"" + szSubject
				+ "\"&body=\"" + mCarInfo.getFullCarNum() + "\"&total_fee=\"" + szFee
				+ "\"&notify_url=\"" + HttpHelper.getPerfixUrl()
				+ "/alipay/AliPayPage!notifyMobile.do\"&payment_type=\"1\"&_input_charset=\"utf-8\"";

		new ProgressDlg(activity).showDialog(new EventsInProgressDlg() {
			@Override
			public Object doInBackground(String... params) {
				String szResult = new PayTask(activity).pay(szOrderInfo, true);
				String szStatus = getResultStatus(szResult);
				// Only status 9000 leads to a server notice. Otherwise nothing is sent, and the
				// status string is handed on to onMainExecute.
				if ("9000".equals(szStatus)) {
					PersonService personService = new PersonService();
					if (enumPayforType == PayforTypeEnum.PTE_CLWZ) {
						personService.payforWZSuccess(szTradeNo);
					} else if (enumPayforType == PayforTypeEnum.PTE_HYF) {
						personService.payforCarVipSuccess(szTradeNo, szTradeNo,
								mCarInfo.getFullCarNum());
					} else {
						personService.payforXcwzSuccess(szTradeNo);
					}
				}
				return szStatus;
			}

			@Override
			public void onMainExecute(Object result) {
				if ("9000".equals(result)) {
					if (onPayforSuccess != null)
						onPayforSuccess.onPayforSuccess(enumPayforType);
				} else if ("8000".equals(result)) {
					Utility.showMessage(activity, "支付结果确认中");
				} else if ("6001".equals(result)) {
					Utility.showMessage(activity, "支付已取消");
				} else {
					Utility.showMessage(activity, "支付失败");
				}
			}
		}, false);
	}

	// 支付结果形如 resultStatus={9000};memo={...};result={...}
	private static String getResultStatus(String szResult) {
		// Takes the text between "resultStatus={" and the next "}", so
		// "resultStatus={6001};memo={}" yields "6001". A null result or one without the marker
		// gives "".
		int nStart = szResult == null ? -1 : szResult.indexOf("resultStatus={");
		if (nStart < 0)
			return "";
		nStart += "resultStatus={".length();
		return szResult.substring(nStart, szResult.indexOf('}', nStart));
	}
}
