/*
 * Runs an in-app payment through the WeChat SDK for the car in mCarInfo, for a fee type given by
 * PayforTypeEnum. pay runs a background task behind ProgressDlg: it fetches an access token,
 * creates a trade number, reports it to PersonService, builds and signs the order package, and
 * requests a prepay id. The result handler then either builds a signed PayReq and sends it through
 * wxApi, or shows the failure text. szOutTradeNum, nonceStr, lTimeStamp and szPackage carry state
 * between these steps, so the steps must run in this order, and overlapping pay calls on one
 * instance would overwrite each other's values.
 */
package com.obvotix.wxpay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.obvotix.entity.CarInfo;
import com.obvotix.entity.PayforTypeEnum;
import com.obvotix.entity.PayforWayEnum;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.services.PersonService;
import com.obvotix.utils.HttpHelper;
import com.obvotix.utils.ProgressDlg;
import com.obvotix.utils.Utility;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class WeiXinPayUtils {
	
	final static String TAG = "WeiXinPay";
	
	IWXAPI wxApi;
	Context mCtx;
	CarInfo mCarInfo;
	/**
	 * Set in pay before genProductArgs runs, because getPackage reads it as out_trade_no.
	 */
	String szOutTradeNum;
	ProgressDlg mProgressDlg;
	PersonService personService;
	
	/**
	 * nonceStr, lTimeStamp and szPackage are written by genProductArgs and read again by
	 * genPayReq, so the client request repeats the values that were signed for the prepay order.
	 */
	String nonceStr;
	Long lTimeStamp;
	String szPackage;
	
	public WeiXinPayUtils(IWXAPI wxApi, Context ctx, CarInfo carInfo){
		this.wxApi = wxApi;
		mCtx = ctx;
		mCarInfo = carInfo;
		personService = new PersonService();
		
		// Registration happens once per instance, before any payment request is sent.
		this.wxApi.registerApp(Constants.APP_ID);
		mProgressDlg = new ProgressDlg(mCtx);
	}
	
	public void pay(final PayforTypeEnum enumPayforType, final String szFee, final String szSelectedIds){
		mProgressDlg.showDialog(new EventsInProgressDlg() {
			
			@Override
			public Object doInBackground(String... params) {
				// Step one: obtain an access token using APP_ID and APP_SECRET.
				String url = String.format("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s", Constants.APP_ID, Constants.APP_SECRET);
				PayResult payResult = new PayResult();
				String szToken = null;
				try{
					String szResult = HttpsUtils.GetHttps(url, null);
					JSONObject jObj = new JSONObject(szResult);
					
		        	// optString returns an empty string for a missing key, so an absent token and
		        	// an empty token both end in code 1.
		        	szToken = jObj.optString("access_token");
		        	if(TextUtils.isEmpty(szToken)){
		        		payResult.nCode = 1;
		        		payResult.szDesc = "获取Token失败,请致电 警世宝典 客服，谢谢！";
		        		return payResult;
		        	}
		        	
		        	// A new trade number for each attempt. It must exist before genProductArgs,
		        	// whose package embeds it.
		        	szOutTradeNum = genOutTradNo();
		        	// PTE_HYF is reported through payforCarVipBefore; every other type goes
		        	// through payforWZBefore with the selected ids and the fee.
		        	if(enumPayforType == PayforTypeEnum.PTE_HYF){
		        		personService.payforCarVipBefore(mCarInfo.getFullCarNum(), szOutTradeNum, PayforWayEnum.PTE_WX);
		        	}else{
		        		personService.payforWZBefore(szSelectedIds, szFee, mCarInfo.getFullCarNum(), szOutTradeNum, PayforWayEnum.PTE_WX);
		        	}
		        	
		        	String szProductArgs = genProductArgs(enumPayforType, szFee);
		        	// genProductArgs returns null when anything inside its try block throws, which
		        	// maps to code -1 here.
		        	if (TextUtils.isEmpty(szProductArgs)){
		        		payResult.nCode = -1;
		        		payResult.szDesc = "订单号获取失败";
		        		return payResult;
		        	}
		        	
		        	// Posts the signed JSON from genProductArgs to the prepay endpoint, with the
		        	// token in the query string.
		        	szResult = HttpsUtils.GetHttps(String.format("https://api.weixin.qq.com/pay/genprepay?access_token=%s", szToken), szProductArgs);
		        	jObj = new JSONObject(szResult);
		        	// optString never returns null, so a missing errcode compares as an empty
		        	// string instead of throwing. On "0", szDesc carries the prepay id rather than
		        	// a message.
		        	if(jObj.optString("errcode").equals("0")){
		        		payResult.nCode = 0;
		        		payResult.szDesc = jObj.optString("prepayid");
		        	}
		        	
		        }catch (KeyManagementException e) {
		        	// Each caught exception type maps to its own code from 2 to 6 and a fixed text
		        	// that onMainExecute shows to the user.
		        	payResult.nCode = 2;
		        	payResult.szDesc = "--Failed KeyManagementException--";
		        	
		            e.printStackTrace();
		        } 
		        catch (NoSuchAlgorithmException e) {

		        	payResult.nCode = 3;
		        	payResult.szDesc = "--Failed NoSuchAlgorithmException--";
		            
		            e.printStackTrace();
		        } 
		        catch (MalformedURLException e)
		        {

		        	// This catch must come before the IOException catch, because IOException is
		        	// its superclass and Java rejects a subclass catch placed after it as
		        	// unreachable.
		        	payResult.nCode = 4;
		        	payResult.szDesc = "--Failed MalformedURLException--";

		            e.printStackTrace();
		        } 
		        catch (JSONException e) {

		        	payResult.nCode = 5;
		        	payResult.szDesc = "--Failed JSONException--";

		            e.printStackTrace();
		        } 
		        catch (IOException e) {

		        	payResult.nCode = 6;
		        	payResult.szDesc = "--Failed--";

		            e.printStackTrace();
		        } 
				
				return payResult;
			}
			
			@Override
			public void onMainExecute(Object result) {
				

				// Code 0 sends the payment request, using szDesc as the prepay id. Any other code
				// shows szDesc as a message.
				PayResult payResult = (PayResult) result;
				if(payResult.nCode == 0){
					genPayReq(payResult.szDesc);
				}else {
					Utility.showMessage(mCtx, payResult.szDesc);
				}
				
			}
		});
	}
	
	 private void genPayReq(String szPrepareId) {
	     	        
		// Reuses nonceStr, lTimeStamp and szPackage from genProductArgs; packageValue is the
		// literal prefix Sign= followed by that package.
		PayReq req = new PayReq();
		req.appId = Constants.APP_ID;
		req.partnerId = Constants.PARTNER_ID;
		req.prepayId = szPrepareId;
		req.nonceStr = nonceStr;
		req.timeStamp = String.valueOf(lTimeStamp);
		req.packageValue = "Sign=" + szPackage;
        
		// Seven pairs in ascending name order, including appkey, which is signed but not carried
		// in req. getAppSignature joins them exactly as listed, so this order determines the hash.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("appkey", Constants.APP_KEY));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

        req.sign = getAppSignature(signParams);
                
        wxApi.sendReq(req);      
	        
	}
	 
	private String genProductArgs(PayforTypeEnum enumPayforType, String szFee){
		StringBuffer sbArgs = new StringBuffer();
		// Each known type gets its own body text; any other type keeps "--".
		String szDesc = "--";
		if(enumPayforType == PayforTypeEnum.PTE_HYF ){
			
			szDesc = "警世宝典:车辆会员费";
		}
		else if(enumPayforType == PayforTypeEnum.PTE_CLWZ){
			szDesc = "警世宝典:车辆违章缴费";
		}
		else if(enumPayforType == PayforTypeEnum.PTE_XCWZ){
			szDesc = "警世宝典:现场违章缴费";
		}
		
		// Converts the fee to an integer count of hundredths, truncated by the cast; for example,
		// "12.5" becomes 1250. parseDouble runs outside the try, so a non-numeric fee throws
		// NumberFormatException out of this method instead of producing null.
		double fFee = Double.parseDouble(szFee);
		int nFee = (int)(fFee * 100);
		String szPayArgs = null;
		try{

			nonceStr = genNonceStr();
			String szNotifyURL = HttpHelper.getPerfixUrl() + "/weixinpay/WeixinPayPage!notifyCarVipMobile.do";
			// Only PTE_CLWZ uses the second notify path; every other type uses the first.
			if(enumPayforType == PayforTypeEnum.PTE_CLWZ){
				szNotifyURL = HttpHelper.getPerfixUrl() + "/weixinpay/WeixinPayPage!notifywfclMobile.do";
			}
			
			szPackage = getPackage(szDesc, String.valueOf(nFee), szNotifyURL);
			// Whole seconds since the epoch, kept in the field for genPayReq.
			lTimeStamp = System.currentTimeMillis() / 1000l;
			// The trace id is a literal prefix plus epoch seconds read separately from lTimeStamp.
			String szTraceId = "jsbd_" + genTimeStamp();
			
			// Signed pairs in ascending name order. The JSON below sends the same values plus
			// app_signature and sign_method, but not appkey.
			List<NameValuePair> params = new LinkedList<NameValuePair>();
        	params.add(new BasicNameValuePair("appid", Constants.APP_ID));
        	params.add(new BasicNameValuePair("appkey", Constants.APP_KEY));
        	params.add(new BasicNameValuePair("noncestr", nonceStr));
        	params.add(new BasicNameValuePair("package", szPackage));
   			params.add(new BasicNameValuePair("timestamp", lTimeStamp.toString()));
   			params.add(new BasicNameValuePair("traceid", szTraceId));

   			String szSignature = getAppSignature(params);
   			
   			sbArgs.append("{");
   			sbArgs.append(String.format("\"appid\":\"%s\",", Constants.APP_ID));
   			sbArgs.append(String.format("\"traceid\":\"%s\",", szTraceId));
   			sbArgs.append(String.format("\"noncestr\":\"%s\",", nonceStr));
   			sbArgs.append(String.format("\"package\":\"%s\",", szPackage));
   			sbArgs.append(String.format("\"timestamp\":\"%s\",", lTimeStamp.toString()));
   			sbArgs.append(String.format("\"app_signature\":\"%s\",", szSignature));
   			sbArgs.append("\"sign_method\":\"sha1\"");
   			sbArgs.append("}");
   			
   			szPayArgs = sbArgs.toString();
			
		}catch(Exception e){
			// Any exception inside the try is logged and becomes a null result, which pay reports
			// as code -1.
			Log.e(TAG, "genProductArgs fail, ex = " + e.getMessage());
	        szPayArgs = null;
		}
		
		return szPayArgs;
	}
	
	
	@SuppressLint("DefaultLocale")
	private String getPackage(String szBodyDesc, String szFee, String szNotiURL) {
		
		 // Pairs are listed in ascending name order, and the MD5 input keeps that order.
		 List<NameValuePair> params = new LinkedList<NameValuePair>();
		 params.add(new BasicNameValuePair("bank_type", "WX"));
		 params.add(new BasicNameValuePair("body", szBodyDesc));
	     params.add(new BasicNameValuePair("fee_type", "1"));
	     params.add(new BasicNameValuePair("input_charset", "UTF-8"));
	     params.add(new BasicNameValuePair("notify_url", szNotiURL));
	     params.add(new BasicNameValuePair("out_trade_no", szOutTradeNum));
	     params.add(new BasicNameValuePair("partner", Constants.PARTNER_ID));
	     params.add(new BasicNameValuePair("spbill_create_ip", "127.0.0.1"));
	     params.add(new BasicNameValuePair("total_fee", szFee));
	     
	     StringBuilder sb = new StringBuilder();
	     for(int i = 0; i < params.size(); i++) {
	    	sb.append(params.get(i).getName());
	    	sb.append("=");
	    	sb.append(params.get(i).getValue());
	    	sb.append("&");
	     }
	     // The MD5 input is every pair joined as name=value&, ending in key=PARTNER_KEY, for
	     // example "...&total_fee=1250&key=<PARTNER_KEY>".
	     sb.append("key=");
	     sb.append(Constants.PARTNER_KEY);

	     // The digest string returned by MD5.getMessageDigest is upper-cased before use.
	     String szPackageSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
	     // The returned package is the UTF-8 URL-encoded form of the same pairs, without the key,
	     // followed by sign. The signature was computed over the unencoded values.
	     return URLEncodedUtils.format(params, "utf-8") + "&sign=" + szPackageSign;      
    }
	
	private String getAppSignature(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();

		// Joins the pairs as name=value with & only between them; for example, [a=1, b=2] gives
		// "a=1&b=2". The last pair is appended after the loop, so an empty list throws
		// IndexOutOfBoundsException at get(0).
		int i = 0;
		for (; i < params.size() - 1; i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append(params.get(i).getName());
		sb.append('=');
		sb.append(params.get(i).getValue());

		// Returns the Util.sha1 result unchanged after logging it.
		String sha1 = Util.sha1(sb.toString());
		Log.d(TAG, "genSign, sha1 = " + sha1);
		return sha1;
	}
	
	private String genNonceStr() {
		
	    // A random UUID without its four hyphens is 32 hex characters, so the nonce is WxPay plus
	    // 32 characters, 37 in total.
	    UUID uuid = UUID.randomUUID();
	    String strKey = "WxPay" + uuid.toString().replace("-", "");
	    return strKey;
	}
	
	private long genTimeStamp() {
		// Integer division drops the milliseconds.
		return System.currentTimeMillis() / 1000;
	}
	
	private String genOutTradNo(){
		
	    // Same scheme as genNonceStr but an independent UUID, giving a 37-character trade number.
	    UUID uuid = UUID.randomUUID();
	    String strKey = "WxPay" + uuid.toString().replace("-", "");
	    return strKey;
	}
	
	/**
	 * Result passed from doInBackground to onMainExecute. nCode 0 means szDesc holds a prepay id;
	 * 1 means no token, -1 means the package could not be built, and 2 to 6 mean a caught
	 * exception, with szDesc as the text shown.
	 */
	class PayResult{
		public int nCode;
		public String szDesc;
	}
}
