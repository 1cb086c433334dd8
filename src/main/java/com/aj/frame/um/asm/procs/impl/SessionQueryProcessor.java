/*
 * Resolves a session id into the session with its account and application. The Session is loaded
 * by id, then its Application by appId, and its Account through the inherited getValidAccount. A
 * missing id, a missing or removed session, a missing or removed account, or a removed application
 * all give the same 指定了不存在的会话 error. On success, the result holds a session clone whose state may
 * be replaced by the application's or account's state, the account, and an application clone.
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
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.asm.procs.AccountSessionModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.List;

public class SessionQueryProcessor extends AccountSessionModelProcessorAbstract
{

	public SessionQueryProcessor()
	{
		super();
	}

	public SessionQueryProcessor(boolean async)
	{
		super(async);
	}

	@Override
	public String[] supportClasses()
	{
		return new String[]{Session.class.getName()};
	}

	@Override
	public String[] returnClasses()
	{
		return new String[]{Session.class.getName(),Account.class.getName(),Application.class.getName()};
	}

	@Override
	public String explain()
	{
		return "用户模型.帐户-会话模型.会话查询";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql,
	        ProcessorCaller caller)
	{
		AJOutData outdata = null;
		Session sess = indata.getData(Session.class);
		if(sess == null){
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}else{
			if(sess.getObjId() == null ){
				outdata =  indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.指定了不存在的会话);
			}else{
				sess = jsql.get(sess.getClass(),sess.getObjId());
				// States at or below UMObjectStates.Removed count as gone, so a removed session is
				// reported the same way as one that does not exist.
				if(sess == null || sess.getState() <= UMObjectStates.Removed){
					outdata =  indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.指定了不存在的会话);
				}else{
					Application app = jsql.get(Application.class, sess.getAppId());
					Account acc = getValidAccount(jsql, app, new Account(sess.getAccountId()));
					if((acc == null || acc.getState() <= UMObjectStates.Removed ) || app.getState() <= UMObjectStates.Removed){
						outdata =  indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.指定了不存在的会话);
					}else{
						// The clone leaves the loaded session untouched while its state is
						// rewritten. A non-Normal application state wins, else a non-Normal
						// account state, else the session keeps its own state. For example, an
						// application in Normal and an account in some other state X give a
						// returned session with state X.
						Session retSess  = BeanUtil.clone(sess);
						if(app.getState() != UMObjectStates.Normal){
							retSess.setState(app.getState());
						}else{
							if(acc.getState() != UMObjectStates.Normal ){
								retSess.setState(acc.getState());
							}
						}
						// Only the session and the application are cloned; acc is returned exactly
						// as getValidAccount produced it.
						outdata = indata.createAJOutData(retSess,acc,BeanUtil.clone(app));
					}
				}
			}
		}
		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return false;
	}
}
