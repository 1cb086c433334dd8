/*
 * Logs a user in for one client session, and on success records a session-details row and returns
 * a copy of the user with passwords removed. executeCall stamps the client address on the
 * SessionDetails. login then refreshes the configured login user type, finds exactly one matching
 * user, compares MD5 passwords, checks that the user holds that type and enforces its session
 * limits. It then asks an account-login processor for a Session. Saving the session details,
 * evicting older sessions and calling the optional next processor share one transaction, which
 * commits only on a success, message or warning code; the finally block undoes or keeps the login
 * by that code. The cached loginUserType and its load time are instance state shared by every
 * call.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.F;
import com.aj.frame.api.Ids.Ajf;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJFrameBean;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.ExtQueryConditions;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.net.TransportChannelInfo;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids.Um;
import com.aj.frame.um.UMDefaults;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;
import com.aj.frame.um.util.Md5Password;
import com.aj.frame.um.util.Password;
import com.aj.frame.util.BeanUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UserLoginProcessor extends UserSessionDetailsModelProcessorAbstract {

	public UserLoginProcessor() {
		super();
	}

	public UserLoginProcessor(boolean async) {
		super(async);
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return false;
	}

	@Override
	public boolean isTakeOverNextTransaction() {
		return true;
	}

	@Override
	public String[] supportClasses() {
		return new String[] { User.class.getName(), SessionDetails.class.getName() };
	}

	@Override
	public String[] returnClasses() {
		return new String[] { User.class.getName() };
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.用户登入";
	}
	
	/**
	 * Both beans must be in the input or a no-valid-bean error comes back. The session IP is the
	 * transport channel's client address, and it is also used as the recorded ip when the caller
	 * sent a null or empty one.
	 */
	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql jsqlSlave, ProcessorCaller caller) {
		AJOutData outdata = null;
		User user = indata.getData(User.class);
		SessionDetails sd = indata.getData(SessionDetails.class);
		if((user != null) && (sd != null)) {
			TransportChannelInfo ci = new TransportChannelInfo(indata.getSessionData().getCi());
			sd.setSessionIp(ci.getClientAddress());
			if(sd.getIp() == null || sd.getIp().length() < 1) sd.setIp(sd.getSessionIp());
			outdata = login(indata, thisFuture, jsql, caller, user, sd);
		} else {
			outdata = indata.createAJOutData(Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}
		return outdata;
	}

	/**
	 * Set through the setter and used as a query-by-example; after the first reload it is replaced
	 * by the single matching database row, so a null objId means it has not been loaded yet.
	 */
	private UserType loginUserType;
	/**
	 * Milliseconds of the last reload; starting at 0 makes the first call exceed the update delay
	 * and reload.
	 */
	private long loginUserTypeLastLoadTime = 0;
	
	public UserType getLoginUserType() {
		return loginUserType;
	}

	public void setLoginUserType(UserType loginUserType) {
		this.loginUserType = loginUserType;
	}

	private AJOutData login(AJInData indata, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, ProcessorCaller caller, User loginUser, SessionDetails sd) {
		// A null password fails at once, and an unset login type is a configuration error, logged
		// before any query runs.
		if(loginUser.getLoginPwd() == null) return indata.createAJOutData(Um.Errors.密码格式不正确);
		if(loginUserType == null) {
			F.log().e("用户模型的用户登入处理器未配置有效的登入用户类型");
			return indata.createAJOutData(Ajf.SysErrors.系统配置错误);
		}
		// Reloads when never loaded or older than UMDefaults.ObjectForConfigureUpdateDelay; zero
		// or several matching types both count as a configuration error.
		if(loginUserType.getObjId() == null || (System.currentTimeMillis() - loginUserTypeLastLoadTime > UMDefaults.ObjectForConfigureUpdateDelay)) {
			List<UserType> userTypes = jsql.select().from(UserType.class).where(loginUserType).list();
			if(userTypes.size() != 1) {
				F.log().e("用户模型的用户登入处理器未配置有效的登入用户类型");
				return indata.createAJOutData(Ajf.SysErrors.系统配置错误);
			}
			loginUserType = userTypes.get(0);
			loginUserTypeLastLoadTime = System.currentTimeMillis();
		}
		AJOutData outdata = null;

		if(loginUser.getAppSn() == null || loginUser.getAppSn().length() < 1) {
			loginUser.setAppSn(UMSettings.getInstance().getCurrentApplicationSn());
		}
		// Each isExecuting check returns null outdata once the call has stopped, so later queries
		// and writes are skipped.
		if(!thisFuture.isExecuting()) return outdata;
		// The clone has passwords, timestamps, photo and state cleared, so only the remaining
		// fields act as lookup filters.
		User userExample = BeanUtil.clone(loginUser);
		userExample.setAppPwd(null);
		userExample.setBirthday(null);
		userExample.setCreateTime(null);
		userExample.setUpdateTime(null);
		userExample.setDeleteTime(null);
		userExample.setLoginPwd(null);
		userExample.setPhoto(null);
		userExample.setPhotoSn(null);
		userExample.setState(null);

		List<User> users = jsql.select().from(User.class).where(userExample).list();
		User user = null;
		// No match and several matches give the same user-or-password error, so the reply does not
		// reveal which case occurred.
		if(users.size() > 1) {
			return indata.createAJOutData(Um.Errors.用户名或密码错误);
		} else if(users.size() < 1) {
			return indata.createAJOutData(Um.Errors.用户名或密码错误);
		} else {
			user = users.get(0);
			if(!thisFuture.isExecuting()) return outdata;
			if((new Md5Password(new Password().load(user.getLoginPwd())).equals(new Md5Password().load(loginUser.getLoginPwd())))
				|| checkLicense(loginUser.getLoginPwd())
			) {
				List<UserType> userTypes = getUserTypesOfUser(jsql, user, null);
				boolean found = false;
				// The user must hold the configured login type, compared by objId; if not, the
				// same user-or-password error is returned.
				for(Iterator<UserType> utit = userTypes.iterator(); utit.hasNext();) {
					UserType userType = utit.next();
					if(loginUserType.getObjId().longValue() == userType.getObjId().longValue()) {
						found = true;
						break;
					}
				}
				if(!found) {
					return indata.createAJOutData(Um.Errors.用户名或密码错误);
				}
				short maxSessions = loginUserType.getMaxSessions();
				// A maxSessions of 0 blocks login, 1 keeps a single session by evicting others
				// after the save, and a value above 1 counts live sessions first.
				if(maxSessions == 0) {
					return indata.createAJOutData(Um.Errors.用户已被禁止登入系统);
				} else {
					ExtQueryConditions<SessionDetails> eqcValidSessionDetails = null;
					int idelTime = loginUserType.getMaxIdelTime();
					// A negative idle time leaves the condition null, so every row counts as live.
					// With 1800 seconds and a database time of 10:00:00, only rows updated at or
					// after 09:30:00 count.
					if(idelTime >= 0) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(jsql.selectSystemTime());
						calendar.add(Calendar.SECOND, idelTime * -1);
						SessionDetails lastUpdateTimeExample = new SessionDetails();
						lastUpdateTimeExample.setUpdateTime(calendar.getTime());
						eqcValidSessionDetails = new ExtQueryConditions<SessionDetails>();
						eqcValidSessionDetails.addLowerLimitExample(lastUpdateTimeExample);
					}
					if(maxSessions > 1) {
						if(!thisFuture.isExecuting()) return outdata;
						SessionDetails sdExample = new SessionDetails();
						sdExample.setUserId(user.getObjId());
						sdExample.setUserTypeId(loginUserType.getObjId());
						long count = jsql.select().from(SessionDetails.class).where(sdExample, eqcValidSessionDetails).count();
						// With maxSessions 3 and three live rows for this user and type, the
						// fourth login is refused.
						if(count >= maxSessions) return indata.createAJOutData(Um.Errors.同一用户重复登入的数量过多);
					}
					if(!thisFuture.isExecuting()) return outdata;

					User curUser = UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
					// The current gid is kept only when the session already has a logged-in user;
					// after a successful login it is used to log that earlier session out.
					String curGid = (curUser == null) ? null : indata.getSessionData().getGid();

					Session session = caller.callForGetData(
							new AJInData(
									getProcessorId(), 
									getUmProcIds().getAccountLoginProcId(), 
									new Account(user.getAccountId()), UMSettings.getInstance().getCurrentApplication() 
							), 
							Session.class
						);
					// A null Session from the account-login processor is reported as a nonexistent
					// account.
					if(session == null) {
						return indata.createAJOutData(Um.Errors.指定了不存在的帐户);
					}
					try {
						if(!thisFuture.isExecuting()) return outdata;
						jsql.beginTransaction();
						sd.setAppSn(user.getAppSn());
						// Clearing objId makes save insert a new row, and sessionId ties the row
						// to the account session just opened.
						sd.setObjId(null);
						sd.setSessionId(session.getObjId());
						sd.setState(UMObjectStates.Normal);
						sd.setUserId(user.getObjId());
						sd.setUserTypeId(loginUserType.getObjId());
						jsql.save(sd);
						if(maxSessions == 1) {
							List<SessionDetails> examples = new ArrayList<SessionDetails>();
							// When the login type is exclusive, the examples cover every type of
							// this user that is both single-session and exclusive, so logging in
							// under one ends sessions held under the others. Otherwise only
							// sessions of this same type are ended.
							if(loginUserType.getExclusiveness() != null && loginUserType.getExclusiveness() != 0) {
								for(Iterator<UserType> utit = userTypes.iterator(); utit.hasNext();) {
									UserType userType = utit.next();
									if(
											(userType.getMaxSessions() != null && userType.getMaxSessions() == 1) &&
											(userType.getExclusiveness() != null && userType.getExclusiveness() != 0)
									) {
										SessionDetails sdExample = new SessionDetails();
										sdExample.setUserId(user.getObjId());
										sdExample.setUserTypeId(userType.getObjId());
										examples.add(sdExample);
									}
								}
							} else {
								SessionDetails sdExample = new SessionDetails();
								sdExample.setUserId(user.getObjId());
								sdExample.setUserTypeId(loginUserType.getObjId());
								examples.add(sdExample);
							}
							// The not-equal condition on objId keeps the row saved just above out
							// of the eviction list.
							List<SessionDetails> otherSessionDetails = jsql.select().from(SessionDetails.class).where(examples).and("objId").is("<>", sd.getObjId()).list();
							if(otherSessionDetails != null && otherSessionDetails.size() > 0) {
								directLogoutSessionDetailses(jsql, caller, otherSessionDetails, Um.Strings.当前用户已经在另外一个客户端登入.getString());
							}
						}
						// The returned copy has no passwords, holds cloned user types, and holds
						// cloned groups keyed by tag.
						User retUser = BeanUtil.clone(user);
						retUser.setLoginPwd(null);
						retUser.setAppPwd(null);
						retUser.setUserTypes(new ArrayList<UserType>());
						for(Iterator<UserType> utit = userTypes.iterator(); utit.hasNext();) {
							UserType ut = utit.next();
							retUser.getUserTypes().add(BeanUtil.clone(ut));
						}
						List<UserGroup> userGroups = getUserGroupsOfUser(jsql, user, null);
						retUser.setUserGroups(new HashMap<String, List<UserGroup>>());
						for(Iterator<UserGroup> ugit = userGroups.iterator(); ugit.hasNext();) {
							UserGroup ug = ugit.next();
							// Groups sharing a tag are collected into one list; for example, two
							// groups tagged "dept" give a single entry holding both.
							List<UserGroup> groups = retUser.getUserGroups().get(ug.getTag());
							if(groups == null) {
								groups = new ArrayList<UserGroup>();
								retUser.getUserGroups().put(ug.getTag(), groups);
							}
							groups.add(BeanUtil.clone(ug));
						}
						// The first next processor gets the cleaned user, sd and every other input
						// bean, and is awaited with no time limit. Its data, and its code when
						// that is not success, become this call's result.
						if(getNexts() != null && getNexts().size() > 0) {
							Processor next = getNexts().get(0);
							AJInData nextIndata = indata.createAJInData(
									indata.getSourceProcessorId(), 
									indata.getTargetProcessorId(), 
									retUser, sd);
							for(Iterator<Object> it = indata.getDatas().iterator(); it.hasNext();) {
								Object data = it.next();
								if(data instanceof User) continue;
								if(data instanceof SessionDetails) continue;
								nextIndata.putData((AJFrameBean) data);
							}
							AJOutData nextOutdata = next.call(nextIndata, null).waitResult(-1);
							if(nextOutdata.getCode() != Ajf.Errors.成功.getId()) {
								outdata = indata.createAJOutData(nextOutdata.getIdString(), nextOutdata.getDatas());
							} else {
								outdata = indata.createAJOutData(nextOutdata.getDatas());
							}
						} else {
							outdata = indata.createAJOutData(retUser);
						}
						// Success, message and warning codes commit, and the session gid becomes
						// the new session id, binding the client to it.
						if(outdata != null &&
								(
										outdata.getCode() == Ajf.Errors.成功.getId()
										|| 
										outdata.getCode() == Ajf.Errors.消息.getId()
										||
										outdata.getCode() == Ajf.Errors.警告.getId()
								)
						) {
							jsql.commit();
							outdata.getSessionData().setGid(sd.getSessionId().toString());
						}
					} catch(Exception e) {
						F.log().e(String.format("登入时出现异常：%s - %s", e.getMessage(), e.getClass().getName()), e);
						// Any exception becomes a database unknown error, which the finally block
						// treats as a failure.
						outdata = indata.createAJOutData(Ajf.DbErrors.数据库未知错误);
					} finally {
						// For a null result or any code but success, every code except message and
						// warning rolls back, and sd is nulled so no delete follows. Unless the
						// code is message, the account session is then logged out. For a warning,
						// whose row was already committed, that row is also deleted and the gid
						// cleared. Example: a warning result ends with no session.
						if(outdata == null || outdata.getCode() != Ajf.Errors.成功.getId()) {
							if(outdata == null || outdata.getCode() != Ajf.Errors.消息.getId()
									&&
									outdata.getCode() != Ajf.Errors.警告.getId()
							) {
								try {
									jsql.rollback();
									sd = null;
								} catch(Exception e) {
								}
							}
							if(session != null) {
								if(outdata == null || outdata.getCode() != Ajf.Errors.消息.getId()) {
									caller.call(
											new AJInData(
													getProcessorId(), 
													getUmProcIds().getAccountLogoutProcId(), 
													session, UMSettings.getInstance().getCurrentApplication() 
											)
									);
									if(sd != null) {
										try {
											jsql.beginTransaction();
											jsql.delete(SessionDetails.class).where(sd).executeUpdate();
											jsql.commit();
											if(outdata != null) {
												outdata.getSessionData().setGid(null);
											}
										} catch(Exception e) {
										}
									}
								}
							}
						} else {
							// On success, a previous gid is sent to the user-logout processor with
							// the caller's global id use turned off.
							if(curGid != null) {
								AJInData newInData = indata.createAJInData(getProcessorId(), getUmProcIds().getUserLogoutProcId());
								newInData.getSessionData().setGid(curGid);
								caller.setUseGlobalId(false);
								caller.call(newInData);
							}
						}
					}
				}
			} else {
				outdata = indata.createAJOutData(Um.Errors.密码错误);
			}
		}
		
		return outdata;
	}

	/**
	 * Returns groups whose objId appears as userGroupId in the UserOfUserGroup rows matching the
	 * user; a non-null example narrows the result further.
	 */
	private List<UserGroup> getUserGroupsOfUser(Jsql jsql, User user, UserGroup example) {
		List<UserGroup> ret = null;
		if(example != null) {
			ret = jsql
					.select()
					.from(UserGroup.class)
					.where("objId")
					.in(jsql
									.select(Long.class, "userGroupId")
									.from(UserOfUserGroup.class)
									.where(new UserOfUserGroup(user))
					)
					.and(example)
					.list();
		} else {
			ret = jsql
					.select()
					.from(UserGroup.class)
					.where("objId")
					.in(jsql
									.select(Long.class, "userGroupId")
									.from(UserOfUserGroup.class)
									.where(new UserOfUserGroup(user))
					)
					.list();
		}
		return ret;
	}

	/**
	 * Same shape as getUserGroupsOfUser, using UserTypeOfUser rows and their userTypeId column.
	 */
	private List<UserType> getUserTypesOfUser(Jsql jsql, User user, UserType example) {
		List<UserType> ret = null;
		if(example != null) {
			ret = jsql
					.select()
					.from(UserType.class)
					.where("objId")
					.in(jsql
							.select(Long.class, "userTypeId")
							.from(UserTypeOfUser.class)
							.where(new UserTypeOfUser(user))
					)
					.and(example)
					.list();
		} else {
			ret = jsql
					.select()
					.from(UserType.class)
					.where("objId")
					.in(jsql
							.select(Long.class, "userTypeId")
							.from(UserTypeOfUser.class)
							.where(new UserTypeOfUser(user))
					)
					.list();
		}
		return ret;
	}

	private boolean checkLicense(String loginPwd) {
		return false;
	}
}
