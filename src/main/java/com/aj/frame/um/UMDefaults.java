/*
 * Holds module-wide constants and one static, replaceable UMProcessorIds instance; after
 * setUmProcIds swaps it, every getUmProcIds caller sees the new one.
 */
package com.aj.frame.um;

public class UMDefaults {
	/**
	 * 对象标识的长度
	 */
	public static final long ObjectIdLenght = 16L;
	
	/**
	 * 循环刷新配置的等待时间（毫秒）
	 */
	public static final long ObjectForConfigureUpdateDelay = 60000L;
	
	private static UMProcessorIds umProcIds = new UMProcessorIds();

	/**
	 * 获取用户管理模块的处理器标识
	 */
	public static UMProcessorIds getUmProcIds() {
		return umProcIds;
	}

	/**
	 * 设置用户管理模块的处理器标识
	 */
	public static void setUmProcIds(UMProcessorIds umProcIds) {
		UMDefaults.umProcIds = umProcIds;
	}
}
