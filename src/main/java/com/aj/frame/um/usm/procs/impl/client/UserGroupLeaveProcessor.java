package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;

import java.util.List;

/**
 * 脱离用户组处理器
 * <p>
 * <br>
 * 处理详述：用户组所有者不能脱离，其他用户删除其用户组关联
 * <p>
 * <br>
 * 
 * @see com.aj.frame.beans.AJInData
 * @see com.aj.frame.beans.AJOutData
 * 
 * @input UserGroup 要脱离的用户组，唯一标示属性【ObjId】
 * @output null
 */
public class UserGroupLeaveProcessor extends UserSessionDetailsModelProcessorAbstract {

	public UserGroupLeaveProcessor() {
	}

	public UserGroupLeaveProcessor(boolean async) {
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
		return "用户模型.用户-会话详情模型.脱离用户组";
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
		if (example == null || example.getObjId() == null) {
			outdata = indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		} else {
			// The current user is loaded before the group lookup, because both the owner check and
			// the delete condition need it.
			User curUser = UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
			UserGroup group = jsql.get(UserGroup.class, example.getObjId());
			if (group == null || group.getState() < UMObjectStates.Normal) {
				outdata = indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
			} else {
				// The owner cannot leave. The error message takes the group name for both of its
				// placeholders.
				if(group.getOwnerUserId() !=null && group.getOwnerUserId().longValue() == curUser.getObjId().longValue()) {
					outdata = indata.createAJOutData(Ids.Um.Errors.您是_s的所有者不能脱离_s.format(group.getName(),group.getName()));
				} else {
					// This removes the rows matching this user and group. If none exist, nothing
					// changes and success is still returned.
					jsql.delete(UserOfUserGroup.class).where(new UserOfUserGroup(curUser, group)).executeUpdate();
				}
			}
			if (outdata == null) {
				outdata = indata.createAJOutData();
			}
		}
		return outdata;
	}

}
