package com.obvotix.common;

/**
 * 绑定车辆公共对象
 *
 */
public class BindingCarCommon {
	
}
