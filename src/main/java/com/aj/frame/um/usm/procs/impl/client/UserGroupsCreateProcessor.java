/*
 * Prepares new user groups without saving them itself. Each incoming group gets the current
 * session user as owner and the configured initial state, overwriting whatever the client sent.
 * The modified input is returned to the processors that follow, and this processor declares that
 * it takes over the next processor's transaction. An empty group list returns an error output
 * instead.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelFilterProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;

import java.util.List;

/**
 * 创建用户组处理器
 * 
 */
public class UserGroupsCreateProcessor extends UserSessionDetailsModelFilterProcessorAbstract
{
	/**
	 * 构造函数
	 */
	public UserGroupsCreateProcessor()
	{
		super();
	}

	/**
	 * 构造函数
	 */
	public UserGroupsCreateProcessor(boolean async)
	{
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[] { UserGroup.class.getName() };
	}

	@Override
	public String[] returnClasses() {
		return new String[] { UserGroup.class.getName() };
	}

	@Override
	public boolean isTakeOverNextTransaction() {
		return true;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		//采用事务进行管理
		return true;
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.创建用户组";
	}

	/**
	 * 新创建的用户组的状态 默认为1
	 */
	private Byte newUserGroupState=UMObjectStates.Normal;

	/**
	 * @return newUserGroupState 新创建的用户组的状态
	 */
	public Byte getNewUserGroupState() {
		return newUserGroupState;
	}

	/**
	 * @param newUserGroupState 设置新创建的用户组的状态
	 */
	public void setNewUserGroupState(Byte newUserGroupState) {
		// Any Byte is accepted, including null, and is applied to every group this instance
		// handles afterwards.
		this.newUserGroupState=newUserGroupState;
	}

	@Override
	protected AJData filter(AJInData indata, Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		//获取用户组
		List<UserGroup> groups=indata.getDatas(UserGroup.class);
		//用户组是否有效
		if(groups==null||groups.size()<1) return indata.createAJOutData(
				com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		else {
			User curUser=UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
			for (UserGroup group : groups) {
				//设置用户组的拥有者与状态
				group.setOwnerUserId(curUser.getObjId());
				// The state is read through the getter, so a value set through
				// setNewUserGroupState replaces the Normal default.
				group.setState(getNewUserGroupState());
			}
		}
		return indata;
	}
}
