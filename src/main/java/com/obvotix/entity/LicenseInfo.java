/*
 * Plain holder for an id, a name and an archives value.
 */
package com.obvotix.entity;

public class LicenseInfo {
	public String Id;
	public String szName;
	public String szArchives;
	
	public LicenseInfo() {
		
	}

}
