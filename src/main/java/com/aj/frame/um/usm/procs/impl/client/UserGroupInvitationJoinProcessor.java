/*
 * Adds users to a user group on behalf of the current user. The input needs a group with an id and
 * at least one User example. Users matching the examples are counted, then narrowed to those with
 * no existing membership row for the group. A UserOfUserGroup row is saved for each remaining
 * user, with an approval state that depends on whether the current user owns the group.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.Ids;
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
 * 邀请用户加入用户组处理器
 * <p>
 * <br>
 * 处理详述：将符合条件且尚未加入该用户组的用户加入用户组
 * <p>
 * <br>
 * 
 * @see com.aj.frame.beans.AJInData
 * @see com.aj.frame.beans.AJOutData
 * 
 * @input UserGroup 用户组，必须有主键；User 被邀请用户的示例对象集合
 * @output null
 */
public class UserGroupInvitationJoinProcessor extends UserSessionDetailsModelProcessorAbstract {

	public UserGroupInvitationJoinProcessor() {
	}

	public UserGroupInvitationJoinProcessor(boolean async) {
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
	public String explain() {
		return "用户模型.用户-会话详情模型.邀请用户加入用户组";
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts
			, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		AJOutData outdata = null;
		UserGroup example = indata.getData(UserGroup.class);
		List<User> userExamples = indata.getDatas(User.class);
		// Rejects a group without an id, or an empty or absent list of user examples, with the
		// generic invalid-bean error.
		if (example == null || example.getObjId() == null || userExamples==null || userExamples.size()<1) {
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		} else {
			UserGroup group = jsql.get(UserGroup.class, example.getObjId());
			// A missing group, or one whose state is below Normal, is rejected the same way.
			if (group == null || group.getState() < UMObjectStates.Normal) {
				outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
			} else {
				// The same query object is first counted, then extended with the exclusion filter,
				// so the count includes users who are already members.
				Jsql.Logic<User,User> selUsers = jsql.select().from(User.class).where(userExamples);
				final int userCount = selUsers.count();
				if (userCount < 1) {
					outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
				} else if (userCount > 0) {
					// 排除已在该用户组中的用户
					List<User> users = selUsers
							.and("objId")
							.inNot(jsql.select(Long.class,"userId").from(UserOfUserGroup.class).where(new UserOfUserGroup(group))
							).list();

					// When every matched user is already a member, nothing is saved and the call
					// still succeeds.
					if (users.size() > 0) {
						User curUser = UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
						Byte state = null;
						// If the inviter owns the group, members start as Normal. Otherwise they
						// get the group's new-user state, or Normal when that is null.
						if(group.getOwnerUserId() != null && group.getOwnerUserId().longValue() == curUser.getObjId().longValue()) {
							//该用户是用户组所有者，直接给通过
							state = UMObjectStates.Normal;
						}else {
							state = group.getNewUserState() == null ? UMObjectStates.Normal : group.getNewUserState() ;
						}
						
						for (User user : users) {
							UserOfUserGroup uoug = new UserOfUserGroup();
							uoug.setUserGroupId(group.getObjId());
							uoug.setUserId(user.getObjId());
							// The application serial number comes from the inviting user, not from
							// the invited user.
							uoug.setAppSn(curUser.getAppSn());
							uoug.setState(state);
							jsql.save(uoug);
						}
					}
				}
			}
			// Any path that set no error, including the case where all users were already members,
			// ends as a plain success.
			if (outdata == null) {
				outdata = indata.createAJOutData();
			}
		}
		return outdata;
	}

}
