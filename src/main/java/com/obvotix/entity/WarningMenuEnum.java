/*
 * Names six menu entries, which SimpleNews uses as its category.
 */
package com.obvotix.entity;

public enum WarningMenuEnum {
	WME_JSKB,
	WME_JS60, /*驾驶60秒*/
    WME_CXAQ,
    WME_LSSF,
    WME_SHFF,
    WME_IMGSCROLL /*图片轮换*/;
}
