/*
 * Wraps a password's MD5 digest for comparison. The digest is taken from a Password or loaded from
 * its Base64 text. Two instances are equal only when both digests are valid and byte-for-byte
 * equal, so an invalid one equals nothing, not even itself.
 */
package com.aj.frame.um.util;

import java.util.Arrays;

/**
 * MD5形式的密码，用于比较两个密码是否相同
 */
public class Md5Password {
	/** MD5摘要，无效时为null */
	private byte[] digest;

	public Md5Password() {
	}

	public Md5Password(Password password) {
		this.digest = password.getDigest();
	}

	/**
	 * 载入密码的文字形式（MD5摘要的Base64文字）
	 * @param text 密码的文字形式
	 * @return 本对象
	 */
	public Md5Password load(String text) {
		this.digest = new Password().load(text).getDigest();
		return this;
	}

	/** 两个有效的摘要相同时相等 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Md5Password && digest != null && Arrays.equals(digest, ((Md5Password) obj).digest);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(digest);
	}
}
