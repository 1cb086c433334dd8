/*
 * Base for filter processors that work on user session details, supplying a composite saving
 * validator and making sure the current application is known before each call. The validator set
 * always starts with a UserSessionDetailsModelSavingValidator. getSavingValidator merges the
 * validator held by the superclass into that set once after each change. setSavingValidator
 * removes the replaced validator and marks the set for a fresh merge. executeCallBefor resolves
 * the current application through the caller if UMSettings has none yet, then defers to the
 * superclass.
 */
package com.aj.frame.um.usm.procs;

import com.aj.frame.AJFrameRuntimeException;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.HibernateSavingValidator;
import com.aj.frame.db.hibernate.HibernateSavingValidatorSet;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.db.hibernate.util.HibernateSavingValidatorByMetadata;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.UserSessionDetailsModelSavingValidator;
import com.aj.frame.um.procs.UserModelFilterProcessorAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户-会话详情模型过滤处理器超类。
 */
public abstract class UserSessionDetailsModelFilterProcessorAbstract extends UserModelFilterProcessorAbstract {

	/**
	 * 保存校验器集合
	 */
	private final HibernateSavingValidatorSet savingValidatorSet = new HibernateSavingValidatorSet();
	/**
	 * When null, getPrivateKey falls back to the RSA private key from UMSettings, so setting null
	 * restores the shared key.
	 */
	private String privateKey = null;
	public String getPrivateKey(){
		return privateKey == null ? UMSettings.getInstance().getRsaPrivateKey():privateKey;
	}
	public void setPrivateKey(String privateKey){
		this.privateKey = privateKey;
	}
	{
		// Instance initializer: the set owns its own list, and the session-details validator is
		// entry 0 until a metadata validator is merged in.
		savingValidatorSet.setValidators(new ArrayList<HibernateSavingValidator>());
		savingValidatorSet.getValidators().add(new UserSessionDetailsModelSavingValidator());
	}

	/**
	 * 是否应用的保存校验器发生了变化
	 */
	private boolean validatorIsChanged = true;

	@Override
	public HibernateSavingValidator getSavingValidator() {
		// The merge runs only when the flag is set, so later calls return the set directly; the
		// superclass validator is never returned alone.
		if(validatorIsChanged) {
			synchronized(savingValidatorSet) {
				HibernateSavingValidator hsvValidator = super.getSavingValidator();
				if(hsvValidator != null && !savingValidatorSet.getValidators().contains(hsvValidator)) {
					// A metadata validator takes slot 0 and the previous first entry moves to the
					// end. For example, [S, X] with metadata validator M becomes [M, X, S]. Other
					// validators are appended.
					if(hsvValidator instanceof HibernateSavingValidatorByMetadata) {
						if(savingValidatorSet.getValidators().size()<1) {
							savingValidatorSet.getValidators().add(hsvValidator);
						} else {
							HibernateSavingValidator old = savingValidatorSet.getValidators().get(0);
							savingValidatorSet.getValidators().set(0, hsvValidator);
							savingValidatorSet.getValidators().add(old);
						}
					} else {
						savingValidatorSet.getValidators().add(hsvValidator);
					}
				}
				validatorIsChanged = false;
			}
		}
		return savingValidatorSet;
	}

	@Override
	public void setSavingValidator(HibernateSavingValidator savingValidator) {
		HibernateSavingValidator hsvOld = super.getSavingValidator();
		super.setSavingValidator(savingValidator);
		HibernateSavingValidator hsvNew = super.getSavingValidator();
		// Only a change of reference counts: the old validator leaves the set, and the flag makes
		// the next getSavingValidator merge the new one.
		if(hsvOld != hsvNew) {
			synchronized(savingValidatorSet) {
				validatorIsChanged = true;
				if(hsvOld != null) {
					savingValidatorSet.getValidators().remove(hsvOld);
				}
			}
		}
	}

	/**
	 * 用户-会话详情模型过滤处理器超类
	 */
	public UserSessionDetailsModelFilterProcessorAbstract() {
	}

	/**
	 * 用户-会话详情模型过滤处理器超类
	 * 
	 * @param async 若为 true 表示异步处理器
	 */
	public UserSessionDetailsModelFilterProcessorAbstract(boolean async) {
		super(async);
	}

	@Override
	protected AJOutData executeCallBefor(AJInData indata, List<Processor> nexts
			, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql
			, ProcessorCaller caller
	) {
		AJOutData outdata = null;

		// Failure to resolve the application ends the call with the exception's id string, and the
		// superclass step is skipped.
		if(UMSettings.getInstance().getCurrentApplication() == null) {
			try {
				UMSettings.getInstance().getCurrentApplication(caller);
			} catch(AJFrameRuntimeException aje) {
				return indata.createAJOutData(aje.getIdString());
			}
		}
		outdata = super.executeCallBefor(indata, nexts, thisFuture, jsql, slaveJsql, caller);
		return outdata;
	}
}
