/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.beans;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 扩展查询条件：下限样例的非空属性作为“大于等于”条件。
 */
public class ExtQueryConditions<T> implements AJFrameBean {
	private static final long serialVersionUID = 1L;
	private List<T> lowerLimitExamples = new ArrayList<T>();

	public List<T> getLowerLimitExamples() {
		return lowerLimitExamples;
	}

	public void setLowerLimitExamples(List<T> lowerLimitExamples) {
		this.lowerLimitExamples = lowerLimitExamples;
	}

	public void addLowerLimitExample(T example) {
		lowerLimitExamples.add(example);
	}

	/** 样例的类型：取自子类的类型参数，否则取自第一个样例 */
	public Class<?> examplesClass() {
		Type type = getClass().getGenericSuperclass();
		if (type instanceof ParameterizedType) {
			Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
			if (arg instanceof Class)
				return (Class<?>) arg;
		}
		return lowerLimitExamples.isEmpty() ? null : lowerLimitExamples.get(0).getClass();
	}

	@Override
	public String[] importantFieldValues() {
		return new String[] { String.valueOf(examplesClass()) };
	}
}
