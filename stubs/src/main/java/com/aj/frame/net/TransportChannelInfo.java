/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.net;

/**
 * 客户端通道信息：文字形式为客户端地址
 */
public class TransportChannelInfo {
	private final String ci;

	public TransportChannelInfo(String ci) {
		this.ci = ci;
	}

	public String getClientAddress() {
		return ci;
	}
}
