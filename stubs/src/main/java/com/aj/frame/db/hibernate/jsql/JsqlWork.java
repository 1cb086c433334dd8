/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate.jsql;

import org.hibernate.Session;

/**
 * 在Jsql的Hibernate会话上执行的操作
 */
public interface JsqlWork {
	void work(Session session) throws Exception;
}
