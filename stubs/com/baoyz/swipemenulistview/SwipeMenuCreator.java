/*
 * Small working replacement for the SwipeMenuListView library, which can't be had here: builds
 * the menu of a row when it is opened.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
