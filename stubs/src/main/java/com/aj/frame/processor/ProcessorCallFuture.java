/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.processor;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJOutData;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理器的调用凭证：部分返回的数据经由处理链上的滤镜回传给调用者，
 * 最外层的凭证收集编码仍为“后续数据待返回”的数据，并入最终结果。
 */
public class ProcessorCallFuture {
	private final ProcessorAbstract owner;
	private final ProcessorCallFuture parent;
	private final ProcessorCaller caller;
	private final List<Object> partialDatas = new ArrayList<Object>();
	private AJOutData result;

	public ProcessorCallFuture(ProcessorAbstract owner, ProcessorCallFuture parent, ProcessorCaller caller) {
		this.owner = owner;
		this.parent = parent;
		this.caller = caller;
	}

	public ProcessorCaller getCaller() {
		return caller;
	}

	/** 处理器执行中且未被取消（同步执行，不会被取消） */
	public boolean isExecuting() {
		return true;
	}

	public ProcessorCallFuture disableCancel() {
		return this;
	}

	public ProcessorCallFuture enableCancel() {
		return this;
	}

	/** 同步执行，不报告进度 */
	public void updateProgress(int progress) {
	}

	/** 本处理器部分返回数据 */
	public void returnPartial(AJOutData outdata) {
		forward(outdata);
	}

	private void forward(AJOutData outdata) {
		if (parent != null) {
			parent.childPartial(outdata);
		} else if (outdata.getCode() == Ids.Ajf.Errors.后续数据待返回.getId()) {
			partialDatas.addAll(outdata.getRawDatas());
		}
	}

	private void childPartial(AJOutData outdata) {
		forward(owner == null ? outdata : owner.onPartial(outdata, this));
	}

	public void complete(AJOutData outdata) {
		outdata.getRawDatas().addAll(partialDatas);
		partialDatas.clear();
		result = outdata;
	}

	/** 执行是同步的，这里直接返回结果 */
	public AJOutData waitResult(long timeout) {
		return result;
	}
}
