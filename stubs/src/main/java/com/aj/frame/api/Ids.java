/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.api;

import com.aj.frame.idstring.IdString;

/**
 * 框架的标识定义
 */
public interface Ids {
	interface Ajf {
		/** 通用的返回编码，成功为0 */
		enum Errors implements IdString {
			成功(0), 消息(1), 警告(2), 忽略(3), 后续数据待返回(4);

			private final int id;

			private Errors(int id) {
				this.id = id;
			}

			@Override
			public int getId() {
				return id;
			}

			@Override
			public String getName() {
				return name();
			}
		}

		/** 业务处理器的错误 */
		enum ProcErrors implements IdString {
			没有指定有效的业务Bean对象_s(-1001), 业务处理过程已经被取消(-1002), 业务处理未知错误(-1003),
			业务处理因为安全原因被终止(-1004), 不存在的业务处理器_s(-1005);

			private final int id;

			private ProcErrors(int id) {
				this.id = id;
			}

			@Override
			public int getId() {
				return id;
			}

			@Override
			public String getName() {
				return name();
			}
		}

		/** 系统错误 */
		enum SysErrors implements IdString {
			系统配置错误(-2001);

			private final int id;

			private SysErrors(int id) {
				this.id = id;
			}

			@Override
			public int getId() {
				return id;
			}

			@Override
			public String getName() {
				return name();
			}
		}

		/** 数据库错误 */
		enum DbErrors implements IdString {
			数据库未知错误(-3001);

			private final int id;

			private DbErrors(int id) {
				this.id = id;
			}

			@Override
			public int getId() {
				return id;
			}

			@Override
			public String getName() {
				return name();
			}
		}

		/** 框架自身的处理器标识 */
		enum FrameProcessorIds {
			FPID_事件接收, FPID_事件监听
		}
	}
}
