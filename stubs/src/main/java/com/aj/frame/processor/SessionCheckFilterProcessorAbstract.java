/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.processor;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;

/**
 * 会话检查滤镜：sessionCheck返回输出数据时拒绝调用。
 */
public abstract class SessionCheckFilterProcessorAbstract extends FilterProcessorAbstract {
	public SessionCheckFilterProcessorAbstract() {
	}

	public SessionCheckFilterProcessorAbstract(boolean async) {
		super(async);
	}

	protected abstract AJData sessionCheck(AJInData indata, ProcessorCaller caller);

	@Override
	protected AJData filter(AJInData indata, ProcessorCaller caller) {
		return sessionCheck(indata, caller);
	}

	@Override
	protected AJOutData filter(AJOutData outdata, ProcessorCaller caller) {
		return outdata;
	}
}
