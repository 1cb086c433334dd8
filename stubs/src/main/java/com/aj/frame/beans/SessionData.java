/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.beans;

import java.io.Serializable;

/**
 * 会话数据：gid为会话标识，ci为客户端通道信息
 */
public class SessionData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String gid;
	private String ci;

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getCi() {
		return ci;
	}

	public void setCi(String ci) {
		this.ci = ci;
	}
}
