/*
 * Registers one or more accounts under one application. The application is resolved first. Each
 * account bean is then either saved as a new account with a new reference, or, if it has an objId,
 * checked against the existing row and linked or relinked. Each account yields an Account in the
 * output whose state follows the same application, account, reference order as getValidAccount. An
 * invalid existing account stops the loop and returns only an error.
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
import com.aj.frame.um.asm.beans.AccountReference;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.procs.AccountSessionModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

/**
 * 帐户批量注册。本处理器实现了应用对象必须定义的前提条件下，对多个帐户进行注册操作。<br>
 * 
 * 该处理器的所需业务Bean对象说明：<br>
 * 1、应用对象（必须）。<br>
 * 最少以下任一字段有匹配的正确值：objId，appSn。<br>
 * 2、帐户对象（可选，可以有多个）。未指定帐户对象时，注册一个新帐户。<br>
 * 没有指定objId的帐户对象，作为新帐户保存，并创建其与指定应用的引用对象。<br>
 * 指定了objId的帐户对象，必须是已存在且状态有效的帐户，如果尚未与指定应用关联，则创建引用对象。<br>
 * 新建帐户和引用对象的状态使用defaultAccountState属性值。<br>
 * 返回的帐户对象的状态：当应用状态不为1时为应用状态，否则当帐户状态不为1时为帐户状态，否则为引用状态。<br>
 * <br>
 * 需要支持下级业务，或者追加业务Bean对象，可重写该处理器的supportClasses()方法处理。
 * 
 */
public class AccountRegistProcessor extends AccountSessionModelProcessorAbstract {

	public AccountRegistProcessor() {
	}

	public AccountRegistProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		String[] classes = { Account.class.getName(), Application.class.getName() };
		return classes;
	}

	/**
	 * Used for both new accounts and new or revived references. It can be changed through the
	 * setter below.
	 */
	private Byte defaultAccountState = UMObjectStates.Normal;

	/**
	 * 获取默认的帐户状态的字节值。
	 * 
	 * @return 字节值。
	 */
	public Byte getDefaultAccountState() {
		return defaultAccountState;
	}

	/**
	 * 设置默认的帐户状态的字节值。
	 * 
	 * @param defaultAccountState
	 *            字节值。
	 */
	public void setDefaultAccountState(Byte defaultAccountState) {
		this.defaultAccountState = defaultAccountState;
	}

	@Override
	public String[] returnClasses() {
		String[] classes = { Account.class.getName() };
		return classes;
	}

	@Override
	public String explain() {
		return "用户模型.帐户-会话模型.帐户注册";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		AJOutData outdata = null;

		Application app = indata.getData(Application.class);
		if (app == null) {
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
			return outdata;
		}

		// Unlike login, only existence is checked here, so a non-Normal application still allows
		// registration. Its state then shows up in the returned accounts.
		app = getValidApplication(jsql, app);
		if (app == null) {
			outdata = indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.指定了不存在的应用);
			return outdata;
		}

		List<Account> accounts = indata.getDatas(Account.class);
		// With no account beans one empty Account is added, so a single new account is registered.
		if (accounts.size() < 1)
			accounts.add(new Account());

		outdata = regist(indata, jsql, app, accounts);

		return outdata;
	}

	/**
	 * 执行多个账号的注册操作。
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
	private AJOutData regist(AJInData indata, Jsql jsql, Application app, List<Account> accounts) {
		AJOutData outdata = indata.createAJOutData();

		Account acc, accRet;
		AccountReference accRef, removedRef;
		List<AccountReference> accRefs;
		Iterator<AccountReference> arit;
		Iterator<Account> ait = accounts.iterator();

		while (ait.hasNext()) {
			acc = ait.next();
			accRef = null;
			removedRef = null;

			if (acc.getObjId() == null) {
				// 注册新的账号对象。

				acc.setAppId(app.getObjId());
				acc.setState(getDefaultAccountState());
				jsql.save(acc);

				accRef = new AccountReference(app.getObjId(), acc.getObjId(), getDefaultAccountState());
				jsql.save(accRef);
			} else {
				// 注册已经存在的账号对象。

				acc = jsql.get(Account.class, acc.getObjId());
				// Rejects missing accounts and any state ordered below Normal. The error replaces
				// any results already built for earlier accounts in this call.
				if (acc == null || acc.getState().byteValue() < UMObjectStates.Normal) {
					outdata = indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.指定了不存在的帐户);
					return outdata;
				}

				AccountReference accRefExample = new AccountReference();
				accRefExample.setAccId(acc.getObjId());
				accRefExample.setAppId(app.getObjId());

				// The loop below handles references in the Removed state, so this select runs with
				// logicalization turned off.
				accRefs = ((Jsql.Select) jsql.createSelector().setEnableLogicalization(false)).select()
						.from(AccountReference.class).where(accRefExample).list();
				if (accRefs.size() > 0) {
					// 存在多个账号引用时，取第一个状态大于0的引用，没有时取第一个状态为0的引用，不对数据库作更正。
					arit = accRefs.iterator();
					// Example: reference states [Removed, Removed, Normal] pick the third;
					// [Removed, Removed] pick the first Removed. A state above Removed breaks out
					// at once, and the first Removed one is kept as the fallback.
					while (arit.hasNext()) {
						accRef = arit.next();
						if (accRef.getState().byteValue() > UMObjectStates.Removed)
							break;
						if (accRef.getState().byteValue() == UMObjectStates.Removed && removedRef == null)
							removedRef = accRef;
						accRef = null;
					}
					if (accRef == null)
						accRef = removedRef;
				}

				// No reference means one is created. A Removed reference is revived with the
				// default state. A live reference is left unchanged.
				if (accRef == null) {
					accRef = new AccountReference(app.getObjId(), acc.getObjId(), getDefaultAccountState());
					jsql.save(accRef);
				} else if (accRef.getState().byteValue() == UMObjectStates.Removed) {
					accRef.setState(getDefaultAccountState());
					jsql.update(accRef);
				}

				// 返回的引用时间使用当前的系统时间。
				accRef.setCreateTime(jsql.selectSystemTime());
				accRef.setDeleteTime(null);
			}

			accRet = new Account();

			accRet.setObjId(acc.getObjId());
			accRet.setAppId(app.getObjId());

			accRet.setCreateTime(accRef.getCreateTime());
			accRet.setDeleteTime(accRef.getDeleteTime());

			// Example: a Normal application and a Normal account give the reference state. A new
			// account in the default state, if that is not Normal, reports that state.
			if (app.getState().byteValue() != UMObjectStates.Normal)
				accRet.setState(app.getState());
			else if (acc.getState().byteValue() != UMObjectStates.Normal)
				accRet.setState(acc.getState());
			else
				accRet.setState(accRef.getState());

			// New accounts take the reference's create time, which can still be null here. In that
			// case the database time fills it.
			if (accRet.getCreateTime() == null)
				accRet.setCreateTime(jsql.selectSystemTime());

			outdata.putData(accRet);
		}

		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}

}
