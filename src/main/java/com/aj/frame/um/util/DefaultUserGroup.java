package com.aj.frame.um.util;

import com.aj.frame.um.usm.beans.UserGroup;

import java.util.List;

/**
 * 建模时创建的默认用户组（由UserModelCreator的配置指定），可包含下级用户组
 */
public class DefaultUserGroup extends UserGroup {

	private static final long serialVersionUID = 1406333370733009354L;

	/** 下级用户组 */
	private List<DefaultUserGroup> subs;

	/** 下级用户组 */
	public List<DefaultUserGroup> getSubs() {
		// Each sub is itself a DefaultUserGroup, so the configured groups form a tree of any
		// depth.
		return this.subs;
	}

	/**
	 * 下级用户组
	 * @param subs
	 *            the subs to set
	 */
	public void setSubs(List<DefaultUserGroup> subs) {
		this.subs = subs;
	}

}
