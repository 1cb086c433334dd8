/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate.jsql;

import java.util.List;

/**
 * Jsql执行后的扩展
 */
public interface JsqlExecuteAfter {
	void listAfter(Jsql jsql, List<?> result);

	Object getAfter(Jsql jsql, Object result);

	Object loadAfter(Jsql jsql, Object result);
}
