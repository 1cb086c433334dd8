/*
 * Builds the user-model database for an application. It runs per-database SQL scripts for the
 * "ASM" and "USM" sub-models through a Hibernate session, registers the application with a remote
 * processor, and then seeds default user types, user groups and users in one transaction. createUM
 * runs createASM first and createUSM only if that succeeded; createUSM runs its script, then
 * registration, then seeding, stopping at the first failure. Configuration arrives through setters
 * (session factory, database type, application bean, processor ids, optional registration URL and
 * default lists) and must be set before the create methods are called. Progress goes to a
 * ModelCreating callback and to standard output, and default users' passwords are read from the
 * console.
 */
package com.aj.frame.um.util;

import com.aj.frame.api.F;
import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.ProcessorId;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.db.jdbc.util.JdbcModelCreator;
import com.aj.frame.db.jdbc.util.ModelCreating;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMUserGroupPrivacyLevels;
import com.aj.frame.um.UMUserLevels;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.security.UserPasswordSecurityJsqlExecuteX;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;

public class UserModelCreator extends JdbcModelCreator{
	/**
	 * A session is opened per call and closed in the finally blocks, so each script run and the
	 * seeding step use their own session.
	 */
	private SessionFactory sessionFactory;
	public enum DbType{oracle,mysql}
	/**
	 * Selects the script suffix and must be non-null before createModel runs, since the file name
	 * is built outside its try block.
	 */
	private DbType dbType;
	/**
	 * Sent to the registration processor and then replaced by the bean it returns, whose app sn is
	 * stamped on every seeded type, group and user.
	 */
	private Application thisApplication;
	private String appRegProcId;
	private String accRegProcId;
	/**
	 * When null, the processor ids are used as given; otherwise each is combined with this URL
	 * through ProcessorId.
	 */
	private String appRegUrl;	
	private String sync_svr_user;
	
	private List<UserType> defaultUserTypes;
	private List<DefaultUserGroup> defaultUserGroups;
	
	/**
	 * Used when a public create method is given no callback; registration and seeding skip their
	 * reports when the callback in hand is null.
	 */
	private ModelCreating defaultModelCreating;
	private List<DefaultUser> defaultUsers;
	//各次输入密码共用一个读取器，以免预读的后续输入被丢弃
	private BufferedReader stdin;
		
	
	public DbType getDbType() {
		return dbType;
	}

	public void setDbType(DbType dbType) {
		this.dbType = dbType;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public UserModelCreator() {
		super();
	}

	
	public UserModelCreator(DbType dbType) {
		super();
		this.dbType = dbType;
	}
	
	/**
	 * 创建用户会话模型的基础结构数据表
	 */
	public boolean createASM()
	{
		return createASM(getDefaultModelCreating());
	}
	
	public boolean createASM(ModelCreating callback)
	{
		boolean isSucceeded = createModel("ASM", callback);
		System.out.println(String.format("用户模型的帐户-会话子模型建模%s",
				isSucceeded?"成功!":"过程中出现了一些错误!错误细节见日志。"));
		return isSucceeded;
	}
	
	/**
	 * Runs one sub-model script inside Session.doWork so the inherited JDBC createModel gets the
	 * session's connection; returns that result, or false on any exception.
	 */
	protected boolean createModel(String model,ModelCreating callback)
	{
		final ModelCreating modelCallback = callback==null?getDefaultModelCreating():callback;
		// A one-element array lets the anonymous Work class write the result back, since it cannot
		// assign a local variable.
		final boolean[] isSucceeded = new boolean[1];
		isSucceeded[0] = true;
		Session session = null;
		// For example, model "USM" with DbType.mysql resolves to the classpath resource
		// /com/aj/frame/um/util/createUSM.mysql.sql.
		String modelFile = String.format("/com/aj/frame/um/util/create%s.%s.sql",
				model,getDbType().toString());
		try {
			session = sessionFactory.openSession();
			session.doWork(new Work()
			{
				public void execute(Connection conn) throws SQLException {
					isSucceeded[0] = createModel(modelFile,conn,modelCallback);					
				}			
			});
		} catch (Exception e) {
			String msg = String.format("'%s'建模失败，执行建模脚本过程中出现异常：%s",
					modelFile,e.getMessage());
			F.log().e(msg);
			isSucceeded[0] = false;
			// The failure is reported only to the callback argument as passed, not to the
			// substituted default.
			if(callback!=null)callback.onCompleted(false, msg);
		}finally {
			// Closed on both paths so a failed script does not leave the session open.
			if(session!=null)session.close();
		}		
		return isSucceeded[0];
	}

	public String getAccRegProcId() {
		return accRegProcId;
	}

	public void setAccRegProcId(String accRegProcId) {
		this.accRegProcId = accRegProcId;
	}

	public List<DefaultUser> getDefaultUsers() {
		return defaultUsers;
	}

	public void setDefaultUsers(List<DefaultUser> defaultUsers) {
		this.defaultUsers = defaultUsers;
	}

	public ModelCreating getDefaultModelCreating() {
		return defaultModelCreating;
	}

	public void setDefaultModelCreating(ModelCreating defaultModelCreating) {
		this.defaultModelCreating = defaultModelCreating;
	}

	public List<UserType> getDefaultUserTypes() {
		return defaultUserTypes;
	}

	public void setDefaultUserTypes(List<UserType> defaultUserTypes) {
		this.defaultUserTypes = defaultUserTypes;
	}

	public List<DefaultUserGroup> getDefaultUserGroups() {
		return defaultUserGroups;
	}

	public void setDefaultUserGroups(List<DefaultUserGroup> defaultUserGroups) {
		this.defaultUserGroups = defaultUserGroups;
	}

	public Application getThisApplication() {
		return thisApplication;
	}

	public void setThisApplication(Application thisApplication) {
		this.thisApplication = thisApplication;
	}

	public String getAppRegProcId() {
		return appRegProcId;
	}

	public void setAppRegProcId(String appRegProcId) {
		this.appRegProcId = appRegProcId;
	}

	public String getAppRegUrl() {
		return appRegUrl;
	}

	public void setAppRegUrl(String appRegUrl) {
		this.appRegUrl = appRegUrl;
	}

	public String getSync_svr_user() {
		return sync_svr_user;
	}

	public void setSync_svr_user(String sync_svr_user) {
		this.sync_svr_user = sync_svr_user;
	}

	/**
	 * 创建用户模型的所有结构数据表
	 */
	public boolean createUM()
	{
		return createUM(getDefaultModelCreating());
	}
	
	public boolean createUM(ModelCreating callback)
	{
		// The && short-circuits, so USM is neither scripted nor registered when ASM fails.
		boolean isSucceeded =  createASM(callback) && 
				createUSM(callback);
		System.out.println(String.format("用户模型建模%s",
				isSucceeded?"成功!":"过程中出现了一些错误!错误细节见日志。"));
		return isSucceeded;
	}
	
	/**
	 * 创建用户-用户会话详情子模型的基础结构数据表
	 */
	public boolean createUSM()
	{
		return createUSM(getDefaultModelCreating());
	}
	
	public boolean createUSM(ModelCreating callback)
	{
		boolean isSucceeded = createModel("USM", callback);
		//注册本应用到认证中心，注册失败时不创建基本数据；
		if(isSucceeded)isSucceeded = registThisApplication(callback);
		// Seeding needs the registered application, because every default record takes its app sn
		// from the bean that registration returned.
		if(isSucceeded)
		{
			//创建新建系统的基本数据（添加基础的用户模型配置数据）；
			Session session = null;
			Transaction trans = null;
			try {
				session = sessionFactory.openSession();
				 trans = session.beginTransaction();
				 
				// Types and groups are saved before users, because each default user is linked to
				// groups and types found by querying their sn values in this same session.
				createDefaultUserTypes(session);
				createDefaultUserGroups(session);
				createDefaultUsers(session,callback);
				trans.commit();
				isSucceeded &= true;
				if(callback!=null)
					callback.onCompleted(isSucceeded, String.format("创建基础的用户模型配置数据成功。"));
			} catch (Exception e) {
				// Any exception while seeding rolls back all types, groups, users and links
				// together, so no partial default data is committed.
				if(trans!=null)trans.rollback();
				isSucceeded = false;
				if(callback!=null)
					callback.onCompleted(isSucceeded, 
							String.format("创建基础的用户模型配置数据时出现异常：%s",e.getMessage()));
			}finally{
				if(session!=null)session.close();
			}		
		}
		System.out.println(String.format("用户模型的用户-会话详情子模型建模%s",
				isSucceeded?"成功!":"过程中出现了一些错误!错误细节见日志。"));
		return isSucceeded;
	}

	/**
	 * For each configured user, registers an account, fills defaults, prompts for a login password
	 * and saves the user, then links it to member groups, makes it owner of owner groups and
	 * assigns user types.
	 */
	private void createDefaultUsers(Session session,ModelCreating callback) {
		List<DefaultUser> users = getDefaultUsers();
		if(users==null||users.size()<=0)return;
		Jsql jsql = new Jsql(session);		
		Iterator<DefaultUser> userIt = users.iterator();
		while(userIt.hasNext()){
			DefaultUser defUser = userIt.next();
			User user = defUser.getUser();
			
			Account acc = registAccount(user,callback);			
			// A user whose account registration fails is skipped entirely: it is neither saved nor
			// linked.
			if(acc==null)continue;
			else user.setAccountId(acc.getObjId());
			
			if(user.getState()==null)user.setState(UMObjectStates.Normal);
			if(user.getUserLevel()==null)user.setUserLevel(UMUserLevels.SuperVIP);
			// Overwrites any app sn given in configuration with the registered application's.
			user.setAppSn(getThisApplication().getAppSn());
			
			String pwd = inputPassword(String.format("设置'%s'用户的登入密码：", user.getUserName()));
			// The login password comes from console input, while the app password is built from
			// the user name and an empty string.
			user.setLoginPwd(new Password(user.getUserName(),pwd).toString());
			user.setAppPwd(new Password(user.getUserName(),"").toString());
			//与经Jsql保存的用户一样加密存储密码
			new UserPasswordSecurityJsqlExecuteX().saveBefore(jsql, user);
						
			session.save(user);
			
			List<String> groupsSn =  defUser.getUserGroupsSn();
			if(groupsSn!=null && groupsSn.size()>0){
				Iterator<String> it = groupsSn.iterator();
				while(it.hasNext()){
					UserGroup example = new UserGroup();
					example.setGroupSn(it.next());
					// Looks up the group by example on its sn; only the first match is used, and
					// an sn that matches nothing is skipped without error.
					List<UserGroup> groups = jsql.select().from(UserGroup.class).where(example).list();
					if(groups!=null && groups.size()>0){
						UserGroup group = groups.get(0);
						UserOfUserGroup uoug = new UserOfUserGroup(user,group);
						uoug.setState(UMObjectStates.Normal);
						session.save(uoug);
					}
				}
			}	
			
			List<String> ownerGroupsSn =  defUser.getOwnerUserGroupsSn();
			if(ownerGroupsSn!=null && ownerGroupsSn.size()>0){
				Iterator<String> it = ownerGroupsSn.iterator();
				while(it.hasNext()){
					UserGroup example = new UserGroup();
					example.setGroupSn(it.next());
					List<UserGroup> groups = jsql.select().from(UserGroup.class).where(example).list();
					if(groups!=null && groups.size()>0){
						UserGroup group = groups.get(0);
						// Relies on session.save above having given the user its object id.
						group.setOwnerUserId(user.getObjId());
						session.update(group);
					}
				}
			}
			
			List<String> typesSn =  defUser.getUserTypesSn();
			if(typesSn!=null && typesSn.size()>0){
				Iterator<String> it = typesSn.iterator();
				while(it.hasNext()){
					UserType example = new UserType();
					example.setTypeSn(it.next());
					List<UserType> types = jsql.select().from(UserType.class).where(example).list();
					if(types!=null && types.size()>0){
						UserType type = types.get(0);
						UserTypeOfUser utou = new UserTypeOfUser(user, type);
						utou.setState(UMObjectStates.Normal);
						session.save(utou);
					}
				}
			}
		}
	}
	
	/**
	 * Prints the prompt without a newline and reads one line; an IOException yields an empty
	 * string, and end of input yields null from readLine.
	 */
	private String inputPassword(String prompt){
		System.out.print(prompt);
		// Created lazily once and reused for every prompt.
		if(stdin==null)stdin = new BufferedReader(new InputStreamReader(System.in));
		try {
			return stdin.readLine();
		} catch (IOException e) {
		}
		return "";
	}

	/**
	 * Calls the account-registration processor synchronously and returns the Account from its
	 * output. When the result code is not the success id, it returns null after reporting both the
	 * failure and the returned message and code to the callback.
	 */
	private Account registAccount(User user,ModelCreating callback) {
		String pid = null;
		// Builds the processor id the same way as registThisApplication, but with accRegProcId.
		if(getAppRegUrl()==null)
			pid = getAccRegProcId();		
		else
			pid = new ProcessorId(getAppRegUrl(),getAccRegProcId()).toString();		
		
		Account acc = null;
		ProcessorCaller caller = new ProcessorCaller();
		AJOutData outdata = caller.callWait(new AJInData(this.getClass().getName(), pid, getThisApplication()));
		if(outdata.getCode()!=Ids.Ajf.Errors.成功.getId()){
			if(callback!=null){
				callback.onExecute(false,String.format("调用'%s'处理器为'%s'用户注册帐户失败",getAccRegProcId(),user.getUserName()), 9999L);
				callback.onExecute(false,String.format("错误信息：%s(%d)",outdata.getMessage(),outdata.getCode()), 9999L);
			}
		}else acc = outdata.getData(Account.class);
		
		return acc;
	}

	private void createDefaultUserGroups(Session session) {
		List<DefaultUserGroup> groups = getDefaultUserGroups();
		if(groups==null||groups.size()<=0)return;
		
		Iterator<DefaultUserGroup> it = groups.iterator();
		while(it.hasNext()){
			DefaultUserGroup group = it.next();
			// Top-level groups pass themselves as parent, so a root gets a parent id only if its
			// own object id is already set.
			createDefaultUserGroup(session,group,group);
		}			
	}
	
	/**
	 * Saves one group and then its subtree, depth first. A fresh UserGroup is filled from the
	 * DefaultUserGroup's fields, and the generated object id is copied back so each child receives
	 * it as parent id.
	 */
	private void createDefaultUserGroup(Session session,DefaultUserGroup parent,DefaultUserGroup group){
		if(group.getPrivacy()==null)group.setPrivacy(UMUserGroupPrivacyLevels.Protected);
		// A missing sn becomes an uppercased random UUID.
		if(group.getGroupSn()==null)group.setGroupSn(UUID.randomUUID().toString().toUpperCase());
		if(group.getState()==null)group.setState(UMObjectStates.Normal);
		
		if(parent!=null && parent.getObjId()!=null)group.setParentId(parent.getObjId());
		group.setAppSn(getThisApplication().getAppSn());
		
		UserGroup sgroup = new UserGroup();
		sgroup.setAppSn(group.getAppSn());
		sgroup.setExplainInfo(group.getExplainInfo());
		sgroup.setGroupSn(group.getGroupSn());
		sgroup.setName(group.getName());
		sgroup.setNewUserState(group.getNewUserState());
		sgroup.setParentId(group.getParentId());
		sgroup.setPrivacy(group.getPrivacy());
		sgroup.setShortName(group.getShortName());
		sgroup.setState(group.getState());
		sgroup.setTag(group.getTag());
		
		session.save(sgroup);
		group.setObjId(sgroup.getObjId());
		if(group.getSubs()!=null && group.getSubs().size()>0){
			Iterator<DefaultUserGroup> it = group.getSubs().iterator();
			while(it.hasNext()){
				DefaultUserGroup sub = it.next();
				createDefaultUserGroup(session,group, sub);
			}
		}
	}

	/**
	 * Saves each configured type after filling nulls with defaults: exclusiveness 0, max sessions
	 * -1 and state Normal; values already set are kept.
	 */
	private void createDefaultUserTypes(Session session) {
		List<UserType> types = getDefaultUserTypes();
		if(types==null||types.size()<=0)return;
		
		Iterator<UserType> it = types.iterator();
		while(it.hasNext()){
			UserType userType = it.next();
			if(userType.getExclusiveness()==null)
				userType.setExclusiveness((byte)0);
			if(userType.getMaxSessions()==null)
				userType.setMaxSessions((short)-1);
			if(userType.getState()==null)
				userType.setState(UMObjectStates.Normal);
			
			userType.setAppSn(getThisApplication().getAppSn());
			session.save(userType);
		}		
	}
	
	/**
	 * Calls the application-registration processor synchronously with the current Application. On
	 * the success code it replaces thisApplication with the returned bean; otherwise it returns
	 * false and reports the message and code to the callback.
	 */
	private boolean registThisApplication(ModelCreating callback) {
		boolean isSucceeded = true;
		String pid = null;
		if(getAppRegUrl()==null)
			pid = getAppRegProcId();		
		else
			pid = new ProcessorId(getAppRegUrl(),getAppRegProcId()).toString();
		
		ProcessorCaller caller = new ProcessorCaller();
		// A missing name is filled from the "appName" setting before the call.
		if(getThisApplication().getName()==null)getThisApplication().setName(F.getSettingsValue("appName"));
		AJOutData outdata = caller.callWait(new AJInData(this.getClass().getName(), pid, getThisApplication()));
		if(outdata.getCode()!=Ids.Ajf.Errors.成功.getId()){
			isSucceeded = false;
			if(callback!=null)
				callback.onCompleted(isSucceeded, String.format("USM模型建立过程中出现了一些问题。调用%s验证中心服务的'%s'处理器注册当前USM模型的应用信息时返回了错误信息：%s(%d)",
						getAppRegUrl()==null?"":getAppRegUrl(),getAppRegProcId(),
						outdata.getMessage(),outdata.getCode()));
		}else{
			Application app = outdata.getData(Application.class);
			setThisApplication(app);
			if(callback!=null)
				callback.onCompleted(isSucceeded, 
						String.format("调用%s验证中心服务的'%s'处理器注册当前USM模型的应用信息(name='%s';sn='%s';url='%s')成功。",
								getAppRegUrl()==null?"":getAppRegUrl(),getAppRegProcId(),
								app.getName(),app.getAppSn(),app.getServerUrl()));
		}
		return isSucceeded;
	}
}
