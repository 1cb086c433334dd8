/*
 * Keeps the processor id strings the user-management module calls, as one Serializable bean. Each
 * field starts as the name() of a DefaultProcessorIds constant, or, for the two event fields, of a
 * framework FrameProcessorIds constant. Each setter replaces one id, so configuration can route a
 * call to a differently named processor while the others keep their defaults. UMDefaults holds a
 * shared instance of this bean.
 */
package com.aj.frame.um;

import java.io.Serializable;

/**
 * 用于定义与用户管理模块相关的所有的处理器的标识的默认值
 *
 */
public class UMProcessorIds implements Serializable {
	/**
	 * Java serialization compares this value, so changing it makes earlier serialized instances
	 * fail to load.
	 */
	private static final long serialVersionUID = -2139160217297019549L;
	/************************************************************
	 *                  帐户管理模块处理器标识定义                 *
	 ************************************************************/
	private String applicationQueryProcId = Ids.Um.DefaultProcessorIds.ASM_查询应用信息.name();
	/**
	 * Defaults are the constant names themselves; for example, accountRegistProcId starts as the
	 * string "ASM_帐户注册".
	 */
	private String accountRegistProcId = Ids.Um.DefaultProcessorIds.ASM_帐户注册.name();
	private String accountUnregistProcId = Ids.Um.DefaultProcessorIds.ASM_帐户注销.name();
	private String sessionQueryProcId = Ids.Um.DefaultProcessorIds.ASM_会话查询.name();
	
	
	/************************************************************
	 *                   用户管理模块处理器标识定义                *
	 ************************************************************/
	private String userValidateProcId = Ids.Um.DefaultProcessorIds.USMS_用户验证.name();
	/**
	 * This group mixes USMS_, USMC_, USMBC_, ASM_ and USMB_ constants; account login and logout
	 * default to ASM_ ids.
	 */
	private String userRegistProcId = Ids.Um.DefaultProcessorIds.USMC_用户注册.name();
	private String userLogoutProcId = Ids.Um.DefaultProcessorIds.USMBC_用户登出.name();
	private String accountLoginProcId = Ids.Um.DefaultProcessorIds.ASM_帐户登入.name();
	private String accountLogoutProcId = Ids.Um.DefaultProcessorIds.ASM_帐户登出.name();
	private String sessionDetailsQueryProcId = Ids.Um.DefaultProcessorIds.USMS_会话详情查询.name();
	private String userCreateProcId = Ids.Um.DefaultProcessorIds.USMB_新增用户.name();

	/**
	 * The event ids come from the framework's FrameProcessorIds enum, not the module's own
	 * DefaultProcessorIds.
	 */
	private String eventsRecvProcId = Ids.Ajf.FrameProcessorIds.FPID_事件接收.name();
	private String eventsListenProcId = Ids.Ajf.FrameProcessorIds.FPID_事件监听.name();
	
	
	
	/********************************************************
	 *                                                      *
	 *                       取值与赋值方法                  *
	 *                                                      *
	 ********************************************************/
	
	public String getEventsListenProcId() {
		return eventsListenProcId;
	}
	/**
	 * Setters store the value as given, with no check, so a null or empty string is kept and later
	 * returned by the getter.
	 */
	public void setEventsListenProcId(String eventsListenProcId) {
		this.eventsListenProcId = eventsListenProcId;
	}
	public String getEventsRecvProcId() {
		return eventsRecvProcId;
	}
	public void setEventsRecvProcId(String eventsRecvProcId) {
		this.eventsRecvProcId = eventsRecvProcId;
	}
	public String getUserCreateProcId() {
		return userCreateProcId;
	}
	public void setUserCreateProcId(String userCreateProcId) {
		this.userCreateProcId = userCreateProcId;
	}
	public String getSessionDetailsQueryProcId() {
		return sessionDetailsQueryProcId;
	}
	/**
	 * Some setter parameters are named without the Id suffix, but each setter writes the matching
	 * ...ProcId field.
	 */
	public void setSessionDetailsQueryProcId(String sessionDetailsQueryProc) {
		this.sessionDetailsQueryProcId = sessionDetailsQueryProc;
	}
	public String getUserLogoutProcId() {
		return userLogoutProcId;
	}
	public void setUserLogoutProcId(String userLogoutProcId) {
		this.userLogoutProcId = userLogoutProcId;
	}
	public String getAccountLogoutProcId() {
		return accountLogoutProcId;
	}
	public void setAccountLogoutProcId(String accountLogoutProcId) {
		this.accountLogoutProcId = accountLogoutProcId;
	}
	public String getAccountLoginProcId() {
		return accountLoginProcId;
	}
	public void setAccountLoginProcId(String accountLoginProcId) {
		this.accountLoginProcId = accountLoginProcId;
	}
	public String getUserRegistProcId() {
		return userRegistProcId;
	}
	public void setUserRegistProcId(String userRegistProcId) {
		this.userRegistProcId = userRegistProcId;
	}
	public String getUserValidateProcId() {
		return userValidateProcId;
	}
	public void setUserValidateProcId(String userValidateProcess) {
		this.userValidateProcId = userValidateProcess;
	}
	public String getSessionQueryProcId() {
		return sessionQueryProcId;
	}
	public void setSessionQueryProcId(String sessionQueryProc) {
		this.sessionQueryProcId = sessionQueryProc;
	}
	public String getAccountRegistProcId() {
		return accountRegistProcId;
	}
	public void setAccountRegistProcId(String accountRegistProc) {
		this.accountRegistProcId = accountRegistProc;
	}
	public String getAccountUnregistProcId() {
		return accountUnregistProcId;
	}
	public void setAccountUnregistProcId(String accountUnregistProc) {
		this.accountUnregistProcId = accountUnregistProc;
	}
	public String getApplicationQueryProcId() {
		return applicationQueryProcId;
	}
	/**
	 * The application query id defaults to ASM_查询应用信息, the same processor UMSettings calls by name
	 * when it confirms the current application.
	 */
	public void setApplicationQueryProcId(String applicationQueryProc) {
		this.applicationQueryProcId = applicationQueryProc;
	}
}
