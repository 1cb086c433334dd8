/*
 * Removes applications along with the rows tied to them. For each Application with an id, it
 * deletes the Session, AccountReference and Account rows matched by an example built from that
 * application, then the Application row itself. A missing or empty list yields 没有指定有效的业务Bean对象_s;
 * otherwise the result carries no data.
 */
package com.aj.frame.um.asm.procs.impl;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.AccountReference;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.asm.procs.AccountSessionModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

public class ApplicationUnregistProcessor extends AccountSessionModelProcessorAbstract
{

	public ApplicationUnregistProcessor()
	{
		super();
	}

	public ApplicationUnregistProcessor(boolean async)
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
		return "用户模型.帐户-会话模型.应用注销";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql,
	        ProcessorCaller caller)
	{
		AJOutData outdata = null;
		List<Application> apps = indata.getDatas(Application.class);
		if ((apps == null) || (apps.size() < 1))
		{
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}
		else
		{
			outdata = unregist(indata, jsql, apps);
		}
		return outdata;
	}

	private AJOutData unregist(AJInData indata, Jsql jsql, List<Application> apps)
	{
		AJOutData outdata = indata.createAJOutData();
		for (Iterator<Application> it = apps.iterator(); it.hasNext();)
		{
			Application app = it.next();
			// A bean without an id is skipped silently, so it deletes nothing and adds no error to
			// the result.
			if (app.getObjId() == null)
			{
				continue;
			}
			// Sessions, account references and accounts are deleted before the application they
			// were matched on. The Application row, matched by the bean itself, goes last.
			jsql.delete(Session.class).where(new Session(app)).executeUpdate();
			jsql.delete(AccountReference.class).where(new AccountReference(app)).executeUpdate();
			jsql.delete(Account.class).where(new Account(app)).executeUpdate();
			jsql.delete(Application.class).where(app).executeUpdate();
		}
		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}
}
