/*
 * Small working replacement for ksoap2's HTTP transport, which can't be had here: posts the
 * envelope's bodyOut as a SOAP 1.1 request and sets bodyIn from the response; a SOAP fault or an
 * HTTP error is an IOException, an unreadable answer an XmlPullParserException.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final int TIMEOUT = 20000;

	private final String mUrl;

	public HttpTransportSE(String url) {
		mUrl = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = requestXml(envelope).getBytes(StandardCharsets.UTF_8);
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			conn.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(request);
			}
			int code = conn.getResponseCode();
			InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
			byte[] response = in == null ? new byte[0] : readAll(in);
			Element body = null;
			try {
				body = parseBody(response);
			} catch (XmlPullParserException e) {
				if (code == HttpURLConnection.HTTP_OK)
					throw e;
			}
			Element first = body == null ? null : firstChild(body);
			if (first != null && SOAP_ENV.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName())) {
				Element reason = child(first, "faultstring");
				throw new IOException("SOAP fault: " + (reason == null ? "" : reason.getTextContent()));
			}
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " from " + mUrl);
			if (first == null)
				throw new XmlPullParserException("SOAP body has no element");
			envelope.bodyIn = toSoapObject(first);
		} finally {
			conn.disconnect();
		}
	}

	private static String requestXml(SoapEnvelope envelope) {
		SoapObject method = (SoapObject) envelope.bodyOut;
		boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
		String tag = dotNet ? method.getName() : "n0:" + method.getName();
		String xmlns = dotNet ? " xmlns=\"" : " xmlns:n0=\"";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(SOAP_ENV).append("\">")
				.append("<soap:Body><").append(tag).append(xmlns).append(escape(method.getNamespace())).append("\">");
		for (int i = 0; i < method.getPropertyCount(); i++) {
			String name = method.getPropertyName(i);
			Object value = method.getProperty(i);
			sb.append('<').append(name).append('>');
			if (value != null)
				sb.append(escape(value.toString()));
			sb.append("</").append(name).append('>');
		}
		return sb.append("</").append(tag).append("></soap:Body></soap:Envelope>").toString();
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = stream.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/** The soap:Body element of a response document. */
	private static Element parseBody(byte[] xml) throws XmlPullParserException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new XmlPullParserException("Unreadable SOAP response: " + e.getMessage());
		}
		Element body = child(doc.getDocumentElement(), "Body");
		if (body == null)
			throw new XmlPullParserException("SOAP response has no Body");
		return body;
	}

	private static Element firstChild(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName.equals(((Element) n).getLocalName()))
				return (Element) n;
		return null;
	}

	/** An element as a SoapObject: each child element a property, text when it has no element children. */
	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				object.addProperty(e.getLocalName(), firstChild(e) == null ? e.getTextContent() : toSoapObject(e));
			}
		}
		return object;
	}
}
