/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.security.impl;

/**
 * 全局标识：16位数字（毫秒时间乘以1000加序号，单调递增）。
 */
public class Server2ServerGlobalIdBuilder {
	private static final Server2ServerGlobalIdBuilder instance = new Server2ServerGlobalIdBuilder();
	private long last = 0;

	public static Server2ServerGlobalIdBuilder getInstance() {
		return instance;
	}

	public synchronized String build() {
		last = Math.max(last + 1, System.currentTimeMillis() * 1000L);
		return Long.toString(last);
	}

	/** 合法的全局标识返回0，否则返回非0 */
	public int check(String gid) {
		return gid != null && gid.matches("[1-9][0-9]{15}") ? 0 : -1;
	}
}
