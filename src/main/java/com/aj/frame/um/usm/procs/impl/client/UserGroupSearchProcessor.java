/*
 * Searches the user groups that the current session user has not joined, using the supplied
 * UserGroup beans as query examples. Each example must carry a non-empty tag; if any example lacks
 * one, the whole request is rejected. The examples are then joined with and() to a subquery that
 * excludes every group id in the caller's UserOfUserGroup rows. Results are paged by the optional
 * PagingInfo, and no transaction is used.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserGroupExtQueryConditions;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;

import java.util.List;

/**
 * 搜索未加入用户组处理器
 * 
 */
public class UserGroupSearchProcessor extends UserSessionDetailsModelProcessorAbstract
{
	/**
	 * 构造函数
	 */
	public UserGroupSearchProcessor()
	{
		super();
	}

	/**
	 * 构造函数
	 * @param async
	 */
	public UserGroupSearchProcessor(boolean async)
	{
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[]{UserGroup.class.getName(),UserGroupExtQueryConditions.class.getName(),
				PagingInfo.class.getName()};
	}

	@Override
	public String[] returnClasses() {
		return new String[]{UserGroup.class.getName()};
	}

	@Override
	public boolean isTransactionTrusteeship() {
		//不采用事务进行管理
		return false;
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.搜索未加入用户组";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		AJOutData outdata=null;
		//获取用户组条件，如果为空，或者tag条件为空，则退出
		List<UserGroup> groups=indata.getDatas(UserGroup.class);
		if(groups==null||groups.size()<1) outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		else {
			// The first example without a tag sets the error and stops the loop; search runs only
			// while outdata is still null.
			for (UserGroup group : groups)
				//tag为空则视为无效条件
				if(group.getTag()==null||group.getTag().length()<1) {
					outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
					break;
				}
			if(outdata==null) outdata=search(groups,indata,jsql);
		}
		return outdata;
	}

	private AJOutData search(List<UserGroup> groups, AJInData indata, Jsql jsql) {
		AJOutData outdata=indata.createAJOutData();
		User curUser=UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
		PagingInfo pagingInfo=indata.getData(PagingInfo.class);
		// Groups are kept when their objId is not among the caller's membership group ids and they
		// match the examples. For instance, a caller in groups 3 and 7 never sees those two, even
		// when their tags match.
		List<UserGroup> userGroups=jsql.select().from(UserGroup.class)
				.where("objId").inNot(jsql.select(Long.class,"userGroupId")
						.from(UserOfUserGroup.class).where(new UserOfUserGroup(curUser)))
				.and(groups).list(pagingInfo);
		outdata.putDatas(userGroups);
		// Paging info goes back in the output only when the caller sent one.
		if(pagingInfo!=null) outdata.putData(pagingInfo);
		return outdata;
	}
}
