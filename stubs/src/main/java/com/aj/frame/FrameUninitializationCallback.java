/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame;

/**
 * 框架卸载时的回调
 */
public interface FrameUninitializationCallback {
	void uninitialize();
}
