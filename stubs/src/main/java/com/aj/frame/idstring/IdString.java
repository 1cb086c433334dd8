/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.idstring;

import com.aj.frame.api.F;

/**
 * 带编号的字符串标识
 */
public interface IdString {
	int getId();

	/** 文字：标识名中的_s、_d由格式化参数替换 */
	default String getString() {
		return F.getIdStrings().getString(this);
	}

	String getName();

	default IdString format(Object... formatArgs) {
		return new FormatedIdString(getId(), getName(), formatArgs);
	}

	default Object[] getFormatArgs() {
		return null;
	}
}
