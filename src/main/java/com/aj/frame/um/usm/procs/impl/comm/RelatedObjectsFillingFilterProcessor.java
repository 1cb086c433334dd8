/*
 * Post-processes output beans from other processors by attaching related objects loaded through
 * the Jsql handle, under three boolean switches. Users get their tag-keyed group map and type list
 * rebuilt from the link tables. User groups get their owner user, and session details get their
 * user and user type. Input data passes through unchanged, so only the output side does any work.
 * Every attached object is a BeanUtil clone of what Jsql returns, and single-object lookups try
 * load first and fall back to get if load throws.
 */
package com.aj.frame.um.usm.procs.impl.comm;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelFilterProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>用户-会话详情模型对象的关联对象填充滤镜处理器：
 * <pre>
 * 通常该滤镜应做为后置滤镜使用。该滤镜将为以下对象配置相关联的对象信息：
 * 1、用户（{@link User}）：{@link User#setUserGroups(Map)}、{@link User#setUserTypes(List)}
 * 2、用户组（{@link UserGroup}）：{@link UserGroup#setOwnerUser(User)}
 * 3、会话详单（{@link SessionDetails}）：{@link SessionDetails#setUser(User)}、{@link SessionDetails#setUserType(UserType)}
 * </pre>
 * </p>
 */
public class RelatedObjectsFillingFilterProcessor extends UserSessionDetailsModelFilterProcessorAbstract {
	/**
	 * All three switches start false, so a new instance leaves output untouched until a setter
	 * turns one on.
	 */
	private boolean fillUsers;
	private boolean fillUserGroups;
	private boolean fillSessionDetails;
	
	public RelatedObjectsFillingFilterProcessor() {
		super();
	}
	public RelatedObjectsFillingFilterProcessor(boolean async) {
		super(async);
	}

	@Override
	public String explain() {
		return "用户-会话详情模型对象的关联对象填充滤镜处理器";
	}

	/**
	 * 是否填充用户。即是否为{@link User}对象填充关联的用户组和用户类型信息。
	 * @return 是否填充
	 */
	public boolean isFillUsers() {
		return fillUsers;
	}

	/**
	 * 设置是否填充用户。即是否为{@link User}对象填充关联的用户组和用户类型信息。
	 * @param fillUsers 是否填充
	 */
	public void setFillUsers(boolean fillUsers) {
		this.fillUsers = fillUsers;
	}

	/**
	 * 是否填充用户组。即是否为{@link UserGroup}对象填充所属的用户信息。
	 * @return 是否填充
	 */
	public boolean isFillUserGroups() {
		return fillUserGroups;
	}

	/**
	 * 设置是否填充用户组。即是否为{@link UserGroup}对象填充所属的用户信息。
	 * @param fillUserGroups 是否填充
	 */
	public void setFillUserGroups(boolean fillUserGroups) {
		this.fillUserGroups = fillUserGroups;
	}

	/**
	 * 是否填充会话详情。即是否为{@link SessionDetails}对象填充用户和用户类型信息。
	 * @return 是否填充
	 */
	public boolean isFillSessionDetails() {
		return fillSessionDetails;
	}

	/**
	 * 设置是否填充会话详情。即是否为{@link SessionDetails}对象填充用户和用户类型信息。
	 * @param fillSessionDetails 是否填充
	 */
	public void setFillSessionDetails(boolean fillSessionDetails) {
		this.fillSessionDetails = fillSessionDetails;
	}

	@Override
	protected AJData filter(AJInData indata, Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		// Input is returned as-is because filling only happens on the way out.
		return indata;
	}

	@Override
	protected AJOutData filter(AJOutData outdata, Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		// The fills run in a fixed order (users, groups, session details), and each reads a
		// different bean class from outdata.
		if(isFillUsers()) {
			fillUsers(outdata, jsql);
		}
		if(isFillUserGroups()) {
			fillUserGroups(outdata, jsql);
		}
		if(isFillSessionDetails()) {
			fillSessionDetails(outdata, jsql);
		}
		return outdata;
	}

	private void fillUserGroups(AJOutData outdata, Jsql jsql) {
		List<UserGroup> groups = outdata.getDatas(UserGroup.class);
		if(groups != null && groups.size() > 0) {
			for(Iterator<UserGroup> it = groups.iterator(); it.hasNext();) {
				UserGroup group = it.next();
				// Groups without an owner id are skipped and keep whatever owner object they
				// already had.
				if(group.getOwnerUserId() != null) {
					try {
						group.setOwnerUser(BeanUtil.clone(jsql.load(User.class, group.getOwnerUserId())));//先尝试从缓冲加载会话对象中加载一次
					} catch(Exception e) {
						//尝试加载失败，可能遇到无法代理的情形，重新加载持久对象。
						group.setOwnerUser(BeanUtil.clone(jsql.get(User.class, group.getOwnerUserId())));
					}
				}
			}
		}
	}

	private void fillSessionDetails(AJOutData outdata, Jsql jsql) {
		List<SessionDetails> sds = outdata.getDatas(SessionDetails.class);
		if(sds != null && sds.size() > 0) {
			for(Iterator<SessionDetails> it = sds.iterator(); it.hasNext();) {
				SessionDetails sd = it.next();
				// Both lookups run for every session detail whatever its id values, and each falls
				// back to get independently.
				try {
					sd.setUser(BeanUtil.clone(jsql.load(User.class, sd.getUserId())));//先尝试从缓冲加载会话对象中加载一次
				} catch(Exception e) {
					//尝试加载失败，可能遇到无法代理的情形，重新加载持久对象。
					sd.setUser(BeanUtil.clone(jsql.get(User.class, sd.getUserId())));
				}
				try {
					sd.setUserType(BeanUtil.clone(jsql.load(UserType.class, sd.getUserTypeId())));//先尝试从缓冲加载会话对象中加载一次
				} catch(Exception e) {
					//尝试加载失败，可能遇到无法代理的情形，重新加载持久对象。
					sd.setUserType(BeanUtil.clone(jsql.get(UserType.class, sd.getUserTypeId())));
				}
			}
		}
	}

	private void fillUsers(AJOutData outdata, Jsql jsql) {
		List<User> users = outdata.getDatas(User.class);
		if(users != null && users.size() > 0) {
			for(Iterator<User> it = users.iterator(); it.hasNext();) {
				User user = it.next();
				// The subquery picks userGroupId from UserOfUserGroup rows that match an example
				// built from this user, and the outer query returns the UserGroup rows whose objId
				// is in that set, so each user costs one such query.
				List<UserGroup> allGroups = jsql.select().from(UserGroup.class).where("objId").in(jsql.select(Long.class, "userGroupId").from(UserOfUserGroup.class).where(new UserOfUserGroup(user))).list();
				// A fresh map means a user with no group links ends with an empty map, never the
				// previous contents.
				user.setUserGroups(new HashMap<>());//清空原缓存内的所有内容
				if(allGroups != null && allGroups.size() > 0) {
					for(Iterator<UserGroup> git = allGroups.iterator(); git.hasNext();) {
						UserGroup group = git.next();
						// Groups are bucketed by tag: two groups tagged A and one tagged B give
						// {A:[g1,g2], B:[g3]}.
						List<UserGroup> g = user.getUserGroups().get(group.getTag());
						if(g == null) {
							g = new ArrayList<>();
							user.getUserGroups().put(group.getTag(), g);
						}
						g.add(BeanUtil.clone(group));
					}
				}
				// The same subquery pattern is used through UserTypeOfUser to find the user's
				// types.
				List<UserType> allTypes = jsql.select().from(UserType.class).where("objId").in(jsql.select(Long.class, "userTypeId").from(UserTypeOfUser.class).where(new UserTypeOfUser(user))).list();
				// As with groups, a user with no type links ends with an empty list.
				user.setUserTypes(new ArrayList<>());//清空原缓存内的所有内容
				if(allTypes != null && allTypes.size() > 0) {
					for(Iterator<UserType> tit = allTypes.iterator(); tit.hasNext();) {
						user.getUserTypes().add(BeanUtil.clone(tit.next()));
					}
				}
			}
		}
	}
	
	@Override
	public boolean isTakeOverNextTransaction() {
		return true;//允许后续加入事务
	}
	
	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}
}
