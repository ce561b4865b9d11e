package com.obvotix.entity;

/**
 * Reason for a payment, passed on through PayforTypeSelected.
 */
public enum PayforTypeEnum {
	PTE_HYF, /*会员费*/
	PTE_CLWZ, /*处理违章*/
	PTE_XCWZ;
}
