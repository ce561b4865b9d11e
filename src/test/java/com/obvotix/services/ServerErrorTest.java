package com.obvotix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvotix.AppTestBase;
import com.obvotix.entity.CarInfo;
import com.obvotix.utils.SoapHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The error paths every job rests on: BaseService when the server can't be reached, answers
 * empty, answers text that isn't XML or answers a status with no list, and SoapHelper when the
 * service can't be reached.
 */
public class ServerErrorTest extends AppTestBase {

	/** Points the mobile server setting at a loopback server that answers with the given status and body. */
	private HttpServer answering(int status, String body) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// In HttpServer a length of -1 means no body, while 0 would mean a chunked body of
			// unknown length.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
		// Requests in this test go to this server until the property is set again.
		System.setProperty("policing.server", "http://127.0.0.1:" + http.getAddress().getPort());
		return http;
	}

	@Test
	public void unreachableServerGivesNullAndMessage() {
		serverDown();
		WarningService service = new WarningService();
		assertNull(service.queryJSKB(0));
		assertEquals("请求数据失败", service.ERROR_MSG);
		// a later request that succeeds clears the message
		System.setProperty("policing.server", server.baseUrl());
		// Page 0 of the sample data lists five items.
		assertEquals(5, service.queryJSKB(0).size());
		assertEquals("", service.ERROR_MSG);
	}

	@Test
	public void emptyOrNonXmlAnswerIsAnError() throws Exception {
		// a failed request answers empty text; a page that isn't XML can't be parsed
		String[][] answers = { { "500", "" }, { "200", "系统维护中" } };
		// A 500 with an empty body, then a 200 with plain text: both must give null and some
		// message.
		for (String[] answer : answers) {
			HttpServer http = answering(Integer.parseInt(answer[0]), answer[1]);
			try {
				WarningService service = new WarningService();
				assertNull(service.queryJSKB(0));
				assertFalse(service.ERROR_MSG.isEmpty());
			} finally {
				// Stopped in finally, so a failed assertion doesn't leave this server answering.
				http.stop(0);
			}
		}
	}

	@Test
	public void answerWithoutCaseGivesEmptyResult() throws Exception {
		// a status-only answer, as the server gives when it has nothing to list
		HttpServer http = answering(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><returnStatus>无数据</returnStatus></root>");
		try {
			WarningService warning = new WarningService();
			assertTrue(warning.queryScrollImg().isEmpty());
			assertTrue(warning.queryJS60(3).isEmpty());
			assertTrue(new ServerService().queryCarIllegal("云A12345", "02", "1234").isEmpty());
			CarInfo car = new CarInfo();
			car.szCarArea = "云";
			car.szCarNum = "A12345";
			assertTrue(new PersonService().queryXcfd("5301001", car).isEmpty());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void unreachableSoapServiceGivesEmptyResult() {
		serverDown();
		SoapHelper.initArrayParams();
		SoapHelper.addParams("openid", "13800000001");
		// An unreachable service gives empty text, not null or an exception.
		assertEquals("", SoapHelper.sendSoapRequest("getjsz"));
		// the same call reaches the stub service once the setting points at it
		System.setProperty("policing.soap", server.soapUrl());
		assertTrue(SoapHelper.sendSoapRequest("getjsz").contains("TableInfo"));
	}
}
