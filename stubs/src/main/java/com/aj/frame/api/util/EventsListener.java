/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.api.util;

import com.aj.frame.event.beans.Event;
import com.aj.frame.idstring.IdString;
import com.aj.frame.processor.ProcessorCallFuture;

import java.util.List;

/**
 * 事件监听者
 */
public interface EventsListener {
	void onEvent(Event event, ProcessorCallFuture future);

	void onStopListen(List<Event> conditions, EventsListener listenCallback, IdString idString);
}
