/*
 * Pairs a code with a display name, plus an optional attached object.
 */
package com.obvotix.entity;

public class CodeName {

	public String szCode;
	public String szName;
	public Object obj;
	
	public CodeName() {
		
	}
}
