/*
 * Stand-in for the WeChat SDK, which can't be had here: a message to share.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public Object mediaObject;
}
