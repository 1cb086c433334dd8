package com.aj.frame.um.util;

import com.aj.frame.um.usm.beans.User;

import java.util.List;

/**
 * 建模时创建的默认用户（由UserModelCreator的配置指定）
 */
public class DefaultUser {

	/** 默认用户 */
	private User user;
	/** 用户所属用户组的编号（groupSn）列表 */
	private List<String> userGroupsSn;
	/** 用户作为所有者的用户组的编号（groupSn）列表 */
	private List<String> ownerUserGroupsSn;
	/** 用户所属用户类型的编号（typeSn）列表 */
	private List<String> userTypesSn;

	/** 默认用户 */
	public User getUser() {
		// The getters hand out the stored objects themselves, so a caller changing a returned list
		// changes this configuration.
		return this.user;
	}

	/**
	 * 默认用户
	 * @param user
	 *            the user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/** 用户所属用户组的编号（groupSn）列表 */
	public List<String> getUserGroupsSn() {
		// Entries are groupSn values, not objIds; they are matched against groups by serial
		// number.
		return this.userGroupsSn;
	}

	/**
	 * 用户所属用户组的编号（groupSn）列表
	 * @param userGroupsSn
	 *            the userGroupsSn to set
	 */
	public void setUserGroupsSn(List<String> userGroupsSn) {
		this.userGroupsSn = userGroupsSn;
	}

	/** 用户作为所有者的用户组的编号（groupSn）列表 */
	public List<String> getOwnerUserGroupsSn() {
		// Also groupSn values. A group may appear here and in userGroupsSn independently.
		return this.ownerUserGroupsSn;
	}

	/**
	 * 用户作为所有者的用户组的编号（groupSn）列表
	 * @param ownerUserGroupsSn
	 *            the ownerUserGroupsSn to set
	 */
	public void setOwnerUserGroupsSn(List<String> ownerUserGroupsSn) {
		this.ownerUserGroupsSn = ownerUserGroupsSn;
	}

	/** 用户所属用户类型的编号（typeSn）列表 */
	public List<String> getUserTypesSn() {
		// Entries are typeSn values of user types.
		return this.userTypesSn;
	}

	/**
	 * 用户所属用户类型的编号（typeSn）列表
	 * @param userTypesSn
	 *            the userTypesSn to set
	 */
	public void setUserTypesSn(List<String> userTypesSn) {
		this.userTypesSn = userTypesSn;
	}

}
