/*
 * Holds a password as the MD5 digest of the user name followed by the plain text, encoded as
 * UTF-8, and converts it to and from Base64 text. Text that fails to decode, or that decodes to
 * anything other than 16 bytes, leaves the digest null, and toString then returns null.
 */
package com.aj.frame.um.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 用户密码
 * 以“用户名+密码明文”的MD5摘要（16字节）的Base64文字传输和保存。
 */
public class Password {
	/** MD5摘要，无效时为null */
	private byte[] digest;

	public Password() {
	}

	/**
	 * 由用户名和密码明文计算密码
	 * @param userName 用户名
	 * @param password 密码明文
	 */
	public Password(String userName, String password) {
		try {
			digest = MessageDigest.getInstance("MD5").digest((userName + password).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 载入密码的文字形式
	 * @param text MD5摘要的Base64文字，不是16字节摘要时密码无效
	 * @return 本对象
	 */
	public Password load(String text) {
		// Cleared first so that a failed load never keeps the previous digest; a 16-byte digest is
		// 24 Base64 characters.
		digest = null;
		try {
			byte[] bytes = Base64.getDecoder().decode(text);
			if (bytes.length == 16) {
				digest = bytes;
			}
		} catch (RuntimeException e) {
		}
		return this;
	}

	/** MD5摘要，无效时为null */
	public byte[] getDigest() {
		return digest;
	}

	/** 密码的文字形式，无效时为null */
	@Override
	public String toString() {
		return digest == null ? null : Base64.getEncoder().encodeToString(digest);
	}
}
