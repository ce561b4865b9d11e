/*
 * Sends XML POST requests to the server's mobile endpoint and downloads files by URL. The base
 * address comes from the "policing.server" system property, with a fixed default. GetUrl appends
 * the fixed endpoint path to it. sendPostRequest builds a new client for each call with the given
 * connect and read timeouts, unzips gzip replies, and turns every failure into an Exception
 * carrying a user-facing message.
 */
package com.obvotix.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/*
 * http 请求辅助类
 * */
public class HttpHelper {

	public static String getPerfixUrl(){
		 // Set the "policing.server" system property before any call to point all requests at
		 // another host.
		 return System.getProperty("policing.server", "http://203.0.113.10:8080");
	}
	
	public static String GetUrl()
	{
		return getPerfixUrl()+"/mobile/MobilePage!mobileClient.do";
		
	}

	/*
	 * POST 请求
	 * */
	public static String sendPostRequest(String szParams) throws Exception
	{
		// Uses 10000 ms for both the connect and the read timeout.
		return sendPostRequest(szParams, 10000);
	}
	public static String sendPostRequest(String szParams, int nTimeout) throws Exception
	{
		String result = "";
		String szRemoteURL = GetUrl();
		try {
			HttpPost request = new HttpPost(szRemoteURL);
			HttpEntity entity = new StringEntity(szParams, "UTF-8");
			request.setEntity(entity);
			request.addHeader("Content-Type", "text/xml");
			request.addHeader("Accept-Encoding", "gzip");
			
			//设置超时时间（单位:毫秒）
			HttpParams httpParams = new BasicHttpParams(); 
			HttpConnectionParams.setConnectionTimeout(httpParams, nTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, nTimeout); 

			HttpClient httpClient = new DefaultHttpClient(httpParams);
			try {
				HttpResponse response = httpClient.execute(request);
				// Any status other than 200 returns an empty string rather than throwing.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity resEntity = response.getEntity();
					// 服务器按Accept-Encoding压缩时先解压
					if(resEntity.getContentEncoding() != null && resEntity.getContentEncoding().getValue().contains("gzip"))
						resEntity = new GzipDecompressingEntity(resEntity);
					result = EntityUtils.toString(resEntity);
				}
			} finally {
				// Each call creates its own client, so its connections are released here whether
				// or not execute succeeded.
				httpClient.getConnectionManager().shutdown();
			}
		}
		catch (ConnectTimeoutException e) {
			// Catch order matters: connect timeout, read timeout and refused connection each get
			// their own message. Any other exception, such as a bad URL, falls through to the
			// generic message.
			throw new Exception("连接超时,请检查网络！");
		}catch (SocketTimeoutException e) {
			throw new Exception("请求超时,请检查网络！");
		}catch (HttpHostConnectException  e) {
			throw new Exception("服务器无响应");
		}catch (Exception e) {
			throw new Exception("网络错误,请检查网络是否可用！");
		}

		return result;
	}
	
	//下载文件,失败返回false
	public static boolean downloadFileFromServer(String szURL, String szSaveFullPath)
	{
		try {
			URL url = new URL(szURL);
			URLConnection con = url.openConnection();
			File fi = new File(szSaveFullPath);
			// Sets no timeouts and reports no progress; FileOutputStream overwrites any existing
			// file, and both streams close on exit.
			try (InputStream input = con.getInputStream(); FileOutputStream fos = new FileOutputStream(fi)) {
				byte[] bufs = new byte[4096];
				int nRead;
				while((nRead = input.read(bufs)) != -1)
				{
					fos.write(bufs, 0, nRead);
				}
				fos.flush();
			}
			// Reached only after the whole stream has been copied; any I/O or URL error returns
			// false.
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

}
