/*
 * Removes the membership rows that link a list of users to one user group, inside a managed
 * transaction. The group must exist with a state of at least Normal, and the user list must not be
 * empty. The group owner can detach any of the listed users. Anyone else can detach only
 * themselves, because the delete is then restricted to the caller's own row.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;

import java.util.List;

/**
 * 用户脱离用户组
 * 
 */
public class UserGroupToLeaveProcessor extends UserSessionDetailsModelProcessorAbstract
{
	/**
	 * 构造函数
	 */
	public UserGroupToLeaveProcessor()
	{
		super();
	}

	/**
	 * 构造函数
	 * @param async
	 */
	public UserGroupToLeaveProcessor(boolean async)
	{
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
	public boolean isTransactionTrusteeship() {
		//采用事务进行管理
		return true;
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.使用户脱离用户组";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		AJOutData outdata=null;
		//获取用户组
		UserGroup example=indata.getData(UserGroup.class);
		//获取用户列表
		List<User> userExamples=indata.getDatas(User.class);
		//用户组不能为空，用户列表不能为空
		if(example==null||example.getObjId()==null||userExamples==null||userExamples.size()<1)
			outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		else {
			//判断用户组是否有效
			UserGroup group=jsql.get(UserGroup.class,example.getObjId());
			if(group==null||group.getState()<UMObjectStates.Normal)
				outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
			else {
				//删除这些用户与该用户组的关联；不是用户组所有者时只能使自己脱离
				User curUser=UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
				// Ownership compares ids as long values; a group without an owner id has no owner
				// here.
				boolean isOwner=group.getOwnerUserId()!=null&&group.getOwnerUserId().longValue()==curUser.getObjId().longValue();
				// Users are matched by example through a subquery on User.objId, and the
				// membership filter then narrows the delete. A non-owner who is user 9 and lists
				// users 5 and 9 removes only user 9's row in this group; if user 9 is not listed,
				// nothing is removed.
				jsql.delete(UserOfUserGroup.class)
					.where("userId").in(jsql.select(Long.class,"objId").from(User.class).where(userExamples))
					.and(isOwner?new UserOfUserGroup(group):new UserOfUserGroup(curUser, group))
					.executeUpdate();
			}
			// Success is reported even when the delete matched no rows.
			if(outdata==null) outdata=indata.createAJOutData();
		}
		return outdata;
	}

}
