/*
 * Creates users. For each incoming User it decrypts the RSA-encrypted app and login passwords with
 * the processor's private key, fills defaults and registers an account through another processor.
 * It then saves the user inside its own Jsql transaction. afterCreated links the user to existing
 * types and groups, creates the configured new groups owned by the user, and, when a next
 * processor exists, passes it a copy without passwords. Any failure in the transaction rolls back
 * and calls the unregister processor, so the account is removed again. Successful users are sent
 * back as partial results. The final result carries the last error and the failed users, a
 * cancellation code, or plain success.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.AJFrameRuntimeException;
import com.aj.frame.api.F;
import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJFrameBean;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.idstring.IdString;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.util.Password;
import com.aj.frame.um.util.RsaPassword;
import com.aj.frame.util.BeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>用户-会话详情模型进程的用户新增进程：
 * <pre>
 * 支持{@link User}对象的新增。
 * -- 入参：一个或多个{@link User}，其objId将被忽略。
 *    登录密码、应用访问密码需要先使用本系统公钥加密后传输给本接口，无法解密时返回密码格式不正确。
 *    新用户会先注册关联帐户，再保存用户信息；保存失败时将注销该帐户。
 *    {@link User}关联的{@link UserType}和{@link UserGroup}将一并建立关联；如其中有objId为空的对象，则按其属性值重新查询已有的对象。
 *    通过{@link #setNewGroupsForNewUser(List)}设置的用户组将被新建，其所有者为新用户。
 *    用户状态、用户级别未设置时使用默认值。
 * -- 出参：成功的用户（不含密码）逐个部分返回；
 *    失败时返回最后一个错误以及失败的用户（不含密码）。
 * </pre>
 * </p>
 */
public class UserCreateProcessor extends UserSessionDetailsModelProcessorAbstract {
	/**
	 * Templates for the groups created for every new user; each is cloned before saving, so this
	 * list itself is never saved or changed, and null means none.
	 */
	private List<UserGroup> newGroupsForNewUser;

	public UserCreateProcessor() {
		super();
	}
	
	public UserCreateProcessor(boolean async) {
		super(async);
	}

	@Override
	public boolean isTransactionTrusteeship() {
		// createNewUser begins, commits and rolls back its own transaction for each user.
		return false;
	}
	
	@Override
	public boolean isTakeOverNextTransaction() {
		return true;
	}

	@Override
	public String[] supportClasses() {
		return new String[] {User.class.getName(), UserGroup.class.getName(), UserType.class.getName()};
	}

	@Override
	public String[] returnClasses() {
		return new String[] {User.class.getName()};
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.新增用户";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		AJOutData outdata = null;
		List<User> users = indata.getDatas(User.class);
		// An empty user list returns the no-valid-bean error before any decryption or
		// registration.
		if(users.size() < 1) {//也相当于没有任何用户名或密码
			return indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}
		outdata = createNewUsers(indata, thisFuture, jsql, caller);
		return outdata;
	}
	
	@SuppressWarnings("unchecked")
	private AJOutData createNewUsers(AJInData indata, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, ProcessorCaller caller) {
		List<User> users = indata.getDatas(User.class);
		if(users.size() < 1) {//也相当于没有任何用户名或密码
			return indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}

		AJOutData retOutdata = null;
		List<User> failedUsers = new ArrayList<>();
		IdString lastError = null;
		// The loop also stops once the future stops executing; the remaining users are neither
		// created nor reported as failed.
		for(Iterator<User> it = users.iterator(); it.hasNext() && thisFuture.isExecuting();) {
			User newUser = it.next();
			// Incoming objId is cleared, following the rule that it is ignored for new users.
			newUser.setObjId(null);
			AJOutData outdata = createNewUser(indata, thisFuture, jsql, caller, newUser);
			// A null result means cancellation was seen before the account was registered, so that
			// user is neither returned nor listed as failed.
			if(outdata != null) {
				if(outdata.getCode() != Ids.Ajf.Errors.成功.getId()) {
					// Only the latest error is kept: if users 1 and 3 of 3 fail, the result
					// carries user 3's error and lists both users.
					lastError = outdata.getIdString();
					newUser.setLoginPwd(null);//失败的用户也不返回密码
					newUser.setAppPwd(null);
					failedUsers.add(newUser);
				} else {
					// Each success is pushed at once as a partial result marked as having more
					// data to come.
					thisFuture.returnPartial(indata.createAJOutData(Ids.Ajf.Errors.后续数据待返回, outdata.getDatas()));
				}
			}
		}
		
		// Errors win over cancellation: if any user failed, its error is returned even when the
		// run was also cancelled.
		if(lastError != null) {
			retOutdata = indata.createAJOutData(lastError);
			retOutdata.putDatas(failedUsers);
		}		
		else if(!thisFuture.isExecuting()) {
			retOutdata = indata.createAJOutData(Ids.Ajf.ProcErrors.业务处理过程已经被取消);
			if(failedUsers.size() > 0) {
				retOutdata.putDatas(failedUsers);
			}
		} else {
			retOutdata = indata.createAJOutData();
		}
		return retOutdata;
	}

	private AJOutData createNewUser(AJInData indata, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, ProcessorCaller caller, User newUser) {
		AJOutData outdata = null;
		// The app password is decrypted first; if that fails, the login password is never examined
		// and the error is returned without touching the database.
		Password pwdForSave = new RsaPassword().load(newUser.getAppPwd()).decrypt(getPrivateKey());//应用密码
		if(pwdForSave == null || pwdForSave.toString() == null) {
			return indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.密码格式不正确);
		}

		// The decrypted value replaces the encrypted one on the bean and is what gets saved.
		newUser.setAppPwd(pwdForSave.toString());
		pwdForSave = new RsaPassword().load(newUser.getLoginPwd()).decrypt(getPrivateKey());//登录密码
		if(pwdForSave == null || pwdForSave.toString() == null) {
			return indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.密码格式不正确);
		}

		newUser.setLoginPwd(pwdForSave.toString());
		// Every new user is stamped with the current application's serial number.
		String curAppSn = UMSettings.getInstance().getCurrentApplicationSn();
		newUser.setAppSn(curAppSn);
		
		if(newUser.getState() == null) {
			newUser.setState(getDefaultUserState());
		}
		if(newUser.getUserLevel() == null) {
			newUser.setUserLevel(getDefaultUserLevel());
		}
		
		//插入新用户
		if(!thisFuture.isExecuting()) {
			return outdata;
		}
		
		// Account registration runs through another processor, outside the Jsql transaction, so a
		// rollback cannot undo it; that is why the catch block explicitly calls the unregister
		// processor.
		Account newAccount = caller.callForGetData(
				new AJInData(getProcessorId(), getUmProcIds().getAccountRegistProcId(), 
					UMSettings.getInstance().getCurrentApplication(), new Account(newUser.getAccountId())), 
				Account.class);
		if(newAccount == null) {
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.业务处理未知错误);
			F.log().e(String.format("调用'%s'失败，无法为新用户'%s'注册帐户。", getUmProcIds().getAccountRegistProcId(), newUser.getUserName()));
			return outdata;
		}

		try {
			jsql.beginTransaction();
			
			// The Account sent for registration carried the incoming accountId, and the user now
			// takes the registered account's objId.
			newUser.setAccountId(newAccount.getObjId());
			jsql.save(newUser);
			
			// afterCreated runs inside the same transaction, so link rows and new groups roll back
			// with the user if it or the next processor fails.
			outdata = afterCreated(indata, jsql, caller, newUser);
			if(outdata != null) {
				if(outdata.getCode() != Ids.Ajf.Errors.成功.getId()) {
					// Throwing sends a non-success from the follow-up into the catch block, which
					// rolls back and unregisters the account while keeping the original error id.
					throw new AJFrameRuntimeException(outdata.getIdString());
				}
				
				outdata = indata.createAJOutData(outdata.getDatas());
			} else {//没有后续处理
				// With no follow-up, a copy without passwords is returned, and both timestamps are
				// taken from the database clock with one query each.
				User retUser = BeanUtil.clone(newUser);
				retUser.setLoginPwd(null);
				retUser.setAppPwd(null);
				retUser.setCreateTime(jsql.selectSystemTime());
				retUser.setUpdateTime(jsql.selectSystemTime());
				outdata = indata.createAJOutData(retUser);
			}
			
			// Cancellation after the save but before commit becomes a rollback plus account
			// unregistration.
			if(!thisFuture.isExecuting()) {
				throw new AJFrameRuntimeException(Ids.Ajf.ProcErrors.业务处理过程已经被取消);
			}
			jsql.commit();
		} catch (Exception e) {
			// Rollback errors are swallowed so that the account cleanup still runs.
			try {jsql.rollback();} catch(Exception ee) {}
			
			outdata = caller.callWait(new AJInData(getProcessorId(), getUmProcIds().getAccountUnregistProcId(), 
						UMSettings.getInstance().getCurrentApplication(), newAccount));
			// A failed unregistration is only logged, and the returned error stays the one from
			// the save path.
			if(outdata.getCode() != Ids.Ajf.Errors.成功.getId()) {//注销帐号失败
				F.log().w(String.format("用户注册出错以后，注销关联帐户失败 - %s(%d)", outdata.getMessage(), outdata.getCode()));
			}
			if(e instanceof AJFrameRuntimeException) {
				outdata = indata.createAJOutData(((AJFrameRuntimeException) e).getIdString());
			} else {
				// Any other exception, such as one from save, is reported as a generic database
				// error.
				outdata = indata.createAJOutData(Ids.Ajf.DbErrors.数据库未知错误);
			}
		}
		return outdata;
	}

	/**
	 * 获取需要为新用户强行添加的用户组信息。
	 * @return 需要为新用户添加的新用户组
	 */
	public List<UserGroup> getNewGroupsForNewUser() {
		return newGroupsForNewUser;
	}

	/**
	 * 设置为新用户强行添加的用户组信息。
	 * @param newGroupsForNewUser 需要为新用户添加的新用户组
	 */
	public void setNewGroupsForNewUser(List<UserGroup> newGroupsForNewUser) {
		this.newGroupsForNewUser = newGroupsForNewUser;
	}
	
	//处理新用户
	private AJOutData afterCreated(AJInData indata, Jsql jsql, ProcessorCaller caller, User user) {
		// Types are linked first, and updateUserTypesOfUser may replace this list's contents in
		// place with database rows.
		List<UserType> types = user.getUserTypes();
		if(types != null && types.size() > 0) {
			//更新UserTypeOfUser表的信息。
			updateUserTypesOfUser(jsql, user, types);
		}
		
		// The tag-keyed group map is flattened into one list: {A:[g1], B:[g2,g3]} becomes
		// [g1,g2,g3].
		List<UserGroup> groups = new ArrayList<>();
		if(user.getUserGroups() != null && user.getUserGroups().size() > 0) {
			for(Iterator<Map.Entry<String, List<UserGroup>>> it = user.getUserGroups().entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, List<UserGroup>> en = it.next();
				if(en.getValue() != null && en.getValue().size() > 0) {
					groups.addAll(en.getValue());
				}
			}
		}
		if(groups.size() > 0) {
			//更新UserOfUserGroup表的信息
			userJoinUserGroups(jsql, user, groups);
			//更新用户对象内的用户组缓存信息
			user.getUserGroups().clear();
			for(Iterator<UserGroup> it = groups.iterator(); it.hasNext();) {
				UserGroup group = it.next();
				List<UserGroup> gs = user.getUserGroups().get(group.getTag());
				if(gs == null) {
					gs = new ArrayList<>();
					user.getUserGroups().put(group.getTag(), gs);
				}
				gs.add(group);
			}
		}
		
		// Configured groups are added after the existing ones, and the map may still be null here
		// if the user arrived without groups.
		groups = getNewGroupsForNewUser();
		if(groups != null && groups.size() > 0) {
			//创建新的用户组，并与用户建立关系
			groups = createNewUserGroups(jsql, user, groups);
			//更新用户对象内的用户组缓存信息
			if(user.getUserGroups() == null) {
				user.setUserGroups(new HashMap<>());
			}
			for(Iterator<UserGroup> it = groups.iterator(); it.hasNext();) {
				UserGroup group = it.next();
				List<UserGroup> gs = user.getUserGroups().get(group.getTag());
				if(gs == null) {
					gs = new ArrayList<>();
					user.getUserGroups().put(group.getTag(), gs);
				}
				gs.add(group);
			}
		}

		// Only the first next processor is called, and waitResult(-1L) waits for its result. Its
		// input is a copy of this user without passwords plus every non-User bean from the
		// original input, so other users in the batch are not forwarded.
		if(getNexts() != null && getNexts().size() > 0) {
			Processor next = getNexts().get(0);
			User userCopy = BeanUtil.clone(user);
			userCopy.setLoginPwd(null);
			userCopy.setAppPwd(null);
			AJInData nextIndata = indata.createAJInData(indata.getSourceProcessorId(), indata.getTargetProcessorId(), userCopy);
			for(Iterator<Object> it = indata.getDatas().iterator(); it.hasNext();) {
				Object data = it.next();
				if(!(data instanceof User)) {
					nextIndata.putData((AJFrameBean) data);
				}
			}
			AJOutData nextOutdata = next.call(nextIndata, null).waitResult(-1L);
			return nextOutdata;
		}
		// Null tells createNewUser there was no follow-up, so it builds the returned copy itself.
		return null;
	}

	//为新用户新增用户组（注：新用户组的所有者即为本用户，所以别忘了创建UserOfUserGroup对象,前提是User对象的objid不为空），返回保存后的用户组
	private List<UserGroup> createNewUserGroups(Jsql jsql, User user, List<UserGroup> groups) {
		String curAppSn = UMSettings.getInstance().getCurrentApplicationSn();
		List<UserGroup> savedGroups = new ArrayList<>();
		for(Iterator<UserGroup> it = groups.iterator(); it.hasNext();) {
			// Each template is cloned and gets a fresh upper-case random UUID serial, the new user
			// as owner and the current app serial, so repeated calls never share the configured
			// objects.
			UserGroup group = BeanUtil.clone(it.next());
			group.setGroupSn(UUID.randomUUID().toString().toUpperCase());
			group.setOwnerUserId(user.getObjId());
			group.setAppSn(curAppSn);
			
			jsql.save(group);
			savedGroups.add(group);
			
			// The link row uses the group's objId as it stands after save, with Normal state
			// rather than a group's newUserState as used for existing groups.
			UserOfUserGroup userOfUserGroup = new UserOfUserGroup(group.getObjId(), user.getObjId(), curAppSn, Byte.valueOf(UMObjectStates.Normal));
			jsql.save(userOfUserGroup);
		}
		return savedGroups;
	}

	//将用户加入已有的用户组
	private void userJoinUserGroups(Jsql jsql, User user, List<UserGroup> groups) {
		String curAppSn = UMSettings.getInstance().getCurrentApplicationSn();
		// If every group has an objId the list is used as given, but one missing id makes the
		// whole list be re-queried by example.
		List<UserGroup> validUserGroups = groups;
		for(Iterator<UserGroup> it = validUserGroups.iterator(); it.hasNext();) {
			if(it.next().getObjId() == null) {
				validUserGroups = null;
				break;
			}
		}
		if(validUserGroups == null) {//数据库中可能有部分用户组不存在，需要重新查询一次。
			validUserGroups = jsql.select().from(UserGroup.class).where(groups).list();
			// The caller's list is refilled with the query results, so afterCreated rebuilds the
			// user's map from database rows.
			groups.clear();
			groups.addAll(validUserGroups);
		}
		
		if(validUserGroups.size() > 0) {//如果有合法的用户组以后，才进行后续的操作
			for(Iterator<UserGroup> git = validUserGroups.iterator(); git.hasNext();) {
				UserGroup group = git.next();
				// Each group's newUserState sets the state of the link row, and it falls back to
				// Normal when unset.
				Byte state = group.getNewUserState();
				if(state == null) {
					state = UMObjectStates.Normal;//用户组未指定新用户状态时的默认值
				}
				UserOfUserGroup userOfUserGroup = new UserOfUserGroup(group.getObjId(), user.getObjId(), curAppSn, state);
				jsql.save(userOfUserGroup);
			}
		}
	}

	//更新用户类型列表（注：用户类型为已注册用户类型）
	private void updateUserTypesOfUser(Jsql jsql, User user, List<UserType> types) {
		// As with groups, one type without an objId causes the whole list to be re-queried, and
		// the caller's list is refilled in place.
		List<UserType> validUserTypes = types;
		for(Iterator<UserType> it = validUserTypes.iterator(); it.hasNext();) {
			if(it.next().getObjId() == null) {
				validUserTypes = null;
				break;
			}
		}
		if(validUserTypes == null) {//数据库中可能有部分用户类型不存在，需要重新查询一次。
			validUserTypes = jsql.select().from(UserType.class).where(types).list();
			types.clear();
			types.addAll(validUserTypes);
		}
		
		if(validUserTypes.size() > 0) {//如果有合法的用户类型以后，才进行后续的操作
			String curAppSn = UMSettings.getInstance().getCurrentApplicationSn();
			for(Iterator<UserType> vutit = validUserTypes.iterator(); vutit.hasNext();) {
				UserType userType = vutit.next();
				// Type links are always saved with Normal state and the current app serial.
				UserTypeOfUser userTypeOfUser = new UserTypeOfUser(userType.getObjId(), user.getObjId(), curAppSn, Byte.valueOf(UMObjectStates.Normal));
				jsql.save(userTypeOfUser);
			}
		}
	}

}
