/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.processor;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;

/**
 * 滤镜处理器：filter(AJInData)返回输入数据时继续调用后续处理器，返回输出数据时就此结束；
 * 后续处理器的结果（含部分返回）经过filter(AJOutData)。
 */
public abstract class FilterProcessorAbstract extends ProcessorAbstract {
	public FilterProcessorAbstract() {
	}

	public FilterProcessorAbstract(boolean async) {
		super(async);
	}

	protected abstract AJData filter(AJInData indata, ProcessorCaller caller);

	protected abstract AJOutData filter(AJOutData outdata, ProcessorCaller caller);

	@Override
	protected AJOutData execute(AJInData indata, ProcessorCallFuture future, ProcessorCaller caller) {
		AJData data = filter(indata, caller);
		if (data instanceof AJOutData)
			return (AJOutData) data;
		return filter(callNexts((AJInData) data, future), caller);
	}

	@Override
	protected AJOutData onPartial(AJOutData outdata, ProcessorCallFuture future) {
		return filter(outdata, future.getCaller());
	}
}
