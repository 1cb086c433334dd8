/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.api.util;

import com.aj.frame.api.Ids;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.ProcessorId;
import com.aj.frame.beans.SessionData;
import com.aj.frame.event.beans.Event;
import com.aj.frame.processor.Processor;
import com.aj.frame.processor.ProcessorCallFuture;
import com.aj.frame.processor.ProcessorContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理器调用者：按处理器标识找到处理链并调用；带服务器地址的标识交给注册在该地址下的容器。
 * 事件在本进程内投递给条件匹配的监听者。
 */
public class ProcessorCaller {
	private static final List<Object[]> listeners = new ArrayList<Object[]>();
	private final ProcessorContainer container;
	private final SessionData sessionData;
	private boolean useGlobalId;

	public ProcessorCaller() {
		this(ProcessorContainer.getDefault(), null);
	}

	public ProcessorCaller(ProcessorContainer container, SessionData sessionData) {
		this.container = container;
		this.sessionData = sessionData;
	}

	/** 使用全局标识时，未指定会话标识的调用沿用当前调用的会话数据 */
	public void setUseGlobalId(boolean useGlobalId) {
		this.useGlobalId = useGlobalId;
	}

	public ProcessorCaller createProcessorCaller() {
		return new ProcessorCaller(container, null);
	}

	public ProcessorCallFuture call(AJInData indata) {
		ProcessorId pid = ProcessorId.parse(indata.getTargetProcessorId());
		ProcessorContainer target = pid.getServerAddress() == null ? container : ProcessorContainer.getServer(pid.getServerAddress());
		Processor processor = target == null ? null : target.find(pid.getProcessorId());
		if (useGlobalId && sessionData != null && indata.getSessionData().getGid() == null) {
			indata.getSessionData().setGid(sessionData.getGid());
			indata.getSessionData().setCi(sessionData.getCi());
		}
		if (processor == null) {
			ProcessorCallFuture future = new ProcessorCallFuture(null, null, this);
			future.complete(indata.createAJOutData(Ids.Ajf.ProcErrors.不存在的业务处理器_s.format(indata.getTargetProcessorId())));
			return future;
		}
		indata.setTargetProcessorId(pid.getProcessorId());
		return processor.call(indata, null);
	}

	public AJOutData callWait(AJInData indata) {
		return call(indata).waitResult(-1L);
	}

	/** 调用成功时返回指定类型的业务Bean对象，否则返回null */
	public <T> T callForGetData(AJInData indata, Class<T> cls) {
		AJOutData outdata = callWait(indata);
		return outdata.getCode() == Ids.Ajf.Errors.成功.getId() ? outdata.getData(cls) : null;
	}

	public void sendEvent(Event event) {
		List<Object[]> matched = new ArrayList<Object[]>();
		synchronized (listeners) {
			for (Object[] listener : listeners) {
				if (event.matches((Event) listener[0]))
					matched.add(listener);
			}
		}
		for (Object[] listener : matched)
			((EventsListener) listener[1]).onEvent(event, null);
	}

	public void listenEvents(Event condition, EventsListener listener) {
		synchronized (listeners) {
			listeners.add(new Object[] { condition, listener });
		}
	}
}
