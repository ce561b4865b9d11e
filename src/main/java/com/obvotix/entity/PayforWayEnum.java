package com.obvotix.entity;

/**
 * Payment channel chosen in PayforTypeSelected.
 */
public enum PayforWayEnum {
	PTE_WX, /*微信*/
	PTE_ZFB, /*支付宝*/
	PTE_YL     /*银联 */;
}
