/*
 * Checks a request to dissolve user groups and ties it to the current session user, without
 * deleting anything itself. Every group example must carry an id, and the first one without an id
 * returns an error output at once. Otherwise each example's owner id is overwritten with the
 * caller's id. The input is then returned for the processors that follow, in a transaction this
 * one takes over.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelFilterProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;

import java.util.List;

/**
 * 解散用户组处理器
 * 
 */
public class UserGroupsRemoveProcessor extends UserSessionDetailsModelFilterProcessorAbstract
{
	/**
	 * 构造函数
	 */
	public UserGroupsRemoveProcessor()
	{
		super();
	}

	@Override
	public String[] supportClasses() {
		return new String[] { UserGroup.class.getName() };
	}

	@Override
	public String[] returnClasses() {
		return nullClesses;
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
		return "用户模型.用户-会话详情模型.解散用户组";
	}

	@Override
	protected AJData filter(AJInData indata, Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		List<UserGroup> groupExamples=indata.getDatas(UserGroup.class);
		if(groupExamples==null||groupExamples.size()<1)
			return indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		else {
			User curUser=UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
			for (UserGroup group : groupExamples) {
				if(group.getObjId()==null) {
					return indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
				}else {
					// Any owner id the client sent is replaced, so the examples passed on always
					// name the caller as owner.
					group.setOwnerUserId(curUser.getObjId());
				}
			}
		}
		return indata;
	}

}
