/*
 * Plain bean for one brand row: a code and a name, read and written through getters and setters.
 */
package com.obvotix.entity;

/**
 * 车辆品牌(品牌选择列表的一行), 单字母名称为索引行
 */
public class CarType {

	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
