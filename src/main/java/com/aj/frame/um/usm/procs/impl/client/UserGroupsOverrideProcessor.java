/*
 * Updates existing user groups, but only those owned by the current session user, inside a managed
 * transaction. Each incoming group is looked up by its id. A missing id, a missing or below-Normal
 * stored group, or a different owner stops the loop with an error. Before an accepted group is
 * merged, its owner, application serial number and creation time are copied back from the stored
 * row. Its state is copied back too when the client sent none or one below Normal.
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
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;

import java.util.List;

/**
 * 修改用户组信息处理
 * 
 */
public class UserGroupsOverrideProcessor extends UserSessionDetailsModelProcessorAbstract
{
	/**
	 * 构造函数
	 */
	public UserGroupsOverrideProcessor()
	{
		super();
	}

	/**
	 * 构造函数
	 * @param async
	 */
	public UserGroupsOverrideProcessor(boolean async)
	{
		super(async);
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
	public boolean isTransactionTrusteeship() {
		//采用事务进行管理
		return true;
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.修改用户组信息";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		AJOutData outdata=null;
		//获取用户修改的用户组
		List<UserGroup> examples=indata.getDatas(UserGroup.class);
		//判断是否为空
		if(examples==null||examples.size()<1) outdata=indata.createAJOutData(
				com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		else {
			//获取当前用户
			User curUser=UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
			/*
			 * 遍历判断用户组是否存在已经存在，并且只能修改自己创建的用户组
			 */
			for (UserGroup group : examples) {
				// When a later group fails and the loop breaks, the groups earlier in the list
				// have already been merged.
				if(group.getObjId()==null) {
					outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
					break;
				}else {
					//根据主键获取当前用户组，并判断当前用户组是否存在 是否为当前用户创建
					UserGroup oldGroup=jsql.get(UserGroup.class,group.getObjId());
					if(oldGroup==null||oldGroup.getState()<UMObjectStates.Normal||oldGroup.getOwnerUserId().longValue()!=curUser.getObjId().longValue()) {
						// The error names the group by its tag when one was sent; otherwise the
						// generic invalid-bean error is used.
						if(group.getTag()!=null&&group.getTag().length()>0)
							outdata=indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.
									指定了不存在的_s.format(group.getTag()));
						else outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.
								没有指定有效的业务Bean对象_s.format(""));
						break;
					}else {
						// For example, a null state or one below Normal keeps the stored state,
						// while a state at or above Normal replaces it.
						if(group.getState()==null||group.getState()<UMObjectStates.Normal)
							group.setState(oldGroup.getState());//未指定有效状态时沿用原状态
						group.setOwnerUserId(oldGroup.getOwnerUserId());//持有人ID
						group.setAppSn(oldGroup.getAppSn());//创建的业务序列号
						group.setCreateTime(oldGroup.getCreateTime());//创建时间
						jsql.merge(group);
					}
				}
			}
			if(outdata==null) outdata=indata.createAJOutData();
		}
		return outdata;
	}
}
