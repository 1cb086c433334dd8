/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.api.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象缓存
 */
public class ObjectCache<T> {
	private final Map<Object, CacheBean> objects = new ConcurrentHashMap<Object, CacheBean>();
	private final ObjectCacheInfo info = new ObjectCacheInfo();

	public ObjectCache(Class<T> cls) {
	}

	public CacheBean load(Object key) {
		info.loadCount++;
		return objects.get(key);
	}

	public void update(Object key, T object) {
		info.cacheUpdateCount++;
		objects.put(key, new CacheBean(object));
	}

	public ObjectCacheInfo getObjectCacheLoaderInfo() {
		info.cachedObjects = objects.size();
		return info;
	}

	public void destroy() {
		objects.clear();
	}

	/** 缓存的对象 */
	public static class CacheBean {
		private final Object object;

		public CacheBean(Object object) {
			this.object = object;
		}

		public Object getObject() {
			return object;
		}
	}

	/** 缓存的统计信息 */
	public static class ObjectCacheInfo {
		private long cachedObjects;
		private long cacheUpdateCount;
		private long loadCount;

		public long getCachedObjects() {
			return cachedObjects;
		}

		public long getCacheUpdateCount() {
			return cacheUpdateCount;
		}

		public long getInvalidObjects() {
			return 0;
		}

		public long getLoadCount() {
			return loadCount;
		}

		public long getReloadCount() {
			return 0;
		}
	}
}
