/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.api.util;

/**
 * 对象池的对象工厂
 */
public interface PoolObjectFactory<T> {
	T newObject() throws Exception;

	PoolObjectFactory<T> destroyObject(T obj);

	boolean checkFreeObject(T obj);
}
