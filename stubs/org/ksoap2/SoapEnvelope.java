/*
 * Small working replacement for ksoap2's envelope, which can't be had here: the SOAP version and
 * the outgoing and incoming bodies of one call.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public final int version;
	/** The request body, a SoapObject naming the method and its parameters. */
	public Object bodyOut;
	/** The response body after a call, a SoapObject holding the method's results. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
