/*
 * Searches users by any combination of User examples, UserType examples, UserGroup examples and an
 * ExtQueryConditions whose examples class is User, with optional paging. executeCall first sorts
 * the request data into these kinds. It then grows one Jsql.Logic chain: conditions first, then
 * membership in matching groups, then membership in matching types, then the user examples, each
 * added with and to what came before. Results are cloned, their password fields are cleared, and
 * they are returned with the paging info. A request with none of the four criteria returns an
 * error.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.ExtQueryConditions;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserExtQueryConditions;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserQueryProcessor extends UserSessionDetailsModelProcessorAbstract {

	public UserQueryProcessor(){}

	public UserQueryProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[]{
			User.class.getName(),
			UserType.class.getName(),
			UserGroup.class.getName(),
			UserExtQueryConditions.class.getName()
		};
	}


	@Override
	public String[] returnClasses() {
		return new String[]{User.class.getName()};
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.查询用户";
	}

	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	protected AJOutData executeCall(
			AJInData indata,
			List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql,
			Jsql slaveJsql,
			ProcessorCaller caller) {

		List<Object> datas = indata.getDatas();

		List<User> userExamples = new ArrayList<User>();
		List<UserType> typeExamples = new ArrayList<UserType>();
		List<UserGroup> groupExamples = new ArrayList<UserGroup>();
		ExtQueryConditions<User> extQueryConditions = null;
		PagingInfo pagingInfo = null;

		Iterator<Object> it = datas.iterator();
		while(it.hasNext()) {
			Object data = it.next();
			if(data instanceof User) {
				userExamples.add((User) data);
			}else if(data instanceof UserType) {
				typeExamples.add((UserType) data);
			}else if(data instanceof UserGroup) {
				groupExamples.add((UserGroup) data);
			}else if(extQueryConditions==null && data instanceof ExtQueryConditions) {
				Class<?> ecls = ((ExtQueryConditions<?>)data).examplesClass();
				if(ecls != null && ecls.equals(User.class))
					extQueryConditions = (ExtQueryConditions<User>) data;
			}else if(pagingInfo==null && data instanceof PagingInfo) {
				pagingInfo = (PagingInfo) data;
			}
		}

		AJOutData outdata = null;

		// A PagingInfo alone is not a criterion and leads to the error.
		if(userExamples.size()<1 && typeExamples.size()<1 &&
				groupExamples.size()<1 && extQueryConditions==null) {
			outdata = indata.createAJOutData(
					Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}else {
			// logic stays null until the first criterion is applied. Each later block either
			// starts the select on User or continues the existing chain.
			Jsql.Logic<User, User> logic = null;

			if(extQueryConditions!=null) {
				//用户扩展查询条件
				logic = jsql.select().from(User.class).where(extQueryConditions);
			}

			if(groupExamples.size()>0) {
				Jsql.Condition<User, User> condition = null;
				// Starts a new select on objId when no criterion came before; otherwise adds "and
				// objId" to the existing chain.
				if(logic == null)
					condition = jsql.select().from(User.class).where("objId");
				else
					condition = logic.and("objId");
				//用户组
				logic = condition
						.in(
								jsql.select(Long.class, "userId").from(UserOfUserGroup.class).where(
										"userGroupId").in(
												jsql.select(Long.class, "objId").from(UserGroup.class)
												.where(groupExamples)
										)
						);
			}

			if(typeExamples.size()>0) {
				Jsql.Condition<User, User> condition = null;
				if(logic == null)
					condition = jsql.select().from(User.class).where("objId");
				else
					condition = logic.and("objId");
				// Same shape as the group filter, going through UserTypeOfUser and userTypeId.
				logic = condition
						.in(
								jsql.select(Long.class, "userId").from(UserTypeOfUser.class).where(
										"userTypeId").in(
												jsql.select(Long.class, "objId").from(UserType.class)
												.where(typeExamples)
										)
						);
			}

			// User examples either start the select or are added to the existing chain with
			// and(userExamples).
			if(userExamples.size()>0) {
				if(logic == null)
					logic = jsql.select().from(User.class).where(userExamples);
				else
					logic.and(userExamples);
			}

			//每次验证通过, 都新建返回数据
			outdata = indata.createAJOutData();

			// logic is non-null here, because passing the check above means at least one of the
			// four blocks assigned it.
			List<User> users = logic.list(pagingInfo);

			if(users.size()>0) {
				Iterator<User> uit  = users.iterator();
				while(uit.hasNext()) {
					User user = BeanUtil.clone(uit.next());
					//去除敏感数据
					user.setAppPwd(null);
					user.setLoginPwd(null);

					outdata.putData(user);
				}
			}

			//返回分页信息
			if(pagingInfo != null) {
				outdata.putData(pagingInfo);
			}

		}

		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		// Returns false, like the group query, while the four writing processors return true.
		return false;
	}

}
