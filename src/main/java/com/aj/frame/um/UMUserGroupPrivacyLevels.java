package com.aj.frame.um;

/**
 * 用于定义用户组的隐私级别
 *
 */
public class UMUserGroupPrivacyLevels {
	/**
	 * 完全公开的用户组
	 */
	public static final Byte Public = 0;
	/**
	 * 只能通过管理员加入的用户组
	 */
	public static final Byte Protected = 1;
	/**
	 * 既不能主动加入也不能搜索到的用户组
	 */
	public static final Byte Private = 2;
}
