/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.idstring;

/**
 * 带编号的字符串标识
 */
public interface IdString {
	int getId();

	String getString();

	String getName();

	IdString format(Object... formatArgs);

	Object[] getFormatArgs();
}
