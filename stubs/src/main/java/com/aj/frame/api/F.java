/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.api;

import com.aj.frame.FrameUninitializationCallback;
import com.aj.frame.api.util.Date;
import com.aj.frame.idstring.IdStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 框架的全局入口：日志、字符串标识、系统时间、配置值和卸载回调。
 */
public class F {
	private static final IdStrings idStrings = new IdStrings();
	private static final Log log = new Log();
	private static final SystemTimeFactory systemTimeFactory = new SystemTimeFactory();
	private static final List<FrameUninitializationCallback> uninitializations = new ArrayList<FrameUninitializationCallback>();

	public static IdStrings getIdStrings() {
		return idStrings;
	}

	public static Log log() {
		return log;
	}

	public static SystemTimeFactory getSystemTimeFactory() {
		return systemTimeFactory;
	}

	/** 配置值取自同名的系统属性 */
	public static String getSettingsValue(String name) {
		return System.getProperty(name);
	}

	public static void registUninitialization(FrameUninitializationCallback callback) {
		synchronized (uninitializations) {
			uninitializations.add(callback);
		}
	}

	/** 日志：写到java.util.logging */
	public static class Log {
		private final Logger logger = Logger.getLogger("com.aj.frame");

		public void d(String msg) {
			logger.fine(msg);
		}

		public void d(String msg, Throwable e) {
			logger.log(Level.FINE, msg, e);
		}

		public void w(String msg) {
			logger.warning(msg);
		}

		public void dbw(String msg) {
			logger.warning(msg);
		}

		public void e(String msg) {
			logger.severe(msg);
		}

		public void e(String msg, Throwable e) {
			logger.log(Level.SEVERE, msg, e);
		}
	}

	/** 系统时间 */
	public static class SystemTimeFactory {
		public Date now() {
			return new Date();
		}
	}
}
