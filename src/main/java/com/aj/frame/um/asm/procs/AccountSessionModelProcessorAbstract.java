/*
 * Base class for the account-session processors. It holds a saving-validator set that starts with
 * an AccountSessionModelSavingValidator. It merges in the superclass validator lazily: on the
 * first getSavingValidator call after construction or after a change through setSavingValidator. A
 * metadata-driven validator goes in slot 0. Subclasses call getValidApplication and then
 * getValidAccount to turn request beans into database-backed objects before acting on them.
 */
package com.aj.frame.um.asm.procs;

import com.aj.frame.api.F;
import com.aj.frame.db.hibernate.HibernateSavingValidator;
import com.aj.frame.db.hibernate.HibernateSavingValidatorSet;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.db.hibernate.util.HibernateSavingValidatorByMetadata;
import com.aj.frame.um.AccountSessionModelSavingValidator;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.AccountReference;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.procs.UserModelProcessorAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * 帐户-会话模型处理器的基类
 * 
 */
public abstract class AccountSessionModelProcessorAbstract extends UserModelProcessorAbstract {

	public AccountSessionModelProcessorAbstract() {
	}

	public AccountSessionModelProcessorAbstract(boolean async) {
		super(async);
	}

	/**
	 * Instance-owned composite that getSavingValidator returns. It is also the lock object for
	 * every change to its list.
	 */
	private final HibernateSavingValidatorSet savingValidatorSet = new HibernateSavingValidatorSet();

	/**
	 * Starts true so that the first getSavingValidator call merges the superclass validator.
	 * setSavingValidator sets it true again, and the merge block resets it to false.
	 */
	private boolean validatorIsChanged = true;

	{
		// The list must exist before the initializer below adds to it. getSavingValidator reads
		// and reorders it.
		savingValidatorSet.setValidators(new ArrayList<HibernateSavingValidator>());

		// 添加验证规则
		savingValidatorSet.getValidators().add(new AccountSessionModelSavingValidator());
	}

	/**
	 * The returned set holds this class's validator plus at most one superclass validator. The
	 * contains check keeps repeated merges from adding it twice.
	 */
	@Override
	public HibernateSavingValidator getSavingValidator() {
		// 将父类的验证器合并到验证器集合中，元数据验证器排在最前。
		if (validatorIsChanged) {
			synchronized (savingValidatorSet) {
				HibernateSavingValidator supsv = super.getSavingValidator();
				if (supsv != null && !savingValidatorSet.getValidators().contains(supsv)) {
					if (supsv instanceof HibernateSavingValidatorByMetadata) {
						if (savingValidatorSet.getValidators().size() < 1) {
							savingValidatorSet.getValidators().add(supsv);
						} else {
							// Example: with list [A, B] and metadata validator M, slot 0 becomes M
							// and A is appended, giving [M, B, A]. The old first validator moves
							// to the end, not one place down.
							HibernateSavingValidator first = savingValidatorSet.getValidators().get(0);
							savingValidatorSet.getValidators().set(0, supsv);
							savingValidatorSet.getValidators().add(first);
						}
					} else {
						savingValidatorSet.getValidators().add(supsv);
					}
				}
				validatorIsChanged = false;
			}
		}

		return savingValidatorSet;
	}

	@Override
	public void setSavingValidator(HibernateSavingValidator savingValidator) {
		// Reads the superclass value before and after the set, so a change is detected by
		// reference identity.
		HibernateSavingValidator oldv = super.getSavingValidator();
		super.setSavingValidator(savingValidator);
		HibernateSavingValidator newv = super.getSavingValidator();

		if (oldv != newv) {
			synchronized (savingValidatorSet) {
				validatorIsChanged = true;
				if (oldv != null) {
					// Drops the replaced validator from the set. The new one is merged on the next
					// getSavingValidator call once the flag is true.
					savingValidatorSet.getValidators().remove(oldv);
				}
			}
		}
	}

	/**
	 * 返回“有效”的应用对象。<br>
	 * 只有当输入的源应用对象满足以下条件的时候，才返回该对象，否则，返回null。<br>
	 * 1; 输入的应用对象含有“有效”的objId字段值，或者含有有效的应用代码（appSn）。<br>
	 * 2; 在数据库中找到了匹配该应用对象的对象。<br>
	 * 该返回方法不对state状态做出任何判断和设置。
	 * 
	 * @param jsql
	 *            AJF的Hibernate数据库操作对象。
	 * @param app
	 *              输入的应用对象。
	 * @return 数据库中存在的应用对象。
	 */
	protected Application getValidApplication(Jsql jsql, Application app) {
		// Without an objId or a non-empty appSn there is nothing to match on, so null is returned
		// before any query runs.
		if (app.getObjId() == null && (app.getAppSn() == null || app.getAppSn().length() < 1))
			return null;
		List<Application> apps;
		// Uses the input bean itself as the where filter. Only exactly one match counts: zero or
		// several rows both give null.
		apps = jsql.select().from(Application.class).where(app).list();
		if (apps.size() == 1) {
			return apps.get(0);
		}
		return null;
	}

	/**
	 * 返回“有效”的帐户对象。<br>
	 * 只有当输入的源帐户对象满足以下条件的时候，才返回该对象，否则，返回null。<br>
	 * 0; 输入的帐户对象含有“有效”的objId字段值。<br>
	 * 1; 输入的应用对象含有“有效”的objId字段值。<br>
	 * 2; 在数据库中找到了匹配该帐户对象的对象。<br>
	 * 3; 在数据库中找到了指定帐户对象和应用对象的引用对象。<br>
	 * 该返回对象的state状态按以下顺序确定：<br>
	 * 当应用状态不为1时，设置为应用状态；<br>
	 * 否则，当帐户状态不为1时，设置为帐户状态；<br>
	 * 否则，设置为帐户引用状态。
	 * 
	 * @param jsql
	 *            AJF的Hibernate数据库操作对象。
	 * @param app
	 *              输入的应用对象。
	 * @param acc
	 *              输入的帐户对象。
	 * @return 由数据库中的帐户和引用信息组成的新帐户对象。
	 */
	protected Account getValidAccount(Jsql jsql, Application app, Account acc) {
		// The application must already be resolved, usually by getValidApplication, because its
		// objId builds the reference filter below.
		if (acc.getObjId() == null || app == null || app.getObjId() == null)
			return null;
		List<Account> accs = jsql.select().from(Account.class).where(acc).list();
		if (accs.size() == 1) {
			// Looks up the link between this application and account. Exactly one link is
			// required, and more than one is logged as a data error and yields null.
			List<AccountReference> accRefs = jsql.select().from(AccountReference.class)
					.where(new AccountReference(app, acc)).list();
			if (accRefs.size() == 1) {
				// Builds a fresh Account rather than returning the database row. The times come
				// from the reference, not from the account.
				Account validAcc = new Account();

				validAcc.setObjId(acc.getObjId());
				validAcc.setAppId(app.getObjId());

				validAcc.setCreateTime(accRefs.get(0).getCreateTime());
				validAcc.setDeleteTime(accRefs.get(0).getDeleteTime());

				// The first non-Normal state wins, checked in this order: application, then
				// account, then reference. Example: application Normal and account non-Normal
				// gives the account's state, whatever the reference holds.
				if (app.getState().byteValue() != UMObjectStates.Normal)
					validAcc.setState(app.getState());
				else if (accs.get(0).getState().byteValue() != UMObjectStates.Normal)
					validAcc.setState(accs.get(0).getState());
				else
					validAcc.setState(accRefs.get(0).getState());

				return validAcc;
			} else if (accRefs.size() > 1)
				F.log()
						.dbw(String.format(
								"帐户-会话模型的数据出现了逻辑错误，帐户对象(%d)在应用对象(%d)名下出现了%d个有效引用对象。", acc.getObjId(),
								app.getObjId(), accRefs.size()));
		}
		return null;
	}

}
