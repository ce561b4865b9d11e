/*
 * Serializable holder for one news item's text, links, creation time and WarningMenuEnum category.
 * Its fields have no defaults.
 */
package com.obvotix.entity;

import java.io.Serializable;

public class SimpleNews implements Serializable {
	
	private static final long serialVersionUID = 1000L;
	
	public WarningMenuEnum EnumWarningMenu;
	public String id;
	public String szTitle;
	public String szSubTitle;
	public String szURL;
	public String szCreateTime;
	public String szContent;
	public String szVideoURL;
	
	public SimpleNews() {
		
	}
	
}
