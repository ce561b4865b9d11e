/*
 * Names four page types as constants.
 */
package com.obvotix.entity;

public enum PageTypeEnum {
	PTE_SJLK,
	PTE_TYN,
	PTE_HYF,
	PTE_WZ     /*违章查询 */;
}
