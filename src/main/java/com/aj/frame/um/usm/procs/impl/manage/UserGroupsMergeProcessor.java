/*
 * Merges several user groups into one new group. Among the UserGroup examples, the first without
 * an objId becomes the new group and every other example names an old group, so at least three
 * examples are needed. The new group is saved, and every user linked to any old group is linked to
 * it. The owner is linked if not already among those users. The old links and old groups are then
 * deleted, and a clone of the new group is returned.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserGroupsMergeProcessor extends UserSessionDetailsModelProcessorAbstract {

	public UserGroupsMergeProcessor(){}

	public UserGroupsMergeProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[]{UserGroup.class.getName()};
	}

	@Override
	public String[] returnClasses() {
		return nullClesses;
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.合并用户组";
	}

	/**
	 * State given to the new group when it arrives without one; it starts at
	 * UMObjectStates.Normal.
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

		List<UserGroup> examples = indata.getDatas(UserGroup.class);
		// With fewer than three examples the call fails with the argument "1" before anything is
		// saved.
		if(examples!=null && examples.size()>=3) {
			//第一个没有objId的为新组, 其余的为要被合并的旧组列表
			UserGroup newGroup = null;
			List<UserGroup> oldGroups = new ArrayList<UserGroup>();

			Iterator<UserGroup> it = examples.iterator();
			while(it.hasNext()) {
				UserGroup group = it.next();
				// Later examples without an objId still count as old groups. For example, examples
				// [no id, no id, id 7] give the first as the new group, and the second plus id 7
				// as old groups.
				if(group.getObjId()==null) {
					if(newGroup==null) {
						newGroup = group;
					}else {
						oldGroups.add(group);
					}
				}else {
					oldGroups.add(group);
				}
			}//~ while(it.hasNext())

			// Three examples that all carry objIds yield no new group, so this check can fail with
			// "2" even after the count test passed.
			if(newGroup==null || oldGroups.size()<2) {
				outdata = indata.createAJOutData(
						Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format("2"));
				return outdata;
			}else {
				outdata = indata.createAJOutData();
			}

			//保存新组
			if(newGroup.getState()==null)
				newGroup.setState(getDefaultUserGroupState());
			// The application sn is overwritten as in create, but unlike create no group sn is
			// generated here.
			newGroup.setAppSn(UMSettings.getInstance().getCurrentApplicationSn());
			jsql.save(newGroup);

			//查询旧组下包含的用户列表
			List<UserOfUserGroup> uougExamples = new ArrayList<UserOfUserGroup>();
			it = oldGroups.iterator();
			while(it.hasNext()) {
				UserGroup group = it.next();
				// Each old group is turned into a UserOfUserGroup example. The same list finds the
				// affected users here and deletes their old links later.
				uougExamples.add(new UserOfUserGroup(group));
			}//~ while(it.hasNext())
			// Users are selected with an IN subquery, so a user who belongs to two old groups is
			// returned once and gets a single link to the new group.
			List<User> users = jsql.select().from(User.class)
					.where("objId").in(
							jsql.select(Long.class, "userId")
							.from(UserOfUserGroup.class).where(uougExamples)
							)
					.list();
			//将用户绑定到新组
			boolean ownerUougCreated = false;
			Iterator<User> uit = users.iterator();
			while(uit.hasNext()) {
				User user = uit.next();
				UserOfUserGroup uoug = new UserOfUserGroup(user, newGroup);
				// Each new link takes the new group's newUserState, falling back to Normal when
				// that is null.
				if(newGroup.getNewUserState()==null) {
					uoug.setState(UMObjectStates.Normal);
				}else {
					uoug.setState(newGroup.getNewUserState());
				}

				//如果指定了新组的拥有者对象, 则检查这个拥有者对象是否在新组的用户列表中
				if(newGroup.getOwnerUserId()!=null && user.getObjId().longValue()==newGroup.getOwnerUserId().longValue())
					ownerUougCreated = true;

				jsql.save(uoug);
			}//~ while(uit.hasNext())
			//如果指定了新组的拥有者用户对象, 但是却不在新组的用户列表中, 则单独创建一个新的拥有者绑定关系
			if(newGroup.getOwnerUserId()!=null && !ownerUougCreated) {
				// The owner was not among the merged users, so a separate link with Normal state
				// is created for them.
				UserOfUserGroup uoug = new UserOfUserGroup(newGroup);
				uoug.setUserId(newGroup.getOwnerUserId());
				uoug.setState(UMObjectStates.Normal);
				jsql.save(uoug);
			}

			//删除所有旧组及相关联关系
			jsql.delete(UserOfUserGroup.class).where(uougExamples).executeUpdate();
			jsql.delete(UserGroup.class).where(oldGroups).executeUpdate();

			outdata.putData(BeanUtil.clone(newGroup));
		}else {
			outdata = indata.createAJOutData(
					Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format("1"));
			return outdata;
		}

		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}

}
