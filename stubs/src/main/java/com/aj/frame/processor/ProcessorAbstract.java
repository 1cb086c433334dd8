/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.processor;

import com.aj.frame.AJFrameRuntimeException;
import com.aj.frame.api.F;
import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理器的基类：在调用者的线程中同步执行。
 */
public abstract class ProcessorAbstract implements Processor {
	private String processorId;
	private List<Processor> nexts = new ArrayList<Processor>();
	private ProcessorContainer container;

	public ProcessorAbstract() {
	}

	public ProcessorAbstract(boolean async) {
	}

	@Override
	public String getProcessorId() {
		return processorId;
	}

	public void setProcessorId(String processorId) {
		this.processorId = processorId;
	}

	@Override
	public List<Processor> getNexts() {
		return nexts;
	}

	public void setNexts(List<Processor> nexts) {
		this.nexts = nexts;
	}

	public ProcessorContainer getContainer() {
		return container == null ? ProcessorContainer.getDefault() : container;
	}

	public void setContainer(ProcessorContainer container) {
		this.container = container;
	}

	/** 默认支持和返回任意业务Bean类型 */
	@Override
	public String[] supportClasses() {
		return anyClesses;
	}

	@Override
	public String[] returnClasses() {
		return anyClesses;
	}

	@Override
	public String explain() {
		return getClass().getName();
	}

	@Override
	public ProcessorCallFuture call(AJInData indata, ProcessorCallFuture parent) {
		ProcessorCaller caller = new ProcessorCaller(getContainer(), indata.getSessionData());
		ProcessorCallFuture future = createFuture(parent, caller);
		AJOutData outdata;
		try {
			outdata = execute(indata, future, caller);
		} catch (AJFrameRuntimeException e) {
			outdata = indata.createAJOutData(e.getIdString());
		} catch (RuntimeException e) {
			F.log().e(String.format("处理器'%s'执行时出现异常：%s", processorId, e), e);
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.业务处理未知错误);
		}
		// 处理器没有给出输出数据时视为成功
		future.complete(outdata == null ? indata.createAJOutData() : outdata);
		return future;
	}

	protected ProcessorCallFuture createFuture(ProcessorCallFuture parent, ProcessorCaller caller) {
		return new ProcessorCallFuture(this, parent, caller);
	}

	/** 执行本处理器的业务 */
	protected abstract AJOutData execute(AJInData indata, ProcessorCallFuture future, ProcessorCaller caller);

	/** 调用处理链中的下一个处理器，没有时返回成功 */
	protected AJOutData callNexts(AJInData indata, ProcessorCallFuture future) {
		if (nexts.isEmpty())
			return indata.createAJOutData();
		return nexts.get(0).call(indata, future).waitResult(-1L);
	}

	/** 后续处理器部分返回的数据经过本处理器时的处理，滤镜在此过滤 */
	protected AJOutData onPartial(AJOutData outdata, ProcessorCallFuture future) {
		return outdata;
	}
}
