/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 处理器容器：按处理器标识注册处理链。
 * 注册在某个服务器地址下的容器，代替框架的网络，接收带该地址的处理器标识的调用。
 */
public class ProcessorContainer {
	private static final ProcessorContainer defaultContainer = new ProcessorContainer();
	private static final Map<String, ProcessorContainer> servers = new ConcurrentHashMap<String, ProcessorContainer>();
	private final Map<String, Processor> chains = new ConcurrentHashMap<String, Processor>();

	public static ProcessorContainer getDefault() {
		return defaultContainer;
	}

	public static void registServer(String serverAddress, ProcessorContainer container) {
		servers.put(serverAddress, container);
	}

	public static ProcessorContainer getServer(String serverAddress) {
		return servers.get(serverAddress);
	}

	/** 注册处理链：滤镜在前，处理器在后 */
	public void regist(String processorId, ProcessorAbstract... chain) {
		List<Processor> all = new ArrayList<Processor>(Arrays.asList(chain));
		for (int i = 0; i < chain.length; i++) {
			chain[i].setProcessorId(processorId);
			chain[i].setContainer(this);
			chain[i].setNexts(all.subList(i + 1, all.size()));
		}
		chains.put(processorId, chain[0]);
	}

	public Processor find(String processorId) {
		return chains.get(processorId);
	}
}
