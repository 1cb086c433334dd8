/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate;

import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.ExtQueryConditions;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.util.BeanUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 带按样例查询的Hibernate处理器
 */
public abstract class HibernateQueryProcessorAbstract extends HibernateProcessorAbstract {
	public HibernateQueryProcessorAbstract() {
	}

	public HibernateQueryProcessorAbstract(boolean async) {
		super(async);
	}

	/** 查询结果的过滤器 */
	public interface QueryResultsFilter<T> {
		T filt(T bean);
	}

	protected <T> AJOutData queryByExamples(AJInData indata, Jsql jsql, Class<T> beanClass) {
		return queryByExamples(indata, jsql, beanClass, null);
	}

	/** 以输入数据中的样例、扩展查询条件和分页信息查询，结果拷贝后经过滤器返回 */
	protected <T> AJOutData queryByExamples(AJInData indata, Jsql jsql, Class<T> beanClass, QueryResultsFilter<T> filter) {
		List<Object> conditions = new ArrayList<Object>(indata.getDatas(beanClass));
		for (ExtQueryConditions<?> ext : indata.getDatas(ExtQueryConditions.class)) {
			if (beanClass.equals(ext.examplesClass()))
				conditions.add(ext);
		}
		PagingInfo pagingInfo = indata.getData(PagingInfo.class);
		List<T> beans = jsql.select().from(beanClass).where(conditions).list(pagingInfo);
		AJOutData outdata = indata.createAJOutData();
		for (T bean : beans) {
			T ret = BeanUtil.clone(bean);
			outdata.putData(filter == null ? ret : filter.filt(ret));
		}
		if (pagingInfo != null)
			outdata.putData(pagingInfo);
		return outdata;
	}
}
