/*
 * Returns one page of the users in a given user group, with passwords removed and each user's
 * fields filtered through that user's own privacy settings. The group is loaded by the id in the
 * input and must exist with a state of at least UMObjectStates.Normal. Members are found through a
 * subquery on the UserOfUserGroup rows for that group, paged by the optional PagingInfo. The
 * filtering level depends on whether the current session user owns or belongs to the group. The
 * processor only reads, so it runs without transaction management.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.encoder.impl.JacksonEncoder;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserPrivacySettings;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;
import com.aj.frame.util.BeanUtil;

import java.util.List;

/**
 * 获取用户组用户列表处理器
 * 
 */
public class UserGroupListProcessor extends UserSessionDetailsModelProcessorAbstract
{
	/**
	 * 构造函数
	 */
	public UserGroupListProcessor()
	{
		super();
	}

	/**
	 * 构造函数
	 * 
	 * @param async
	 *            是否是异步处理器
	 */
	public UserGroupListProcessor(boolean async)
	{
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[] { UserGroup.class.getName(), PagingInfo.class.getName() };
	}

	@Override
	public String[] returnClasses() {
		return new String[] { User.class.getName() };
	}

	@Override
	public boolean isTransactionTrusteeship() {
		//不采用事务进行管理
		return false;
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.获取用户组用户列表";
	}

	/**
	 * Json编码器
	 */
	private static JacksonEncoder jsonEncoder=new JacksonEncoder();

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		AJOutData outdata=null;
		//获取用户传来的用户组
		UserGroup example=indata.getData(UserGroup.class);
		if(example==null||example.getObjId()==null)
			outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		else {
			UserGroup group=jsql.get(UserGroup.class,example.getObjId());
			// A deleted or disabled group, meaning any state below Normal, gets the same error as
			// a missing one.
			if(group==null||group.getState()<UMObjectStates.Normal)
				outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
			else {
				PagingInfo pagingInfo=indata.getData(PagingInfo.class);
				List<User> users=jsql.select().from(User.class).where("objId").
						in(jsql.select(Long.class,"userId")
								.from(UserOfUserGroup.class)
								.where(new UserOfUserGroup(group)))
						.list(pagingInfo);
				outdata=indata.createAJOutData();
				// With an empty page the current user is never loaded, and only the paging info is
				// returned.
				if(users.size()>0) {
					//当前用户是用户组拥有者或组内成员时，取私有属性
					User curUser=UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
					// The owner test runs first; a group with no owner id never counts the caller
					// as owner.
					boolean inTheGroup=group.getOwnerUserId()!=null&&group.getOwnerUserId().longValue()==curUser.getObjId().longValue();
					if(!inTheGroup)
						for (User user : users) {
							if(user.getObjId().longValue()==curUser.getObjId().longValue()) {
								inTheGroup=true;
								break;
							}
						}
					//本页中没有当前用户时，再查询其是否为组内成员
					if(!inTheGroup)
						inTheGroup=jsql.select().from(UserOfUserGroup.class).where(new UserOfUserGroup(curUser, group)).count()>0;
					for (User user : users) {
						//获取用户，并且清空私有属性
						user=BeanUtil.clone(user);
						user.setLoginPwd(null);
						user.setAppPwd(null);
						UserPrivacySettings ups=null;
						//获取用户隐私设置
						if(user.getPrivacySettings()==null||user.getPrivacySettings().length()<1) ups=new UserPrivacySettings();
						else ups=jsonEncoder.decode(user.getPrivacySettings(),UserPrivacySettings.class);
						// Callers inside the group get the PrivacyLevel.私有 filtering, and everyone
						// else gets PrivacyLevel.同组可见.
						if(inTheGroup) outdata.putData(ups.filteUserPrivacy(user, UserPrivacySettings.PrivacyLevel.私有));
						else outdata.putData(ups.filteUserPrivacy(user, UserPrivacySettings.PrivacyLevel.同组可见));
					}
				}
				if(pagingInfo!=null)
					outdata.putData(pagingInfo);
			}
		}
		return outdata;
	}
}
