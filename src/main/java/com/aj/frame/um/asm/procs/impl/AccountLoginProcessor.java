/*
 * Logs an account in under an application by creating a new Normal Session row. The caller gives
 * either an Account directly or an existing Session, which stands in for its account. executeCall
 * checks the input beans and resolves the application and account through the base-class helpers.
 * The shared login helper then saves the session and returns a copy stamped with the database
 * time. Any failed check returns an error outdata at once.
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
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.asm.procs.AccountSessionModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.List;

/**
 * 帐户登录<br>
 * 该处理器的所需业务Bean对象说明：<br>
 * 1、应用对象（必须）<br>
 * 最少以下任一字段有匹配的正确值：objId，appSn。<br>
 * 如果即存在objId字段值，又存在appSn字段值，则只有这两个字段值匹配的应用都存在的时候才认为该业务Bean对象为正确对象。<br>
 * 2、帐户对象（与会话对象二选一，两个对象不能同时设置。）<br>
 * 该对象必须存在objId字段值，且只有该objId值匹配。<br>
 * 3、会话对象（与帐户对象二选一，两个对象不能同时设置。）<br>
 * 该对象必须存在objId字段值，且只有该objId值匹配。<br>
 * 如果创建了新会话，则将新会话的creatorId字段设为该会话的objId值。<br>
 * <br>
 * 需要支持下级业务，或者追加业务Bean对象，可重写该处理器的supportClasses()方法处理。
 * 
 */
public class AccountLoginProcessor extends AccountSessionModelProcessorAbstract {

	public AccountLoginProcessor() {
	}

	public AccountLoginProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		String[] classes = { Account.class.getName(), Application.class.getName() };
		return classes;
	}

	@Override
	public String[] returnClasses() {
		String[] classes = { Session.class.getName() };
		return classes;
	}

	@Override
	public String explain() {
		return "用户模型.帐户-会话模型.帐户登录";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		AJOutData outdata = null;

		Application app = indata.getData(Application.class);
		Account acc = indata.getData(Account.class);

		// Session is read even though supportClasses lists only Account and Application. The check
		// below needs an application plus exactly one of account or session.
		Session sess = indata.getData(Session.class);

		// 帐户和会话必须且只能指定其一
		if (app == null || (acc == null && sess == null) || (acc != null && sess != null)) {
			outdata = indata.createAJOutData(
					com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
			return outdata;
		}

		// The resolved application must be in Normal state. Any other state is reported as a
		// nonexistent application.
		app = getValidApplication(jsql, app);
		if (app == null || app.getState().byteValue() != UMObjectStates.Normal) {
			outdata = indata.createAJOutData(Ids.Um.Errors.指定了不存在的应用);
			return outdata;
		}

		if (acc != null) {
			// 执行帐户的登录操作，并返回登录结果。

			acc = getValidAccount(jsql, app, acc);
			// getValidAccount folds application, account and reference states into one. A
			// non-Normal result from any of the three rejects the login.
			if (acc == null || acc.getState().byteValue() != UMObjectStates.Normal) {
				outdata = indata.createAJOutData(Ids.Um.Errors.指定了不存在的帐户);
				return outdata;
			}

			// 帐户合法，这里创建新会话对象
			outdata = login(indata, jsql, app, acc, null);

			return outdata;
		}

		// 执行会话的登录操作，并返回登录结果。
		Session srcSess = sess.getObjId() == null ? null : jsql.get(sess.getClass(), sess.getObjId());

		// The source session is fetched by objId and must be Normal. A session bean without an
		// objId is treated as not found.
		if (srcSess == null || srcSess.getState().byteValue() != UMObjectStates.Normal) {
			outdata = indata.createAJOutData(Ids.Um.Errors.指定了不存在的会话);
			return outdata;
		}

		// Rebuilds an Account from the session's accountId, so session-based login re-checks the
		// account and its reference under this application.
		acc = getValidAccount(jsql, app, new Account(srcSess.getAccountId()));
		if (acc == null || acc.getState().byteValue() != UMObjectStates.Normal) {
			outdata = indata.createAJOutData(Ids.Um.Errors.指定了不存在的帐户);
			return outdata;
		}

		outdata = login(indata, jsql, app, acc, srcSess);

		return outdata;
	}

	/**
	 * 执行登录操作。
	 * 
	 * @param indata
	 *            AJF的执行输入数据。
	 * @param jsql
	 *            AJF的数据库操作对象。
	 * @param app
	 *            指定的应用信息对象。
	 * @param acc
	 *            指定的帐户信息对象。
	 * @param srcSess
	 *            指定的原始会话信息对象。
	 * @return 一个执行输出数据对象。
	 */
	private AJOutData login(AJInData indata, Jsql jsql, Application app, Account acc, Session srcSess) {
		AJOutData outdata = null;

		outdata = indata.createAJOutData(com.aj.frame.api.Ids.Ajf.Errors.成功);

		// New sessions always start Normal and carry the application and account ids.
		Session sess = new Session(app.getObjId(), acc.getObjId(), Byte.valueOf(UMObjectStates.Normal));

		// 来源信息
		if (srcSess != null) {
			// Records which session this one was created from. Account logins leave creatorId
			// unset.
			sess.setCreatorId(srcSess.getObjId());
		}

		jsql.save(sess);

		// Returns a clone, and only the clone gets the create time read from the database clock.
		// The saved entity keeps its own value.
		Session sessRet = BeanUtil.clone(sess);

		sessRet.setCreateTime(jsql.selectSystemTime());

		outdata.putData(sessRet);

		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		// Returns true: login writes a session row through jsql.
		return true;
	}

}
