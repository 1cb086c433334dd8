/*
 * Updates existing Application records: each incoming Application bean is checked for existence by
 * its id and then merged through jsql. Checking stops at the first bean that fails, and that
 * bean's error id becomes the whole result. Beans earlier in the list have already been passed to
 * merge by then. With no failure, the result carries no data.
 */
package com.aj.frame.um.asm.procs.impl;

import com.aj.frame.api.F;
import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.idstring.IdString;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.procs.AccountSessionModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

public class ApplicationOverrideProcessor extends AccountSessionModelProcessorAbstract
{

	public ApplicationOverrideProcessor()
	{
	
	}

	public ApplicationOverrideProcessor(boolean async)
	{
		super(async);
	}

	@Override
	public String[] supportClasses()
	{
		return new String[]{Application.class.getName()};
	}

	@Override
	public String[] returnClasses()
	{
		return nullClesses;
	}

	@Override
	public String explain()
	{
		return "用户模型.帐户-会话模型.修改应用信息";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql, ProcessorCaller caller)
	{
		// Stays null unless a bean fails its check; the null test after the loop relies on that to
		// pick the empty success result.
		AJOutData outdata = null;
		List<Application> beans = indata.getDatas(Application.class);
		if ( (beans == null) || (beans.size() < 1) )
		{
			return indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}
		for (Iterator<Application> it = beans.iterator(); it.hasNext();)
		{
			Application bean = it.next();
			IdString err = this.checkApplication(jsql, bean);
			if (err != null)
			{
				outdata = indata.createAJOutData(err);
				break;
			}
			jsql.merge(bean);
		}
		if(outdata == null){
			outdata = indata.createAJOutData();
		}
		return outdata;
	}

	/**
	 * Returns null when the bean's id is set and jsql.get finds a row for it. A null id or a
	 * missing row gives 指定了不存在的应用. Any exception from the lookup has its class name and message
	 * formatted into a message, which is passed with the exception to F.log().d, and then 数据库未知错误
	 * is returned.
	 */
	private IdString checkApplication(Jsql jsql,Application bean )
	{
		if(bean.getObjId() == null){
			return com.aj.frame.um.Ids.Um.Errors.指定了不存在的应用;
		}
		try
		{
			Application app = jsql.get(Application.class, bean.getObjId());
			if(app != null ){
				return null;
			}
			return com.aj.frame.um.Ids.Um.Errors.指定了不存在的应用;
		}
		catch (Exception e)
		{
			String msg = String.format("通过hibernate访问数据库时出现'%s'异常：%s", e.getClass().getName(), e.getMessage());
			F.log().d( msg, e);
		}
		return Ids.Ajf.DbErrors.数据库未知错误;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}
}
