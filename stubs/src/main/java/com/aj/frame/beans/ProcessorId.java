/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.beans;

/**
 * 处理器标识：可带服务器地址，文字形式为“处理器标识@服务器地址”。
 */
public class ProcessorId {
	private String serverAddress;
	private String processorId;

	public ProcessorId() {
	}

	public ProcessorId(String serverAddress, String processorId) {
		this.serverAddress = serverAddress;
		this.processorId = processorId;
	}

	/** 由文字形式解析 */
	public static ProcessorId parse(String text) {
		int at = text.lastIndexOf('@');
		return at < 0 ? new ProcessorId(null, text) : new ProcessorId(text.substring(at + 1), text.substring(0, at));
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getProcessorId() {
		return processorId;
	}

	public void setProcessorId(String processorId) {
		this.processorId = processorId;
	}

	@Override
	public String toString() {
		return serverAddress == null ? processorId : processorId + "@" + serverAddress;
	}
}
