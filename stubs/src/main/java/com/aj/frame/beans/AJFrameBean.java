/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.beans;

import java.io.Serializable;

/**
 * 业务Bean对象
 */
public interface AJFrameBean extends Serializable {
	/** 用于日志等的关键字段值 */
	String[] importantFieldValues();
}
