/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.jdbc.util;

/**
 * 建模过程的回调
 */
public interface ModelCreating {
	/** 每执行一条建模语句后回调，progress为万分比进度 */
	void onExecute(boolean succeeded, String message, long progress);

	void onCompleted(boolean succeeded, String message);
}
