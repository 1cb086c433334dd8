/*
 * Logs out by deleting the Session rows that match the session bean. It first checks that an
 * application bean is present and resolves to a Normal application. An empty outdata is returned
 * whether or not any row was removed.
 */
package com.aj.frame.um.asm.procs.impl;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.asm.procs.AccountSessionModelProcessorAbstract;

import java.util.List;

/**
 * 帐户退出<br>
 * 删除会话对象。<br>
 * <br>
 * 如果需要支持下级业务，或者追加业务Bean对象，可重写该处理器的supportClasses()方法处理。
 * 
 */
public class AccountLogoutProcessor extends AccountSessionModelProcessorAbstract {

	public AccountLogoutProcessor() {
	}

	public AccountLogoutProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		String[] classes = { Session.class.getName(), Application.class.getName() };
		return classes;
	}

	@Override
	public String[] returnClasses() {
		return nullClesses;
	}

	@Override
	public String explain() {
		return "用户模型.帐户-会话模型.帐户登出";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		AJOutData outdata = null;

		Application app = indata.getData(Application.class);
		Session sess = indata.getData(Session.class);

		// Both beans are required. A missing one gives the generic missing-bean error before any
		// database work.
		if (app == null || sess == null) {
			outdata = indata.createAJOutData(
					com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
			return outdata;
		}

		// The application must resolve and be Normal, the same rule login uses.
		app = getValidApplication(jsql, app);
		if (app == null || app.getState().byteValue() != UMObjectStates.Normal) {
			outdata = indata.createAJOutData(Ids.Um.Errors.指定了不存在的应用);
			return outdata;
		}

		outdata = logout(indata, jsql, app, sess);

		return outdata;
	}

	/**
	 * 为指定的应用对象和指定的会话对象执行登出操作。
	 * 
	 * @param indata
	 *            AJF的执行输入数据。
	 * @param jsql
	 *            AJF的数据库操作对象。
	 * @param app
	 *            指定的应用信息对象。
	 * @param sess
	 *            指定的会话信息对象。
	 * @return 一个执行输出数据对象。
	 */
	private AJOutData logout(AJInData indata, Jsql jsql, Application app, Session sess) {
		// Created without an error code up front, so both a deletion and a skipped deletion return
		// this same outdata.
		AJOutData outdata = indata.createAJOutData();

		// The delete filter is the session bean alone, and the resolved application is not part of
		// it. With no objId nothing is deleted, and the call still returns outdata without error.
		if (sess.getObjId() != null) {
			Jsql.Logic<Session, Session> deletor = jsql.delete(Session.class).where(sess);
			deletor.executeUpdate();
		}

		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		// Returns true: logout runs a delete through jsql.
		return true;
	}

}
