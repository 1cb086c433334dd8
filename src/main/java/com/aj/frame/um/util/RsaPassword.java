/*
 * Carries an RSA-encrypted password. load keeps the Base64-decoded cipher bytes, and decrypt turns
 * them into a Password using a PKCS#8 private key given as Base64. The decrypted text is trimmed
 * and loaded as Password text, so the result is null unless it yields a valid 16-byte digest.
 */
package com.aj.frame.um.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * 以本系统公钥加密（RSA，PKCS#1填充）传输的密码，其明文为密码的文字形式（见{@link Password}）
 */
public class RsaPassword {
	/** 密文，无效时为null */
	private byte[] cipherBytes;

	/**
	 * 载入密文
	 * @param text 密文的Base64文字
	 * @return 本对象
	 */
	public RsaPassword load(String text) {
		cipherBytes = null;
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
			cipherBytes = Base64.getMimeDecoder().decode(text);
		} catch (RuntimeException e) {
		}
		return this;
	}

	/**
	 * 用私钥解密
	 * @param privateKey 私钥（PKCS#8）的Base64文字
	 * @return 密文中的密码，无法解密或不是有效的密码时返回null
	 */
	public Password decrypt(String privateKey) {
		if (cipherBytes == null || privateKey == null) {
			return null;
		}
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			Password password = new Password().load(new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8).trim());
			return password.toString() == null ? null : password;
		} catch (Exception e) {
			return null;
		}
	}
}
