/*
 * Unregisters accounts from one application. For each account bean with an objId, it deletes the
 * account-application reference and that account's sessions under the application. It then counts
 * the references that remain and deletes the account row when none are left. An empty outdata is
 * returned, and beans without an objId are skipped.
 */
package com.aj.frame.um.asm.procs.impl;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.AccountReference;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.asm.procs.AccountSessionModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

/**
 * 帐户注销。删除帐户与应用的关联关系，以及该帐户在该应用下的会话。<br>
 * 当帐户不再关联任何应用时，删除该帐户。<br>
 * 该处理器的所需业务Bean对象说明：<br>
 * 1、应用对象（必须）。<br>
 * 2、帐户对象（必须，至少一个）。<br>
 * 没有指定objId的帐户对象会被忽略。<br>
 * <br>
 * 需要支持下级业务，或者追加业务Bean对象，可重写该处理器的supportClasses()方法处理。
 * 
 */
public class AccountUnregistProcessor extends AccountSessionModelProcessorAbstract {

	public AccountUnregistProcessor() {
	}

	public AccountUnregistProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		String[] classes = { Account.class.getName(), Application.class.getName() };
		return classes;
	}

	@Override
	public String[] returnClasses() {
		return nullClesses;
	}

	@Override
	public String explain() {
		return "用户模型.帐户-会话模型.帐户注销";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		AJOutData outdata = null;

		Application app = indata.getData(Application.class);
		List<Account> accounts = indata.getDatas(Account.class);
		// Needs an application and at least one account bean. Otherwise nothing is touched.
		if (app == null || accounts.size() < 1) {
			outdata = indata.createAJOutData(
					com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
			return outdata;
		}

		// Only existence matters here. The application's state is not checked.
		app = getValidApplication(jsql, app);
		if (app == null) {
			outdata = indata.createAJOutData(Ids.Um.Errors.指定了不存在的应用);
			return outdata;
		}

		outdata = unregist(indata, jsql, app, accounts);

		return outdata;
	}

	/**
	 * 执行多个账号的注销操作。
	 * 
	 * @param indata
	 *            AJF的执行输入数据。
	 * @param jsql
	 *            AJF的数据库操作对象。
	 * @param app
	 *            指定的应用信息对象。
	 * @param accounts
	 *            指定的帐户信息对象列表。
	 * @return 一个执行输出数据对象。
	 */
	private AJOutData unregist(AJInData indata, Jsql jsql, Application app, List<Account> accounts) {
		AJOutData outdata = indata.createAJOutData();

		Account acc;
		Jsql.Logic<Account, Account> deletor;
		Iterator<Account> ait = accounts.iterator();

		while (ait.hasNext()) {
			acc = ait.next();

			if (acc.getObjId() == null)
				continue;

			// The count is taken after this application's reference is deleted, so it reflects
			// only the other applications.
			int otherRefs = removeAccountReference(jsql, app, acc);

			// 帐户不再关联任何应用时，删除该帐户。
			if (otherRefs == 0) {
				// The delete filter is the input account bean itself. Example: a count of 0 after
				// removing the only reference deletes the account, while 2 leaves it in place.
				deletor = jsql.delete(Account.class).where(acc);
				deletor.executeUpdate();
			}
		}

		return outdata;
	}

	/**
	 * 解除指定帐户与指定应用之间的引用关系，并删除该帐户在该应用下的会话。<br>
	 * 当该对象不存在对应关系的时候，不报错。<br>
	 * 
	 * @param jsql
	 *            AJF的数据库操作对象。
	 * @param app
	 *            指定的应用信息对象。
	 * @param acc
	 *            指定的帐户信息对象。
	 * @return 该帐户对象的其他应用对象的关联数量。
	 */
	private int removeAccountReference(Jsql jsql, Application app, Account acc) {
		// Deletes every reference matching this application and account. No match is not an error.
		Jsql.Logic<AccountReference, AccountReference> deletor = jsql.delete(AccountReference.class).where(
				new AccountReference(app, acc));
		deletor.executeUpdate();

		// Deletes this account's sessions under this application only. Sessions under other
		// applications are kept.
		Jsql.Logic<Session, Session> sessDeletor = jsql.delete(Session.class).where(new Session(app, acc));
		sessDeletor.executeUpdate();

		// Counts the remaining references for the account with no application filter. These
		// deletes run in the same jsql, so the count is made after them.
		return jsql.select().from(AccountReference.class).where(new AccountReference(acc)).count();
	}

	@Override
	public boolean isTransactionTrusteeship() {
		// Returns true: each account may cause several deletes through jsql.
		return true;
	}

}
