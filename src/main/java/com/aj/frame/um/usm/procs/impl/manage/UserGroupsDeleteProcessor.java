/*
 * Deletes the user groups matched by the request's UserGroup examples. The UserOfUserGroup rows
 * whose userGroupId is among the matched groups' objIds are removed first, then the groups
 * themselves. This order matters because the link deletion finds the groups through the same
 * examples, which would match nothing once the groups are gone. An example with neither an objId
 * nor a non-empty tag causes an error, and nothing is deleted.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

public class UserGroupsDeleteProcessor extends UserSessionDetailsModelProcessorAbstract {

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
		return "用户模型.用户-会话详情模型.删除用户组";
	}

	@Override
	protected AJOutData executeCall(
			AJInData indata,
			List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql,
			Jsql slaveJsql,
			ProcessorCaller caller) {

		AJOutData outdata = null;

		List<UserGroup> groupExamples = indata.getDatas(UserGroup.class);
		if(groupExamples != null && groupExamples.size()>=1) {

			//检验参数
			Iterator<UserGroup> it = groupExamples.iterator();
			while(it.hasNext()) {
				UserGroup group = it.next();
				// An example with an objId passes without a tag; one without an objId must carry a
				// non-empty tag.
				if(group.getObjId()==null) {
					if(group.getTag()==null || group.getTag().length()<1) {
						outdata = indata.createAJOutData(
								com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(Ids.Um.Strings.必须指定有效的用户组分类标签));
						break;
					}
				}
			}

			if(outdata == null) {
				//删除用户分组关系
				jsql.delete(UserOfUserGroup.class).where(
						"userGroupId")
				.in(
						jsql.select(Long.class, "objId").from(UserGroup.class).where(groupExamples)
				)
				.executeUpdate();

				//删除用户组
				jsql.delete(UserGroup.class).where(groupExamples).executeUpdate();

				// On success the output is empty, in line with returnClasses returning
				// nullClesses.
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
