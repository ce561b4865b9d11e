/*
 * Holds one record of string fields plus a checked flag, and tests whether the record meets all
 * three rules below.
 */
package com.obvotix.entity;

import com.obvotix.utils.Utility;

import java.io.Serializable;

public class CarIllegal implements Serializable {

	private static final long serialVersionUID = 1003L;
	
	public String XH;
	public String JDSBH;
	public String WFJFS;
	public String FKJE;
	public String ZNJ;
	public String WFSJ;
	public String WFNR;
	public String CFD;
	public String WFDZ;
	public String CLSJ;
	public String Num;
	public boolean isChecked;
	
	public CarIllegal() {
		
	}
	
	public boolean isCanBeDo() {
		return isCanBeDo_CFD() && isCanBeDo_FKJE() && isCanBeDo_WFJFS();
	}
	
	/**
	 * FKJE must parse to a nonzero value of at most 200; for example, "150" passes, while "0" and
	 * "250" fail.
	 */
	public boolean isCanBeDo_FKJE() {
		int nFKJE = Utility.getSafeInt32(FKJE);
		return (nFKJE <= 200) && (nFKJE != 0);
	}
	
	public boolean isCanBeDo_WFJFS() {
		return (Utility.getSafeInt32(WFJFS) < 12);
	}
	
	public boolean isCanBeDo_CFD() {
		return "云南".equals(CFD);
	}
}
