/*
 * Looks up user groups for a request. executeCall sorts the request data into UserGroup examples,
 * the first ExtQueryConditions whose examples class is UserGroup, and the first PagingInfo, then
 * builds a single select on UserGroup through jsql. Every example must carry a non-empty tag, or
 * the call returns an error without querying. A request with neither examples nor matching
 * conditions also returns an error. Results are cloned into the output, followed by the paging
 * info when one was given.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.ExtQueryConditions;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserGroupQueryProcessor extends UserSessionDetailsModelProcessorAbstract {

	public UserGroupQueryProcessor(){}

	public UserGroupQueryProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[]{UserGroup.class.getName()};
	}


	@Override
	public String[] returnClasses() {
		return new String[]{UserGroup.class.getName()};
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.查询用户组";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected AJOutData executeCall(
			AJInData indata,
			List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql,
			Jsql slaveJsql,
			ProcessorCaller caller) {

		AJOutData outdata = null;
		List<Object> datas = indata.getDatas();

		List<UserGroup> examples = new ArrayList<UserGroup>();
		PagingInfo pagingInfo = null;
		ExtQueryConditions<UserGroup> extQueryConditions = null;
		Iterator<Object> oit = datas.iterator();
		while(oit.hasNext()) {
			Object data = oit.next();
			// Any number of UserGroup examples are kept, but only the first matching conditions
			// object and the first PagingInfo are used. An ExtQueryConditions built for another
			// class is skipped and leaves room for a later one.
			if(data instanceof UserGroup) {
				examples.add((UserGroup)data);
			}else if(extQueryConditions==null && data instanceof ExtQueryConditions) {
				Class<?> ecls = ((ExtQueryConditions<?>)data).examplesClass();
				if(ecls != null && ecls.equals(UserGroup.class))
					extQueryConditions = (ExtQueryConditions<UserGroup>) data;
			}else if(pagingInfo==null && data instanceof PagingInfo) {
				pagingInfo = (PagingInfo) data;
			}
		}

		// Because && binds tighter than ||, this reads as (non-empty examples) or (conditions
		// present), so conditions alone are enough to run the query.
		if(examples != null && examples.size()>=1 || extQueryConditions != null) {
			if(examples != null && examples.size()>0) {
				//检验参数
				Iterator<UserGroup> it = examples.iterator();
				while(it.hasNext()) {
					UserGroup group = it.next();
					// One untagged example fails the whole request, so a mix of tagged and
					// untagged examples never reaches the database.
					if(group.getTag()==null || group.getTag().length()<1) {
						outdata = indata.createAJOutData(
								com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(Ids.Um.Strings.必须指定有效的用户组分类标签));
						break;
					}
				}
			}

			if(outdata == null) {
				outdata = indata.createAJOutData();

				// Examples and conditions go into the same where clause; pagingInfo is passed even
				// when it is null.
				List<UserGroup> groups = jsql
						.select().from(UserGroup.class)
						.where(examples, extQueryConditions)
						.list(pagingInfo);

				//拷贝返回
				Iterator<UserGroup> it = groups.iterator();
				while(it.hasNext()) {
					UserGroup group = BeanUtil.clone(it.next());
					outdata.putData(group);
				}
				//返回分页信息
				if(pagingInfo != null) {
					// The paging info is added after all groups, so when present it is the last
					// item of the output.
					outdata.putData(pagingInfo);
				}
				return outdata;
			}
		}else {
			outdata = indata.createAJOutData(
					com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}



		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		// Returns false, while the create, delete, merge and override processors in this package
		// return true.
		return false;
	}

}
