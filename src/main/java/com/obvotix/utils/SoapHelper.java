/*
 * Calls operations of a .NET SOAP web service with string parameters and returns the first value
 * of the reply as text. Parameters live in one static list shared by all callers. The call order
 * is initArrayParams, then addParams for each argument, then sendSoapRequest with the operation
 * name. The list is not cleared by the call. The endpoint comes from the "policing.soap" system
 * property, with a fixed default.
 */
package com.obvotix.utils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SoapHelper {

	/**
	 * Shared by every caller; entries are sent as properties in the order they were added.
	 */
	public static ArrayList<NameValuePair> arrayParams = new ArrayList<NameValuePair>();
	
	public static void initArrayParams()
	{
		arrayParams.clear();
	}
	public static void addParams(String szKey, String szValue)
	{
		arrayParams.add(new BasicNameValuePair(szKey, szValue));
	}
	//默认地址
	public static String GetUrl()
	{
		return System.getProperty("policing.soap", "http://203.0.113.20:4321/weixin_vioface.asmx");
	}
	
	//调用服务
	public static String sendSoapRequest(String szMethodName)
	{
		String result = "";
		String szNamespace = "http://tempuri.org/";
		String szURL = GetUrl();
		// The SOAP action header is the namespace followed by the operation name.
		String szSoapAction = szNamespace + szMethodName;
		// 指定WebService的命名空间和调用的方法名  
        SoapObject soapObject = new SoapObject(szNamespace, szMethodName); 
        
        for(int i=0; i<arrayParams.size(); i++)
        {
        	soapObject.addProperty(arrayParams.get(i).getName(), 
        			arrayParams.get(i).getValue());
        }
  
        // 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本  
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
        envelope.bodyOut = soapObject;  
        // 设置是否调用的是.Net开发的WebService
        envelope.dotNet = true;  
        // Sets the request body to the operation object carrying the parameters.
        envelope.setOutputSoapObject(soapObject);  
        HttpTransportSE httpTransport = new HttpTransportSE(szURL);  
          
        try {  
            //调用WebService  
            httpTransport.call(szSoapAction, envelope); 
            // 获取返回的数据  
            SoapObject obj = (SoapObject ) envelope.bodyIn;
            // 获取返回的结果 
            if(obj.getPropertyCount() > 0)
            	result = obj.getProperty(0).toString();  
        } catch (IOException e) {  
            // On I/O or XML parse errors the method returns an empty string, the same as a reply
            // with no properties.
            e.printStackTrace();  
        } catch (XmlPullParserException e) {  
            e.printStackTrace();  
        }  

		return result;
	}
}
