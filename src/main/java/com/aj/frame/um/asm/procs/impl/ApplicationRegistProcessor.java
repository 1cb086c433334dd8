/*
 * Registers new Application records. executeCall rejects a missing or empty list; otherwise regist
 * saves each bean in turn and returns one clone per bean, in input order, in a single result.
 * Before saving, the caller's id and state are discarded, so every new application starts in this
 * instance's default state.
 */
package com.aj.frame.um.asm.procs.impl;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.procs.AccountSessionModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ApplicationRegistProcessor extends AccountSessionModelProcessorAbstract
{

	/**
	 * State written onto every application this instance registers, replacing whatever the caller
	 * sent; it can be changed through the setter before calls are made.
	 */
	private Byte defaultApplicationState = UMObjectStates.Normal;

	public Byte getDefaultApplicationState()
	{
		return this.defaultApplicationState;
	}

	public void setDefaultApplicationState(Byte defaultApplicationState)
	{
		this.defaultApplicationState = defaultApplicationState;
	}

	public ApplicationRegistProcessor()
	{
		super();
	}

	public ApplicationRegistProcessor(boolean async)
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
		return new String[]{Application.class.getName()};
	}

	@Override
	public String explain()
	{
		return "用户模型.帐户-会话模型.应用注册";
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
			outdata = regist(indata, jsql, apps);
		}
		return outdata;
	}

	private AJOutData regist(AJInData indata, Jsql jsql, List<Application> apps)
	{
		AJOutData outdata;
		outdata = indata.createAJOutData();
		for (Iterator<Application> it = apps.iterator(); it.hasNext();)
		{
			Application app = it.next();
			app.setObjId(null);
			app.setState(this.getDefaultApplicationState());
			if (app.getAppSn() == null)
			{
				// Only a null appSn is replaced; an empty string is kept as is. The generated
				// value is a random UUID in upper case, such as
				// 3F2504E0-4F89-11D3-9A0C-0305E82C3301.
				app.setAppSn(UUID.randomUUID().toString().toUpperCase());
			}
			Date now = null;
			try
			{
				// Database time is tried first; if that query throws, the local clock is used, so
				// a failure here never stops the registration.
				now = jsql.selectSystemTime();
			}
			catch (Exception e)
			{
				now = new Date();
			}
			jsql.save(app);
			// The creation time is set only on the returned clone, after save, and not on the
			// saved bean itself.
			Application retApp = BeanUtil.clone(app);
			retApp.setCreateTime(now);
			outdata.putData(retApp);
		}
		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}
}
