/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 输入与输出数据的共同部分：业务Bean对象列表和会话数据
 */
public abstract class AJData implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<Object> datas = new ArrayList<Object>();
	private final SessionData sessionData = new SessionData();

	public SessionData getSessionData() {
		return sessionData;
	}

	/** 第一个指定类型的业务Bean对象，没有时返回null */
	@SuppressWarnings("unchecked")
	public <T> T getData(Class<T> cls) {
		for (Object data : datas) {
			if (cls.isInstance(data))
				return (T) data;
		}
		return null;
	}

	/** 所有指定类型的业务Bean对象（新列表） */
	@SuppressWarnings("unchecked")
	public <T> List<T> getDatas(Class<T> cls) {
		List<T> ret = new ArrayList<T>();
		for (Object data : datas) {
			if (cls.isInstance(data))
				ret.add((T) data);
		}
		return ret;
	}

	/** 所有业务Bean对象（新列表） */
	public List<Object> getDatas() {
		return new ArrayList<Object>(datas);
	}

	/** 所有业务Bean对象（原列表） */
	public List<Object> getRawDatas() {
		return datas;
	}

	/** 加入业务Bean对象，集合和数组展开加入 */
	public void putData(Object data) {
		if (data instanceof Collection) {
			for (Object o : (Collection<?>) data)
				putData(o);
		} else if (data instanceof Object[]) {
			for (Object o : (Object[]) data)
				putData(o);
		} else if (data != null) {
			datas.add(data);
		}
	}

	public void putDatas(Collection<?> datas) {
		putData(datas);
	}

	public void clearDatas() {
		datas.clear();
	}
}
