/*
 * Stand-in for the ShareSDK sharing SDK, which can't be had here: a platform shared to, known by
 * its name.
 */
package cn.sharesdk.framework;

public abstract class Platform {

	public abstract String getName();
}
