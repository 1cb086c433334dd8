/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.security;

/**
 * 加密器
 */
public interface Encryptor {
	byte[] encrypt(SecurityDevice.Algorithm algorithm, byte[] key, byte[] data) throws SecurityDeviceException;

	byte[] decrypt(SecurityDevice.Algorithm algorithm, byte[] key, byte[] data) throws SecurityDeviceException;
}
