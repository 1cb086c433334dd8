/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.api.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 对象池：最多保留maxFree个空闲对象
 */
public class DefaultObjectPool<T> {
	private final int maxFree;
	private final PoolObjectFactory<T> factory;
	private final Deque<T> free = new ArrayDeque<T>();

	public DefaultObjectPool(int maxFree, PoolObjectFactory<T> factory) {
		this.maxFree = maxFree;
		this.factory = factory;
	}

	public T getObject() throws Exception {
		synchronized (free) {
			if (!free.isEmpty())
				return free.pop();
		}
		return factory.newObject();
	}

	public void freeObject(T obj) {
		synchronized (free) {
			if (free.size() < maxFree && factory.checkFreeObject(obj)) {
				free.push(obj);
				return;
			}
		}
		factory.destroyObject(obj);
	}
}
