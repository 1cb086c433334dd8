/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate.jsql;

import java.io.Serializable;

/**
 * Jsql执行前的扩展
 */
public interface JsqlExecuteBefore {
	void listBefore(Jsql jsql, Jsql.Result<?> results, Class<?> beanClass);

	boolean loadBefore(Jsql jsql, Class<?> targetClass, Serializable pk);

	boolean getBefore(Jsql jsql, Class<?> targetClass, Serializable pk);

	void executeUpdateBefore(Jsql jsql, Jsql.Result<?> results, Class<?> beanClass, Object setArgs);

	void saveBefore(Jsql jsql, Object bean);

	void updateBefore(Jsql jsql, Object bean);

	void mergeBefore(Jsql jsql, Object bean);

	void deleteBefore(Jsql jsql, Object bean);
}
