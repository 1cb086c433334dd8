package com.aj.frame.um;

/**
 * 用于对外服务对象的状态编码的定义
 *
 */
public class UMObjectStates {
	/**
	 * 对象被删除或清除
	 */
	public static final byte Removed = 0;
	/**
	 * 对象正常
	 */
	public static final byte Normal = 1;
	/**
	 * 对象被禁用
	 */
	public static final byte Disabled = 2;
	/**
	 * 对象正在创建
	 */
	public static final byte Creating = 3;
}
