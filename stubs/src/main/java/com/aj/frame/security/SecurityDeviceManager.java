/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.security;

/**
 * 安全设备管理器：本替身只有一个同时支持全部算法的设备。
 */
public class SecurityDeviceManager {
	public SecurityDevice findSecurityDevice(SecurityDevice.Algorithm[] algorithms, SecurityDevice.DeviceType type) throws SecurityDeviceException {
		return new SecurityDevice();
	}
}
