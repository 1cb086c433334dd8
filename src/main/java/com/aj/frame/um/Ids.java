/*
 * Declares the user-management module's message and processor identifiers on top of the
 * framework's Ids interface. Errors and Strings each pair a numeric id with the constant's own
 * name, fetch their display text from F.getIdStrings() whenever getString is called, and build a
 * FormatedIdString with the same id and name when format supplies arguments. DefaultProcessorIds
 * holds plain names whose name() strings serve as default processor ids in UMProcessorIds and
 * UMSettings.
 */
package com.aj.frame.um;

import com.aj.frame.api.F;

public interface Ids extends com.aj.frame.api.Ids {
	
	interface Um {
		/**
		 * 用于存储用户管理模块的错误标识
		 *
		 */
		enum Errors implements com.aj.frame.idstring.IdString {
			会话已经失效_s(-28000),
			系统繁忙请稍候重试(-28001),
			指定了不存在的_s(-21014),
			用户名已被其他用户使用(21006),
			用户组名称已被其他用户组使用(21013),
			用户组编号已被其他用户组使用(21099),
			用户类型名称已被其他用户类型使用(21017),
			用户类型编号已被其他用户类型使用(21018),
			没有为新用户指定有效的密码(21019),
			密码格式不正确(21020),
			指定了错误的第三方用户或登入密码(21008),
			用户不存在(22000),
			用户组不存在(22001),
			用户类型不存在(22002),
			用户组必须指定标签内容(22004),
			您是_s的所有者不能脱离_s(-22003),
			用户已被禁止登入系统(21011),
			密码错误(21009),
			用户名或密码错误(21010),
			同一用户重复登入的数量过多(21016),
			指定了不存在的帐户(25000),
			指定了不存在的应用(25001),
			帐户已被禁止登入系统(25002),
			指定了不存在的会话(25003),
			文字内容包含非法字符(25004),
			文字内容超过了最大长度(25005),
			应用编号与其他应用冲突(25006),
			应用名称与其他应用冲突(25007),
			不允许批量修改用户密码(26000),
			用户与用户组的关系重复(26001),
			用户与用户类型的关系重复(26002),
			用户组与用户组的关系重复(26003),
			;
			
			/**
			 * Each constant's number is stored as given; the enum does not check it for duplicates
			 * or sign.
			 */
			private int id;
			
			private Errors(int id) {
				this.id = id;
			}
			
			@Override
			public int getId() {
				return id;
			}

			@Override
			public String getString() {
				// Text is looked up through the framework's string table on each call; nothing is
				// cached in the enum.
				return F.getIdStrings().getString(this);
			}

			@Override
			public String getName() {
				return this.name();
			}

			@Override
			public com.aj.frame.idstring.IdString format(Object... formatArgs) {
				// Returns a new object instead of changing this constant, so the shared enum value
				// never holds per-call arguments; getFormatArgs below stays null.
				return new com.aj.frame.idstring.FormatedIdString(getId(), getName(), formatArgs);
			}

			@Override
			public Object[] getFormatArgs() {
				return null;
			}
		};
		
		/**
		 * 用于存储用户管理模块的默认消息标识
		 *
		 */
		enum Strings implements com.aj.frame.idstring.IdString {
			当前用户已经在另外一个客户端登入(20000000),
			_s的内容超过了最大长度_d(-20000001),
			_s不能为空(-20000002),
			已申请等待确认(-20000003),
			部分用户未能成功注销(20000004),
			当前用户已经被注销(20000005),
			必须指定有效的用户组分类标签(20000006),
			空闲超时(20000007);
			/**
			 * Follows the same pattern as Errors: the id is stored as given, text is looked up on
			 * each call, and format builds a new object while the constant's own arguments stay
			 * null.
			 */
			private int id;
			private Strings(int id) {
				this.id = id;
			}
			@Override
			public int getId() {
				return id;
			}

			@Override
			public String getString() {
				return F.getIdStrings().getString(this);
			}

			@Override
			public String getName() {
				return this.name();
			}

			@Override
			public com.aj.frame.idstring.IdString format(Object... formatArgs) {
				return new com.aj.frame.idstring.FormatedIdString(getId(), getName(), formatArgs);
			}

			@Override
			public Object[] getFormatArgs() {
				return null;
			}
		}
	
		/**
		 * 用户管理模块的缺省处理器标识
		 *
		 */
		enum DefaultProcessorIds {
			/**
			 * These constants carry no number; only name() is used, so renaming one changes the
			 * default processor id string it produces.
			 */
			ASM_应用注册,
			ASM_应用注销,
			ASM_修改应用信息,
			ASM_查询应用信息,
			ASM_帐户注册,
			ASM_帐户注销,
			ASM_帐户查询,
			ASM_帐户登入,
			ASM_帐户登出,
			ASM_会话查询,
			USMC_用户注册,
			USMC_注销当前用户,
			USMC_搜索用户,
			USMC_修改当前用户信息,
			USMC_修改当前用户登入密码,
			USMC_修改当前用户应用密码,
			USMC_搜索未加入用户组,
			USMC_创建用户组,
			USMC_修改用户组信息,
			USMC_解散用户组,
			USMC_加入用户组,
			USMC_脱离用户组,
			USMC_邀请用户加入用户组,
			USMC_使用户脱离用户组,
			USMC_获取用户组用户列表,
			USMB_新增用户,
			USMB_删除用户,
			USMB_查询用户,
			USMB_查询用户的用户组和用户类型,
			USMB_将用户加入用户组,
			USMB_将用户脱离用户组,
			USMB_更换用户所属用户组,
			USMB_更新用户所属用户类型,
			USMB_更新用户信息,
			USMB_重置用户密码,
			USMB_查询用户组,
			USMB_查询下级用户组,
			USMB_新增用户组,
			USMB_删除用户组,
			USMB_更新用户组信息,
			USMB_合并用户组,
			USMB_查询用户类型,
			USMB_新增用户类型,
			USMB_删除用户类型,
			USMB_更新用户类型,
			USMBC_用户登入,
			USMBC_用户登出,
			USMS_会话详情查询,
			USMS_用户验证,
			;
		};
	}
}
