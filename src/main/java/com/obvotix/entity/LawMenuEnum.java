/*
 * Names the two entries of a menu.
 */
package com.obvotix.entity;

public enum LawMenuEnum {
	LME_ZCJD, /*政策解读*/
	LME_LSFW;
}
