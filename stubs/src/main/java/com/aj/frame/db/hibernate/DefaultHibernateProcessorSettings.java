/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate;

import com.aj.frame.db.hibernate.jsql.JsqlExecuteAfter;
import com.aj.frame.db.hibernate.jsql.JsqlExecuteBefore;

import org.hibernate.SessionFactory;

/**
 * Hibernate处理器的默认配置（宿主程序设置）：主会话工厂和Jsql的执行扩展。
 */
public class DefaultHibernateProcessorSettings {
	private static SessionFactory masterSessionFactory;
	private static JsqlExecuteBefore executeBefore;
	private static JsqlExecuteAfter executeAfter;
	private static Object executeBeanChanged;
	private static Object executeCompleted;

	public SessionFactory getMasterSessionFactory() {
		return masterSessionFactory;
	}

	public void setMasterSessionFactory(SessionFactory sessionFactory) {
		masterSessionFactory = sessionFactory;
	}

	public JsqlExecuteBefore getExecuteBefore() {
		return executeBefore;
	}

	public void setExecuteBefore(JsqlExecuteBefore before) {
		executeBefore = before;
	}

	public JsqlExecuteAfter getExecuteAfter() {
		return executeAfter;
	}

	public void setExecuteAfter(JsqlExecuteAfter after) {
		executeAfter = after;
	}

	public Object getExecuteBeanChanged() {
		return executeBeanChanged;
	}

	public Object getExecuteCompleted() {
		return executeCompleted;
	}
}
