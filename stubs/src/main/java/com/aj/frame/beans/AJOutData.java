/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.beans;

import com.aj.frame.idstring.FormatedIdString;
import com.aj.frame.idstring.IdString;

/**
 * 处理器的输出数据：编码、消息、业务Bean对象和会话数据
 */
public class AJOutData extends AJData {
	private static final long serialVersionUID = 1L;
	private int code;
	private String message;

	public AJOutData(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** 以编码和消息组成的字符串标识 */
	public IdString getIdString() {
		return new FormatedIdString(code, message, null);
	}
}
