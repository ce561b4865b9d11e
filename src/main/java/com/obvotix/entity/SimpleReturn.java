/*
 * Carries a success flag together with an id and a description.
 */
package com.obvotix.entity;

public class SimpleReturn {
	public boolean isSuccess;
	public String szId;
	public String szDesc;
	
	public SimpleReturn() {
		
	}
}
