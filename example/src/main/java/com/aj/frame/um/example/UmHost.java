/*
 * Stands up the user management module in place of the framework host. It reads a JSON settings
 * file into Settings and builds a Hibernate session factory from the mapping files of ten
 * persistent bean classes. It then applies UMSettings and the password-security Jsql extension,
 * and registers one processor chain per processor identifier. start runs these steps in that order
 * and returns the session factory for the caller to close. Each chain is handed to the container
 * as an array in the order listed.
 */
package com.aj.frame.um.example;

import com.aj.frame.db.hibernate.DefaultHibernateProcessorSettings;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.encoder.impl.JacksonEncoder;
import com.aj.frame.processor.ProcessorAbstract;
import com.aj.frame.processor.ProcessorContainer;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.AccountReference;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.asm.procs.impl.*;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.impl.client.*;
import com.aj.frame.um.usm.procs.impl.comm.RelatedObjectsFillingFilterProcessor;
import com.aj.frame.um.usm.procs.impl.manage.*;
import com.aj.frame.um.usm.procs.impl.security.DefaultSessionDetailsCheckFilterProcessor;
import com.aj.frame.um.usm.procs.impl.security.FirewallFilterProcessor;
import com.aj.frame.um.usm.procs.impl.security.SessionCheckFilterProcessor;
import com.aj.frame.um.usm.procs.impl.security.SessionDetailsQueryProcessor;
import com.aj.frame.um.usm.procs.impl.server.UserValidateProcessor;
import com.aj.frame.um.usm.security.UserPasswordSecurityJsqlExecuteX;
import com.aj.frame.um.util.DefaultUser;
import com.aj.frame.um.util.DefaultUserGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * 示例宿主：代替AJ框架加载用户管理模块。
 * 读取配置，建立会话工厂，设置UMSettings和Jsql的执行扩展，按处理器标识注册处理链。
 */
public class UmHost {
	/** 示例的配置（example/settings.json） */
	public static class Settings {
		/**
		 * These three values pass unchanged to buildSessionFactory as the Hibernate connection
		 * URL, user name and password.
		 */
		public String jdbcUrl;
		public String jdbcUser;
		public String jdbcPassword;
		/**
		 * Main passes this to UserModelCreator.DbType.valueOf, so it must match a constant name
		 * exactly, letter case included; this default applies when the key is absent.
		 */
		public String dbType = "mysql";
		/**
		 * Used both as the application that createModel registers and as the UMSettings current
		 * application set in start.
		 */
		public Application application;
		public String rsaPrivateKey;
		public boolean enableLogicalization;
		/**
		 * Passed to new UserType(...) to set the login user type of the USMBC_用户登入 chain.
		 */
		public String loginUserTypeSn;
		/**
		 * Each entry becomes a UserType or UserGroup given to the registration processor; the
		 * empty-list defaults mean an absent key gives an empty list, not null.
		 */
		public List<String> newUserTypeSns = new ArrayList<>();
		public List<String> newUserGroupSns = new ArrayList<>();
		/**
		 * These defaults are read only by the model command, which hands them to UserModelCreator.
		 */
		public List<UserType> userTypes = new ArrayList<>();
		public List<DefaultUserGroup> userGroups = new ArrayList<>();
		public List<DefaultUser> users = new ArrayList<>();
	}

	public static Settings readSettings(String path) throws Exception {
		// Reads the whole file as UTF-8 and decodes it in one step; a missing file or malformed
		// JSON throws to the caller.
		return new JacksonEncoder().decode(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"), Settings.class);
	}

	/** 由映射文件建立会话工厂 */
	public static SessionFactory buildSessionFactory(String url, String user, String password) {
		// The allow_update_outside_transaction property lets Hibernate execute update queries when
		// no transaction is active.
		Configuration cfg = new Configuration()
				.setProperty("hibernate.connection.url", url)
				.setProperty("hibernate.connection.username", user)
				.setProperty("hibernate.connection.password", password)
				.setProperty("hibernate.allow_update_outside_transaction", "true");
		// addClass loads the mapping resource stored beside each class on the classpath, so every
		// listed bean needs its mapping file there; a bean left off this list is unknown to this
		// factory.
		for (Class<?> cls : new Class<?>[] { Application.class, Account.class, AccountReference.class, Session.class, User.class,
				UserGroup.class, UserType.class, UserOfUserGroup.class, UserTypeOfUser.class, SessionDetails.class })
			cfg.addClass(cls);
		return cfg.buildSessionFactory();
	}

	/** 启动：主会话工厂、Jsql执行扩展、UMSettings，并在默认容器中注册所有处理器 */
	public static SessionFactory start(Settings settings) {
		SessionFactory sf = buildSessionFactory(settings.jdbcUrl, settings.jdbcUser, settings.jdbcPassword);
		DefaultHibernateProcessorSettings defaults = new DefaultHibernateProcessorSettings();
		defaults.setMasterSessionFactory(sf);
		// One UserPasswordSecurityJsqlExecuteX instance serves as both the before and the after
		// execution extension.
		UserPasswordSecurityJsqlExecuteX passwordSecurity = new UserPasswordSecurityJsqlExecuteX();
		defaults.setExecuteBefore(passwordSecurity);
		defaults.setExecuteAfter(passwordSecurity);
		// UMSettings is a process-wide singleton, filled here before any chain is registered.
		UMSettings.getInstance().setCurrentApplication(settings.application);
		UMSettings.getInstance().setRsaPrivateKey(settings.rsaPrivateKey);
		UMSettings.getInstance().setEnableLogicalization(settings.enableLogicalization);
		regist(ProcessorContainer.getDefault(), sf, settings);
		return sf;
	}

	/** 注册本模块每个处理器标识的处理链 */
	public static void regist(ProcessorContainer c, SessionFactory sf, Settings settings) {
		// Single-processor chains; r sets the session factory on the processor when it is
		// Hibernate based.
		r(c, sf, "ASM_应用注册", new ApplicationRegistProcessor());
		r(c, sf, "ASM_应用注销", new ApplicationUnregistProcessor());
		r(c, sf, "ASM_修改应用信息", new ApplicationOverrideProcessor());
		r(c, sf, "ASM_查询应用信息", new ApplicationQueryProcessor());
		r(c, sf, "ASM_帐户注册", new AccountRegistProcessor());
		r(c, sf, "ASM_帐户注销", new AccountUnregistProcessor());
		r(c, sf, "ASM_帐户查询", new AccountQueryProcessor());
		r(c, sf, "ASM_帐户登入", new AccountLoginProcessor());
		r(c, sf, "ASM_帐户登出", new AccountLogoutProcessor());
		r(c, sf, "ASM_会话查询", new SessionQueryProcessor());

		r(c, sf, "USMB_新增用户", new UserCreateProcessor());
		r(c, sf, "USMB_删除用户", new UsersDeleteProcessor());
		// Query chains list a RelatedObjectsFillingFilterProcessor first. It fills only users
		// here, only user groups for USMB_查询用户组, and only session details for USMS_会话详情查询.
		r(c, sf, "USMB_查询用户", filling(true, false, false), new UserQueryProcessor());
		r(c, sf, "USMB_查询用户的用户组和用户类型", new UserTypesAndGroupsOfUserQueryProcessor());
		r(c, sf, "USMB_将用户加入用户组", new UsersJoinUserGroupsProcessor());
		r(c, sf, "USMB_将用户脱离用户组", new UsersLeaveUserGroupsProcessor());
		r(c, sf, "USMB_更换用户所属用户组", new UsersChangeUserGroupProcessor());
		r(c, sf, "USMB_更新用户所属用户类型", new UsersOverrideUserTypesProcessor());
		r(c, sf, "USMB_更新用户信息", new UsersPropertiesOverrideProcessor());
		r(c, sf, "USMB_重置用户密码", new UsersPasswordResetProcessor());
		r(c, sf, "USMB_查询用户组", filling(false, true, false), new UserGroupQueryProcessor());
		r(c, sf, "USMB_查询下级用户组", new SubUserGroupQueryProcessor());
		// Fully qualified because the client and manage packages, both wildcard-imported, each
		// define UserGroupsCreateProcessor and UserGroupsOverrideProcessor, so the simple name
		// would be ambiguous.
		r(c, sf, "USMB_新增用户组", new com.aj.frame.um.usm.procs.impl.manage.UserGroupsCreateProcessor());
		r(c, sf, "USMB_删除用户组", new UserGroupsDeleteProcessor());
		r(c, sf, "USMB_更新用户组信息", new com.aj.frame.um.usm.procs.impl.manage.UserGroupsOverrideProcessor());
		r(c, sf, "USMB_合并用户组", new UserGroupsMergeProcessor());
		r(c, sf, "USMB_查询用户类型", new UserTypeQueryProcessor());
		r(c, sf, "USMB_新增用户类型", new UserTypesCreateProcessor());
		r(c, sf, "USMB_删除用户类型", new UserTypesDeleteProcessor());
		r(c, sf, "USMB_更新用户类型", new UserTypesOverrideProcessor());

		// The login processor is configured before it is registered, and the firewall filter is
		// listed ahead of it in the chain.
		UserLoginProcessor login = new UserLoginProcessor();
		login.setLoginUserType(new UserType(settings.loginUserTypeSn));
		r(c, sf, "USMBC_用户登入", new FirewallFilterProcessor(), login);
		r(c, sf, "USMBC_用户登出", new UserLogoutProcessor());

		// Each serial number from the settings becomes a UserType or UserGroup built from that
		// value alone; empty lists in the settings pass empty lists here.
		UserRegistProcessor regist = new UserRegistProcessor();
		List<UserType> types = new ArrayList<>();
		for (String sn : settings.newUserTypeSns)
			types.add(new UserType(sn));
		List<UserGroup> groups = new ArrayList<>();
		for (String sn : settings.newUserGroupSns)
			groups.add(new UserGroup(sn));
		regist.setTypesOfNewUser(types);
		regist.setGroupsOfNewUser(groups);
		// Registration lists the configured UserRegistProcessor before the same
		// UserCreateProcessor class that USMB_新增用户 uses.
		r(c, sf, "USMC_用户注册", regist, new UserCreateProcessor());
		// 注销当前用户的滤镜把当前用户交给删除用户处理器，并汇聚其部分返回的数据
		r(c, sf, "USMC_注销当前用户", check(sf), new UserUnregistBySessionProcessor(), new UsersDeleteProcessor());
		r(c, sf, "USMC_搜索用户", check(sf), new UserSearchProcessor());
		r(c, sf, "USMC_修改当前用户信息", check(sf), new UserPropertiesOverrideProcessor());
		r(c, sf, "USMC_修改当前用户登入密码", check(sf), new UserLoginPasswordOverrideProcessor());
		r(c, sf, "USMC_修改当前用户应用密码", check(sf), new UserApplyPasswordOverrideProcessor());
		r(c, sf, "USMC_搜索未加入用户组", check(sf), new UserGroupSearchProcessor());
		// The client processor is listed before the manage processor of the same simple name, just
		// as 解散用户组 lists UserGroupsRemoveProcessor before UserGroupsDeleteProcessor.
		r(c, sf, "USMC_创建用户组", check(sf), new com.aj.frame.um.usm.procs.impl.client.UserGroupsCreateProcessor(),
				new com.aj.frame.um.usm.procs.impl.manage.UserGroupsCreateProcessor());
		r(c, sf, "USMC_修改用户组信息", check(sf), new com.aj.frame.um.usm.procs.impl.client.UserGroupsOverrideProcessor());
		r(c, sf, "USMC_解散用户组", check(sf), new UserGroupsRemoveProcessor(), new UserGroupsDeleteProcessor());
		r(c, sf, "USMC_加入用户组", check(sf), new UserGroupJoinProcessor());
		r(c, sf, "USMC_脱离用户组", check(sf), new UserGroupLeaveProcessor());
		r(c, sf, "USMC_邀请用户加入用户组", check(sf), new UserGroupInvitationJoinProcessor());
		r(c, sf, "USMC_使用户脱离用户组", check(sf), new UserGroupToLeaveProcessor());
		r(c, sf, "USMC_获取用户组用户列表", check(sf), new UserGroupListProcessor());

		r(c, sf, "USMS_会话详情查询", filling(false, false, true), new SessionDetailsQueryProcessor());
		// This check filter is created and given the session factory here, then listed before
		// UserValidateProcessor.
		SessionCheckFilterProcessor sessionCheck = new SessionCheckFilterProcessor();
		sessionCheck.setSessionFactory(sf);
		r(c, sf, "USMS_用户验证", sessionCheck, new UserValidateProcessor());
	}

	private static void r(ProcessorContainer c, SessionFactory sf, String processorId, ProcessorAbstract... chain) {
		// Every Hibernate-based processor in the chain gets the session factory before
		// registration; other processors are left as they are.
		for (ProcessorAbstract p : chain) {
			if (p instanceof HibernateProcessorAbstract)
				((HibernateProcessorAbstract) p).setSessionFactory(sf);
		}
		c.regist(processorId, chain);
	}

	/**
	 * Called once per chain, so each processor identifier gets its own filter instance with the
	 * session factory already set.
	 */
	private static DefaultSessionDetailsCheckFilterProcessor check(SessionFactory sf) {
		DefaultSessionDetailsCheckFilterProcessor check = new DefaultSessionDetailsCheckFilterProcessor();
		check.setSessionFactory(sf);
		return check;
	}

	/**
	 * The three flags choose which related objects the filter fills: users, user groups and
	 * session details.
	 */
	private static RelatedObjectsFillingFilterProcessor filling(boolean users, boolean groups, boolean sessionDetails) {
		RelatedObjectsFillingFilterProcessor filling = new RelatedObjectsFillingFilterProcessor();
		filling.setFillUsers(users);
		filling.setFillUserGroups(groups);
		filling.setFillSessionDetails(sessionDetails);
		return filling;
	}
}
