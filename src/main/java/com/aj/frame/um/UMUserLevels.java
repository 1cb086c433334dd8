/*
 * Integer codes for user levels, numbered consecutively from Anonymous at 0 to SuperVIP at 5.
 */
package com.aj.frame.um;

public class UMUserLevels {
	
	/**
	 * 未登入的匿名用户
	 */

	public static final int Anonymous = 0;
	/**
	 * 可以浏览信息和注册或登录系统
	 */

	public static final int Registed = 1;

	/**
	 * 可以收藏感兴趣的信息
	 */
	public static final int Advanced = 2;
	/**
	 * 已通过证件认证的用户
	 */
	public static final int Certified = 3;
	/**
	 * 可以建立用户组进行管理
	 */
	public static final int VIP = 4;
	/**
	 * 五星级用户
	 */
	public static final int SuperVIP = 5;
}
