/*
 * Base for processors on the user session details model. It keeps the same composite saving
 * validator as the filter base: a session-details validator plus the superclass validator, merged
 * on demand. It also holds per-processor defaults for new users (state, level), an RSA private key
 * and processor ids, each with a fallback to UMSettings or UMDefaults where shown.
 * directLogoutSessionDetailses removes the given session details, calls the account logout
 * processor once per session and sends the configured logout event. executeCallBefor loads the
 * current application before the superclass runs.
 */
package com.aj.frame.um.usm.procs;

import com.aj.frame.AJFrameRuntimeException;
import com.aj.frame.api.util.Date;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.HibernateSavingValidator;
import com.aj.frame.db.hibernate.HibernateSavingValidatorSet;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.db.hibernate.util.HibernateSavingValidatorByMetadata;
import com.aj.frame.event.beans.Event;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMDefaults;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMProcessorIds;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.UMUserLevels;
import com.aj.frame.um.UserSessionDetailsModelSavingValidator;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.procs.UserModelProcessorAbstract;
import com.aj.frame.um.usm.beans.SessionDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 用户-会话详情模型处理器超类。
 */
public abstract class UserSessionDetailsModelProcessorAbstract extends UserModelProcessorAbstract{

	/**
	 * 保存校验器集合
	 */
	private final HibernateSavingValidatorSet savingValidatorSet = new HibernateSavingValidatorSet();
	/**
	 * 是否应用的保存校验器发生了变化
	 */
	private boolean validatorIsChanged = true;
	@Override
	public HibernateSavingValidator getSavingValidator() {
		if(validatorIsChanged) {
			synchronized(savingValidatorSet) {
				// The superclass validator is added only if it is non-null and not already
				// present, so repeated merges do not duplicate it.
				HibernateSavingValidator hsvValidator = super.getSavingValidator();
				if(hsvValidator != null && !savingValidatorSet.getValidators().contains(hsvValidator)) {
					if(hsvValidator instanceof HibernateSavingValidatorByMetadata) {
						if(savingValidatorSet.getValidators().size()<1) {
							savingValidatorSet.getValidators().add(hsvValidator);
						} else {
							// Keeps a metadata validator first: [S] plus M gives [M, S], and [S,
							// X] plus M gives [M, X, S].
							HibernateSavingValidator old = savingValidatorSet.getValidators().get(0);
							savingValidatorSet.getValidators().set(0, hsvValidator);
							savingValidatorSet.getValidators().add(old);
						}
					}else {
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
		// The before and after values are read through the superclass, so the removal uses
		// whatever the superclass actually stored.
		HibernateSavingValidator hsvOld = super.getSavingValidator();
		super.setSavingValidator(savingValidator);
		HibernateSavingValidator hsvNew = super.getSavingValidator();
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
	 * 用户-会话详情模型处理器超类
	 */
	public UserSessionDetailsModelProcessorAbstract() {
	}
	/**
	 * 用户-会话详情模型处理器超类
	 * @param async 若为 true 表示异步处理器
	 */
	public UserSessionDetailsModelProcessorAbstract(boolean async) {
		super(async);
	}

	{
		// Runs before either constructor body, so the set is ready even when a subclass
		// constructor triggers validation.
		savingValidatorSet.setValidators(new ArrayList<HibernateSavingValidator>());
		savingValidatorSet.getValidators().add(new UserSessionDetailsModelSavingValidator());
	}

	/**
	 * The state and level below are plain defaults held here. The shown code never reads them, so
	 * subclasses decide their use.
	 */
	private Byte defaultUserState = UMObjectStates.Normal;
	/**
	 * 当初始化用户时的默认级别值（权限）
	 */
	private Integer defaultUserLevel = UMUserLevels.Registed;
	private String privateKey = null;
	public String getPrivateKey(){
		// A null key means the shared RSA key from UMSettings is used.
		return privateKey == null ? UMSettings.getInstance().getRsaPrivateKey():privateKey;
	}
	public void setPrivateKey(String privateKey){
		this.privateKey = privateKey;
	}
	/**
	 * 当初始化用户时的默认级别值（权限）
	 * @return 当初始化用户时的默认级别值（权限）
	 */
	public Integer getDefaultUserLevel() {
		return defaultUserLevel;
	}
	/**
	 * 当初始化用户时的默认级别值（权限）
	 * @param defaultUserLevel 当初始化用户时的默认级别值（权限）
	 */
	public void setDefaultUserLevel(Integer defaultUserLevel) {
		this.defaultUserLevel = defaultUserLevel;
	}
	public Byte getDefaultUserState() {
		return defaultUserState;
	}
	public void setDefaultUserState(Byte defaultUserState) {
		this.defaultUserState = defaultUserState;
	}

	private UMProcessorIds umProcIds;
	/**
	 * UM模块可配置的所有处理器ID集合
	 * @return 未设置时返回默认的处理器ID集合
	 */
	public UMProcessorIds getUmProcIds() {
		// Returns the defaults from UMDefaults until an explicit set is configured. Setting null
		// reverts to those defaults.
		return umProcIds == null ? UMDefaults.getUmProcIds() : umProcIds;
	}
	/**
	 * UM模块可配置的所有处理器ID集合
	 * @param umProcIds 处理器ID集合
	 */
	public void setUmProcIds(UMProcessorIds umProcIds) {
		this.umProcIds = umProcIds;
	}

	/**
	 * 直接注销会话详情集合。
	 * 手动调用该方法注销用户时，将执行以下操作：<br>
	 * <li>删除数据库中的会话详情对象（启用逻辑删除时改为标记删除） <br>
	 * <li>对每个会话执行 注销会话处理 <br>
	 * <li>发送注销事件 <br>
	 * 
	 * @param jsql 保存处理的JSQL对象，不能为 null
	 * @param caller 处理器调用者
	 * @param sessionDetailses 要注销的会话详情对象集合
	 * @param logoutCausation 注销理由备注信息
	 */
	protected void directLogoutSessionDetailses(Jsql jsql, ProcessorCaller caller,List<SessionDetails> sessionDetailses, String logoutCausation)
	{
		// The deleter only reports whether logical deletion is on. In that mode, rows matching the
		// listed details are updated to state Removed with the causation text, instead of being
		// deleted.
		Jsql.Delete deleter = jsql.createDeleter();
		if(deleter.isEnableLogicalization()) {
			SessionDetails sdRemove = new SessionDetails();
			sdRemove.setState(UMObjectStates.Removed);
			sdRemove.setDeleteCausation(logoutCausation);
			jsql.update(SessionDetails.class).set(sdRemove).where(sessionDetailses).executeUpdate();
		} else {
			deleter.delete(SessionDetails.class).where(sessionDetailses)
			.executeUpdate();
		}
		// Each session is handled after the database step: first the logout processor configured
		// in getUmProcIds, with a Session built only from the session id.
		Iterator<SessionDetails> sdit = sessionDetailses.iterator();
		while(sdit.hasNext()) {
			SessionDetails sd = sdit.next();
			Session otherSession = new Session(sd.getSessionId());

			caller.call(new AJInData(getProcessorId(), this.getUmProcIds().getAccountLogoutProcId(), otherSession, UMSettings.getInstance().getCurrentApplication()));

			// The event object from UMSettings gets its clue, sent time and sender overwritten for
			// each session before sending. With no configured event, only the logout calls happen.
			Event logoutEvent = UMSettings.getInstance().getLogoutEvent();
			if(logoutEvent != null) {
				logoutEvent.setClue(sd.getSessionId());
				logoutEvent.setSentTime(new Date());
				logoutEvent.setSender(this.getClass().getName());
				caller.sendEvent(logoutEvent);
			}
		}
	}

	@Override
	protected AJOutData executeCallBefor(AJInData indata, List<Processor> nexts
			, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql
			, ProcessorCaller caller
	) {
		AJOutData outdata = null;

		// The application is resolved once, through the caller. A resolution failure returns its
		// id string as the error result.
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
