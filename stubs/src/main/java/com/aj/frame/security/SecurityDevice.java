/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.security;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 安全设备：以JDK和Bouncy Castle实现MD5摘要、XOR（密钥循环使用）和SM4（ECB，PKCS5填充）。
 */
public class SecurityDevice {
	public enum Algorithm {
		MD5, XOR, SM4
	}

	public enum DeviceType {
		JDK_SecurityDevice, ANY_SecurityDevice
	}

	private static final BouncyCastleProvider provider = new BouncyCastleProvider();

	public Encryptor open(String pin, String path) throws SecurityDeviceException {
		return new Encryptor() {
			@Override
			public byte[] encrypt(Algorithm algorithm, byte[] key, byte[] data) throws SecurityDeviceException {
				return run(algorithm, Cipher.ENCRYPT_MODE, key, data);
			}

			@Override
			public byte[] decrypt(Algorithm algorithm, byte[] key, byte[] data) throws SecurityDeviceException {
				return run(algorithm, Cipher.DECRYPT_MODE, key, data);
			}
		};
	}

	private static byte[] run(Algorithm algorithm, int mode, byte[] key, byte[] data) throws SecurityDeviceException {
		try {
			switch (algorithm) {
			case MD5:
				return MessageDigest.getInstance("MD5").digest(data);
			case XOR:
				byte[] out = new byte[data.length];
				for (int i = 0; i < data.length; i++)
					out[i] = (byte) (data[i] ^ key[i % key.length]);
				return out;
			default:
				Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", provider);
				cipher.init(mode, new SecretKeySpec(key, "SM4"));
				return cipher.doFinal(data);
			}
		} catch (Exception e) {
			throw new SecurityDeviceException(algorithm + "运算失败：" + e.getMessage(), e);
		}
	}
}
