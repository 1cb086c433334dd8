/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.event.beans;

import com.aj.frame.beans.AJFrameBean;

import java.io.Serializable;
import java.util.Date;

/**
 * 事件：按域名和类型匹配监听条件
 */
public class Event implements AJFrameBean {
	private static final long serialVersionUID = 1L;
	private String domainName;
	private Integer type;
	private Integer priority;
	private Serializable clue;
	private Date sentTime;
	private String sender;

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Serializable getClue() {
		return clue;
	}

	public void setClue(Serializable clue) {
		this.clue = clue;
	}

	public Date getSentTime() {
		return sentTime;
	}

	public void setSentTime(Date sentTime) {
		this.sentTime = sentTime;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/** 条件中非空的域名和类型都相同时匹配 */
	public boolean matches(Event condition) {
		return (condition.getDomainName() == null || condition.getDomainName().equals(domainName))
				&& (condition.getType() == null || condition.getType().equals(type));
	}

	@Override
	public String[] importantFieldValues() {
		return new String[] { domainName, type + "", String.valueOf(clue) };
	}
}
