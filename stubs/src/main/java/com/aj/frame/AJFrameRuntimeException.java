/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame;

import com.aj.frame.idstring.IdString;

/**
 * 携带字符串标识的运行时异常
 */
public class AJFrameRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final IdString idString;

	public AJFrameRuntimeException(IdString idString) {
		super(idString.getString());
		this.idString = idString;
	}

	public IdString getIdString() {
		return idString;
	}
}
