/*
 * Looks up Application records by example. executeCall first runs checkInData, and only when that
 * yields no error does it pass the request to the inherited queryByExamples with
 * Application.class, returning that result unchanged. Nothing is written here, and
 * isTransactionTrusteeship returns false, unlike the writing processors in this package.
 */
package com.aj.frame.um.asm.procs.impl;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.asm.procs.AccountSessionModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

public class ApplicationQueryProcessor extends AccountSessionModelProcessorAbstract
{

	public ApplicationQueryProcessor()
	{
		super();
	}

	public ApplicationQueryProcessor(boolean async)
	{
		super(async);
	}

	@Override
	public String[] supportClasses()
	{
		return new String[]{Application.class.getName(),Session.class.getName()};
	}

	@Override
	public String[] returnClasses()
	{
		return new String[]{Application.class.getName()};
	}

	@Override
	public String explain()
	{
		return "用户模型.帐户-会话模型.查询应用信息";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql,
	        ProcessorCaller caller)
	{
		AJOutData outdata = checkInData(indata);
		if(outdata == null){
			outdata  = queryByExamples(indata,jsql,Application.class);
		}
		return outdata;
	}

	/**
	 * Returns null when the input passes, otherwise an error result. An empty Application list
	 * fails, and in a non-empty list every bean needs either an id or a non-empty appSn. For
	 * example, objId null with appSn "" fails at that bean, objId null with appSn "A1" passes, and
	 * any bean with an id passes whatever its appSn.
	 */
	private AJOutData checkInData(AJInData indata)
	{
		AJOutData outdata = null;
		Application app;
		List<Application> apps = indata.getDatas(Application.class);
		if(apps.size() >= 1){
			for(Iterator<Application> iterator = apps.iterator() ; iterator.hasNext();){
				app = iterator.next();
				if(app.getObjId() == null ){
					if(app.getAppSn() == null  || app.getAppSn().length() < 1)
					{
						outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
						break;
					}
				}
			}
		}else{
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}
		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return false;
	}
}
