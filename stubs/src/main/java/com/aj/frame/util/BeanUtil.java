/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.hibernate.Hibernate;

/**
 * 业务Bean对象工具
 */
public class BeanUtil {
	/** 深拷贝（经由序列化），Hibernate代理先取出实际对象 */
	@SuppressWarnings("unchecked")
	public static <T> T clone(T bean) {
		if (bean == null)
			return null;
		Object real = Hibernate.unproxy(bean);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(real);
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException("无法拷贝对象：" + e.getMessage(), e);
		}
	}

	/** 两个对象中取值不同的属性名（日期按时间值比较） */
	public static List<String> differences(Object a, Object b) {
		List<String> diffs = new ArrayList<String>();
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(a.getClass(), Object.class).getPropertyDescriptors()) {
				if (pd.getReadMethod() == null)
					continue;
				Object va = pd.getReadMethod().invoke(a);
				Object vb = pd.getReadMethod().invoke(b);
				if (va instanceof Date && vb instanceof Date ? ((Date) va).getTime() != ((Date) vb).getTime() : !Objects.equals(va, vb))
					diffs.add(pd.getName());
			}
		} catch (Exception e) {
			throw new IllegalStateException("无法比较对象：" + e.getMessage(), e);
		}
		return diffs;
	}
}
