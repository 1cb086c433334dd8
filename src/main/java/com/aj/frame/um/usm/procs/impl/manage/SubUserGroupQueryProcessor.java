/*
 * Lists the direct child groups of a given user group, with optional paging. The incoming
 * UserGroup example is repurposed: its objId becomes the parentId filter and is then cleared,
 * while its other properties stay as match conditions. The results are cloned into a new output,
 * and the PagingInfo is added when one was given.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.Iterator;
import java.util.List;

/**
 * <p>用户-会话详情模型进程的用户组子组查询进程：
 * <pre>
 * 该进程支持{@link UserGroup}对象的查询，支持{@link PagingInfo}分页信息。
 * -- 入参：{@link UserGroup}（可选），其objId将作为父用户组ID，用于查询该用户组的下级用户组，其他属性值作为查询条件。
 *    如未指定{@link UserGroup}或其objId为空，则查询parentId为空的用户组。
 *    {@link PagingInfo}（可选），用来对查询产生的结果集进行分页。
 * -- 出参：查询到的{@link UserGroup}（复制对象），如有分页信息则一并返回。
 * </pre>
 * </p>
 */
public class SubUserGroupQueryProcessor extends UserSessionDetailsModelProcessorAbstract {

	public SubUserGroupQueryProcessor() {
		super();
	}
	
	public SubUserGroupQueryProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[] {UserGroup.class.getName()};
	}

	@Override
	public String[] returnClasses() {
		return new String[] {UserGroup.class.getName()};
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.查询下级用户组";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		AJOutData outdata = null;
		UserGroup example = indata.getData(UserGroup.class);
		PagingInfo pagingInfo = indata.getData(PagingInfo.class);
		
		if(example != null) {
			// parentId must be copied before objId is nulled, or the parent id is lost; this
			// changes the incoming bean in place.
			example.setParentId(example.getObjId());
			example.setObjId(null);
		}
		List<UserGroup> groups = null;
		if(example == null) {
			// With no example given, only root groups (parentId null) are returned.
			groups = jsql.select().from(UserGroup.class).where("parentId").isNull().list(pagingInfo);//parentId为空的值
		} else if(example.getParentId() == null){
			// The example was given but had no objId, so its other properties are matched and
			// parentId is explicitly required to be null.
			groups = jsql.select().from(UserGroup.class).where(example).and("parentId").isNull().list(pagingInfo);//parentId为空的子组
		} else {
			groups = jsql.select().from(UserGroup.class).where(example).list(pagingInfo);//parentId非空的子组
		}

		outdata = indata.createAJOutData();
		// groups comes straight from list(), and each row is cloned before it goes into the
		// output.
		for(Iterator<UserGroup> it = groups.iterator(); it.hasNext();) {
			UserGroup group = BeanUtil.clone(it.next());
			outdata.putData(group);
		}
		if(pagingInfo != null) {
			outdata.putData(pagingInfo);
		}
		
		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return false;//不需要事务托管
	}


}
