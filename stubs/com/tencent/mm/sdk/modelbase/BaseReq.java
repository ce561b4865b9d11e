/*
 * Stand-in for the WeChat SDK, which can't be had here: what every request sent to WeChat has.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
}
