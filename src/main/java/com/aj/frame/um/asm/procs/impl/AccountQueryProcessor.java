/*
 * Reads account information. With an application that resolves, it returns the account as
 * getValidAccount builds it for that application. Otherwise it returns a clone of the stored
 * account plus clones of every application the account is referenced under. The method only reads,
 * so it does not ask for transaction trusteeship.
 */
package com.aj.frame.um.asm.procs.impl;

import com.aj.frame.api.F;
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
import com.aj.frame.um.asm.procs.AccountSessionModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 帐户信息查询。<br>
 * 该处理器的所需业务Bean对象说明：<br>
 * 1、应用对象（可选）。<br>
 * 指定了有效的应用对象时，返回该帐户在该应用下的帐户信息；<br>
 * 否则，返回该帐户的信息以及该帐户关联的所有应用对象。<br>
 * 2、帐户对象（必须）。<br>
 * 该业务Bean对象必须存在objId值，且只有该objId值匹配。<br>
 * <br>
 * 需要支持下级业务，或者追加业务Bean对象，可重写该处理器的supportClasses()方法处理。
 * 
 */
public class AccountQueryProcessor extends AccountSessionModelProcessorAbstract {

	public AccountQueryProcessor() {
	}

	public AccountQueryProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		String[] classes = { Account.class.getName(), Application.class.getName() };
		return classes;
	}

	@Override
	public String[] returnClasses() {
		String[] classes = { Account.class.getName(), Application.class.getName() };
		return classes;
	}

	@Override
	public String explain() {
		return "用户模型.帐户-会话模型.帐户查询";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		AJOutData outdata = null;

		Application app = indata.getData(Application.class);
		Account acc = indata.getData(Account.class);

		if (acc == null) {
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
			return outdata;
		}

		// An account bean with no objId is reported as a nonexistent account, not as a missing
		// bean.
		if (acc.getObjId() == null) {
			outdata = indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.指定了不存在的帐户);
			return outdata;
		}

		// An application bean that fails to resolve becomes null here, so the request falls back
		// to the account-only path below rather than failing.
		if (app != null) {
			app = getValidApplication(jsql, app);
		}

		if (app == null) {
			// The account-only path reads the row directly by objId and does not check any
			// reference or state.
			acc = BeanUtil.clone(jsql.get(Account.class, acc.getObjId()));
		} else {
			// getValidAccount returns null when the account is not linked to this application,
			// which leads to the not-found error below.
			acc = getValidAccount(jsql, app, acc);
		}

		if (acc == null) {
			outdata = indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.指定了不存在的帐户);
			return outdata;
		}

		outdata = indata.createAJOutData(acc);

		if (app == null) {
			// 返回该账号对象关联的所有应用，以供调用者选择相关应用关联的属性信息。
			List<Application> apps = jsql.select().from(Application.class)
					.where("objId").in(jsql.select(Long.class, "appId").from(AccountReference.class).where(new AccountReference(acc)))
					.list();
			if (apps.size() > 0) {
				Iterator<Application> ait = apps.iterator();
				while (ait.hasNext()) {
					outdata.putData(BeanUtil.clone(ait.next()));
				}
				return outdata;
			} else {
				// An account with no references at all is logged as a data inconsistency, but the
				// account is still returned.
				F.log().dbw(String.format("帐户-会话模型数据出现了逻辑错误，帐户对象(%d)的引用数量为0。", acc.getObjId()));
				return outdata;
			}
		}

		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		// Returns false: the query only reads.
		return false;
	}

}
