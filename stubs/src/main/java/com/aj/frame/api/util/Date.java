/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.api.util;

/**
 * 框架的日期类型
 */
public class Date extends java.util.Date {
	private static final long serialVersionUID = 1L;

	public Date() {
		super();
	}

	public Date(long time) {
		super(time);
	}
}
