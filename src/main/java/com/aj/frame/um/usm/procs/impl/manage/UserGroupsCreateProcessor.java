/*
 * Saves new user groups. Each UserGroup in the request gets the current application sn, a default
 * state and new-user state when these are null, and a generated group sn when none is given, and
 * is then saved through jsql. When a group names an owner user, a UserOfUserGroup link is saved
 * right after the group, reading group.getObjId() after jsql.save(group). The output holds clones
 * of the groups with one shared create and update time and a cleared delete time. An empty request
 * returns an error.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.F;
import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class UserGroupsCreateProcessor extends UserSessionDetailsModelProcessorAbstract {

	public UserGroupsCreateProcessor(){}

	public UserGroupsCreateProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[]{UserGroup.class.getName()};
	}


	@Override
	public String[] returnClasses() {
		return new String[]{UserGroup.class.getName()};
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.新增用户组";
	}

	/**
	 * State applied when an incoming group has none. It starts at UMObjectStates.Normal and can be
	 * replaced through the setter before calls.
	 */
	private Byte defaultUserGroupState = UMObjectStates.Normal;

	/**
	 *
	 * 用于在用户没有指定组状态时的默认组状态 , 默认为 1 (启用)
	 *
	 *
	 * @return {@link #defaultUserGroupState}
	 */
	public Byte getDefaultUserGroupState() {
		return defaultUserGroupState;
	}

	/**
	 * 设置 {@link #defaultUserGroupState}
	 *
	 *
	 * @param defaultUserGroupState 用于在用户没有指定组状态时的默认组状态 , 默认为 1 (启用)
	 */
	public void setDefaultUserGroupState(Byte defaultUserGroupState) {
		this.defaultUserGroupState = defaultUserGroupState;
	}

	@Override
	protected AJOutData executeCall(
			AJInData indata,
			List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql,
			Jsql slaveJsql,
			ProcessorCaller caller) {

		AJOutData outdata = null;

		List<UserGroup> groups = indata.getDatas(UserGroup.class);
		if(groups!=null && groups.size()>=1) {

			//创建用户组


			Iterator<UserGroup> it = groups.iterator();
			while(it.hasNext()) {
				UserGroup group = it.next();
				// The application sn is always overwritten with the current application's,
				// whatever the caller sent.
				group.setAppSn(UMSettings.getInstance().getCurrentApplicationSn());

				if(group.getState()==null)
					group.setState(getDefaultUserGroupState());
				if(group.getNewUserState()==null)
					group.setNewUserState(UMObjectStates.Normal);

				//分配组流水号
				if(group.getGroupSn()==null) {
					// A random UUID with its dashes removed and letters upper-cased, giving 32
					// characters; for example 123e4567-e89b-12d3-a456-426614174000 becomes
					// 123E4567E89B12D3A456426614174000.
					group.setGroupSn(UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
				}

				jsql.save(group);

				//如果指定了用户组的拥有者用户对象, 则创建
				if(group.getOwnerUserId()!=null) {
					// The owner's link always gets the Normal state, whatever the group's
					// newUserState says.
					UserOfUserGroup uoug = new UserOfUserGroup(group.getObjId(), group.getOwnerUserId(), group.getAppSn(), Byte.valueOf(UMObjectStates.Normal));

					jsql.save(uoug);
				}
			}//~ it


			// Nothing in the loop above assigns outdata, so this branch always runs when groups
			// were given.
			if(outdata == null) {
				outdata = indata.createAJOutData();

				//拷贝返回
				it = groups.iterator();
				// One timestamp is read before the loop so every returned group has the same
				// create and update time. These times are set only on the clones, after the groups
				// were saved.
				Date now = F.getSystemTimeFactory().now();
				while(it.hasNext()) {
					UserGroup group = BeanUtil.clone(it.next());
					//设置时间
					group.setCreateTime(now);
					group.setUpdateTime(now);
					group.setDeleteTime(null);
					outdata.putData(group);
				}//~ while(it.hasNext())
			}
		}else {
			outdata = indata.createAJOutData(
					Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}



		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}

}
