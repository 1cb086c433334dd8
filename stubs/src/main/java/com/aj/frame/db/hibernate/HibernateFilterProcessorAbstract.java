/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.processor.ProcessorCallFuture;

import java.util.List;

/**
 * 使用Hibernate的滤镜处理器：filter(AJInData)返回输入数据时调用后续处理器，
 * 其结果（含部分返回）经过filter(AJOutData)。
 */
public abstract class HibernateFilterProcessorAbstract extends HibernateProcessorAbstract {
	public HibernateFilterProcessorAbstract() {
	}

	public HibernateFilterProcessorAbstract(boolean async) {
		super(async);
	}

	protected abstract AJData filter(AJInData indata, Jsql jsql, Jsql slaveJsql, ProcessorCaller caller);

	/** 默认原样返回后续处理器的结果 */
	protected AJOutData filter(AJOutData outdata, Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		return outdata;
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorCallFuture thisFuture, Jsql jsql,
			Jsql slaveJsql, ProcessorCaller caller) {
		AJData data = filter(indata, jsql, slaveJsql, caller);
		if (data instanceof AJOutData)
			return (AJOutData) data;
		return filter(callNexts((AJInData) data, thisFuture), jsql, slaveJsql, caller);
	}

	@Override
	protected AJOutData onPartial(AJOutData outdata, ProcessorCallFuture future) {
		Jsql jsql = ((HibernateProcessorCallFuture) future).getJsql();
		return filter(outdata, jsql, jsql, future.getCaller());
	}
}
