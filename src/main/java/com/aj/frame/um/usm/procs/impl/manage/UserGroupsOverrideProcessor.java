/*
 * Updates existing user groups. For each UserGroup in the request, the stored record is loaded by
 * objId. The incoming bean is then merged after copying the stored app sn and create time, and
 * also the stored state when the incoming one is missing or below Normal. A group that is not
 * found, or whose stored state is below Normal, stops the loop with an error. Groups earlier in
 * the same call have already been passed to jsql.merge by then. On success the output is empty.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

public class UserGroupsOverrideProcessor extends UserSessionDetailsModelProcessorAbstract {

	public UserGroupsOverrideProcessor(){}

	public UserGroupsOverrideProcessor(boolean async) {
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
		return "用户模型.用户-会话详情模型.更新用户组信息";
	}


	@Override
	protected AJOutData executeCall(
			AJInData indata,
			List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql,
			Jsql slaveJsql,
			ProcessorCaller caller) {

		AJOutData outdata  = null;

		List<UserGroup> examples = indata.getDatas(UserGroup.class);
		if(examples!=null && examples.size()>=1) {
			Iterator<UserGroup> it = examples.iterator();
			while(it.hasNext()) {
				UserGroup group = it.next();
				//取出原记录以防止状态和应用sn被覆盖
				UserGroup oldGroup = jsql.get(UserGroup.class, group.getObjId());
				// A stored state lower than UMObjectStates.Normal is handled the same as a missing
				// record.
				if(oldGroup == null || oldGroup.getState()<UMObjectStates.Normal) {
					// The error names the group's tag when one is given, otherwise it is the
					// generic invalid-bean error.
					if(group.getTag()==null || group.getTag().length()<=0)
						outdata = indata.createAJOutData(
								com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
					else
						outdata = indata.createAJOutData(
								Ids.Um.Errors.指定了不存在的_s.format(group.getTag()));
					break;
				}
				//未指定有效状态时保留原状态
				if(group.getState()==null || group.getState()<UMObjectStates.Normal) {
					group.setState(oldGroup.getState());
				}
				// App sn and create time always come from the stored record, so callers cannot
				// change them through this processor.
				group.setAppSn(oldGroup.getAppSn());
				group.setCreateTime(oldGroup.getCreateTime());

				jsql.merge(group);
			}
			// outdata is still null here only when no group hit the error branch.
			if(outdata == null) {
				outdata = indata.createAJOutData();
			}
		}else {
			outdata = indata.createAJOutData(
					com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}
		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}

}
