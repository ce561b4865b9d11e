/*
 * Plain holder of string fields for one payment record. It has no logic, and every field starts
 * null.
 */
package com.obvotix.entity;

public class PaymentHistory {
	
	public PaymentHistory() {
		
	}
	
	public String XH;
	public String JDSBH;
	public String WFJFS;
	public String FKJE;
	public String ZNJ;
	public String WFSJ;
	public String WFNR;
	public String WFDZ;
	public String CLSJ;
	public String PAYTIME;
	public String JDS;
	public String IFCL;
	public String CLDATE;
	public String CARNUM;

}
