/*
 * Sends one HTTPS request and returns the whole reply body as UTF-8 text. A null body means GET;
 * any other body is written as UTF-8 and sent as POST. Connecting and reading each time out after
 * ten seconds, and the connection is disconnected once the reply has been read or has failed.
 */
package com.obvotix.wxpay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * HTTPS 请求: body 为 null 时 GET, 否则 POST; 返回应答文本
 */
public class HttpsUtils {

	public static String GetHttps(String szUrl, String szBody) throws KeyManagementException,
			NoSuchAlgorithmException, MalformedURLException, IOException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, null);
		HttpsURLConnection conn = (HttpsURLConnection) new URL(szUrl).openConnection();
		conn.setSSLSocketFactory(sslContext.getSocketFactory());
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// An empty string is not null, so "" still makes a POST with no body bytes.
		if (szBody != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(szBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		// For error status codes getInputStream throws, so such replies surface as IOException
		// rather than as text.
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies in 4 KB chunks until read returns -1.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
