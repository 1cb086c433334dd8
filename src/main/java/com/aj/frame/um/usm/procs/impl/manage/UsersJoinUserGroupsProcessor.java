/*
 * Adds each given user to each given group by saving one UserOfUserGroup row per pair, tagged with
 * the current application's sn, inside a transaction managed by the framework. A link takes the
 * group's new-user state, or Normal when that is null. Groups without both state fields are
 * reloaded by id first. The first user or group without an objId, or a group that cannot be
 * loaded, ends processing with an error output.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

/**
 * 将用户加入用户组<br>
 * <ol>
 * <li>支持的业务Bean。
 * <ol>
 * <li>{@link UserGroup} 用户组列表，可多个
 * <li>{@link User} 用户列表，可多个
 * </ol>
 * <li>输入参数 空
 * <li>返回参数：空
 * <li>事务控制：托管
 * </ol>
 */
public class UsersJoinUserGroupsProcessor extends
		UserSessionDetailsModelProcessorAbstract {

	public UsersJoinUserGroupsProcessor() {
	}

	public UsersJoinUserGroupsProcessor(boolean async) {
		super(async);
	}

	/**
	 * @see com.aj.frame.processor.Processor#supportClasses()
	 */
	@Override
	public String[] supportClasses() {

		return new String[] { UserGroup.class.getName(), User.class.getName() };
	}

	/**
	 * @see com.aj.frame.processor.Processor#returnClasses()
	 */
	@Override
	public String[] returnClasses() {
		return nullClesses;
	}

	/**
	 * @see com.aj.frame.processor.Processor#explain()
	 */
	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.将用户加入用户组";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql,
			Jsql slaveJsql, ProcessorCaller caller) {
		AJOutData outdata = null;
		List<User> users = indata.getDatas(User.class);
		List<UserGroup> groups = indata.getDatas(UserGroup.class);
		// Both at least one user and at least one group are needed, otherwise an error is
		// returned.
		if (users == null || users.size() < 1 || groups == null
				|| groups.size() < 1) {
			outdata = indata
					.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s
							.format(""));
		} else {
			String curAppSn = UMSettings.getInstance()
					.getCurrentApplicationSn();
			Iterator<User> uit = users.iterator();
			// The outer loop ends once outdata is set. A break inside the group loop exits only
			// that loop, and this condition then stops the users as well.
			while (outdata == null && uit.hasNext()) {
				User user = uit.next();
				// A user without an objId ends the call with an error, but links for earlier users
				// have already been saved.
				if (user.getObjId() == null) {
					outdata = indata.createAJOutData(Ids.Um.Errors.用户不存在);
					break;
				}
				Iterator<UserGroup> git = groups.iterator();
				while (git.hasNext()) {
					UserGroup group = git.next();
					// A group without an id is reported by its tag when it has one, otherwise with
					// the generic group-not-found error.
					if (group.getObjId() == null) {
						if (group.getTag() != null) {
							outdata = indata
									.createAJOutData(Ids.Um.Errors.指定了不存在的_s
											.format(group.getTag()));
						} else {
							outdata = indata
									.createAJOutData(Ids.Um.Errors.用户组不存在);
						}
						break;
					} else {
						UserOfUserGroup uoug = new UserOfUserGroup(user, group);
						// The reloaded group replaces only the local variable, so the list keeps
						// the original bean and the reload repeats for every user.
						if (group.getState() == null
								|| group.getNewUserState() == null) {
							group = jsql.get(UserGroup.class,
									group.getObjId());
							if (group == null) {
								outdata = indata
										.createAJOutData(Ids.Um.Errors.用户组不存在);
								break;
							}
						}
						// For example, a newUserState of null gives Normal, and otherwise the link
						// takes its byte value.
						uoug.setState(group.getNewUserState() == null ? UMObjectStates.Normal
								: group.getNewUserState().byteValue());
						uoug.setAppSn(curAppSn);
						jsql.save(uoug);
					}
				}
			}
		}
		// Success returns an empty output.
		if (outdata == null) {
			outdata = indata.createAJOutData();
		}
		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		// Returning true leaves the transaction to the framework.
		return true;
	}

}
