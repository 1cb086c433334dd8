package com.aj.frame.um.usm.beans;

import com.aj.frame.um.UsmBeanAbstract;

/**
 * 密码修改的业务Bean对象（不持久化）
 */
public class PasswordOverrideBean extends UsmBeanAbstract {

	private static final long serialVersionUID = -1014015004305736927L;
	// Fields

	/** 原密码 */
	private String oldPassword;
	/** 新密码 */
	private String newPassword;

	// Constructors

	/** default constructor */
	public PasswordOverrideBean() {
	}

	// Property accessors

	/** 原密码 */
	public String getOldPassword() {
		return this.oldPassword;
	}

	/**
	 * 原密码
	 * @param oldPassword
	 *            the oldPassword to set
	 */
	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	/** 新密码 */
	public String getNewPassword() {
		return this.newPassword;
	}

	/**
	 * 新密码
	 * @param newPassword
	 *            the newPassword to set
	 */
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	/** 不输出密码内容 */
	@Override
	public String[] importantFieldValues() {
		// A new empty array, so not even null placeholders appear for this bean.
		return new String[0];
	}

}
