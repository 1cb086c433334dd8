/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.processor;

import com.aj.frame.beans.AJInData;

import java.util.List;

/**
 * 业务处理器：按处理器标识注册为处理链，依次调用。
 */
public interface Processor {
	/** 不支持任何业务Bean类型 */
	String[] nullClesses = new String[0];
	/** 支持任意业务Bean类型 */
	String[] anyClesses = new String[] { "*" };

	String[] supportClasses();

	String[] returnClasses();

	String explain();

	String getProcessorId();

	/** 处理链中排在本处理器之后的处理器 */
	List<Processor> getNexts();

	/**
	 * 调用本处理器
	 * @param indata 输入数据
	 * @param parent 调用者的调用凭证，部分返回的数据经由它回传；可为null
	 */
	ProcessorCallFuture call(AJInData indata, ProcessorCallFuture parent);
}
