/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.idstring;

/**
 * 带格式化参数的字符串标识
 */
public class FormatedIdString implements IdString {
	private final int id;
	private final String name;
	private final Object[] formatArgs;

	public FormatedIdString(int id, String name, Object[] formatArgs) {
		this.id = id;
		this.name = name;
		this.formatArgs = formatArgs;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object[] getFormatArgs() {
		return formatArgs;
	}

	@Override
	public String toString() {
		return getString();
	}
}
