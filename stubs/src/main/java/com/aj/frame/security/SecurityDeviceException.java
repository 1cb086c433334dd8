/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.security;

/**
 * 安全设备的异常
 */
public class SecurityDeviceException extends Exception {
	private static final long serialVersionUID = 1L;

	public SecurityDeviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
