/*
 * Holds process-wide user-management settings in static fields behind a lazily created singleton:
 * the current application, the logout event templates, a logicalization flag and an RSA private
 * key string. setCurrentApplication stores the configured application and, unless they were
 * already set, builds a default logout event and listen condition from its serial number.
 * getCurrentApplication(ProcessorCaller) must then succeed once: under a lock it looks the
 * application up, registers it if absent, pushes changed settings, and marks it confirmed. Until
 * then the no-argument getter returns null.
 */
package com.aj.frame.um;

import com.aj.frame.AJFrameRuntimeException;
import com.aj.frame.api.F;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.event.beans.Event;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.util.BeanUtil;

public class UMSettings {
	/**
	 * 服务对象注销的事件类型
	 */
	public static final int LogoutEvent = 90000;
	
	/**
	 * Instance accessors read and write these static fields, so every UMSettings object shares the
	 * same values.
	 */
	private static Application currentApplication = null;
	private static boolean enableLogicalization = false;
	private static Event logoutEvent = null;
	private static Event logoutEventCondition = null;
	
	private static String rsaPrivateKey;
	
	
	public String getRsaPrivateKey() {
		return rsaPrivateKey;
	}
	public void setRsaPrivateKey(String rsaPrivateKey) {
		UMSettings.rsaPrivateKey = rsaPrivateKey;
	}
	
	/**
	 * 服务对象注销的事件
	 */
	public Event getLogoutEvent() {
		return logoutEvent==null?null:BeanUtil.clone(logoutEvent);
	}

	/**
	 * 
	 * 设置服务对象注销的事件内容
	 * @param   logoutEvent      用于指定作为服务对象注销的事件内容
	 */
	public void setLogoutEvent(Event logoutEvent) {
		// A non-null event set before setCurrentApplication stops the default from being built;
		// one set afterwards replaces the default.
		UMSettings.logoutEvent = logoutEvent;
	}

	/**
	 * 
	 * 获取服务对象注销应用的事件监听的条件
	 * @return         服务对象注销应用的事件监听的条件 
	 */
	public Event getLogoutEventCondition() {
		return logoutEventCondition==null ? null : BeanUtil.clone(logoutEventCondition);
	}

	/**
	 * 
	 * 设置服务对象注销应用的事件监听的条件
	 * @param   logoutEventCondition   用于指定服务对象注销应用的事件监听的条件
	 */
	public void setLogoutEventCondition(Event logoutEventCondition) {
		UMSettings.logoutEventCondition = logoutEventCondition;
	}

	/**
	 * 
	 * 获取是否启用逻辑化
	 * @return         当前是否启用了逻辑化功能
	 */
	public boolean isEnableLogicalization() {
		return enableLogicalization;
	}

	/**
	 * 
	 * 指定是否启用逻辑化
	 * @param   enableLogicalization     用于指定需要启用逻辑化功能
	 */
	public void setEnableLogicalization(boolean enableLogicalization) {
		UMSettings.enableLogicalization = enableLogicalization;
	}
	
	/**
	 * 
	 * 用于获取已经确认过的当前应用
	 * @return       当前应用的信息，尚未确认时返回null
	 */
	public Application getCurrentApplication() {
		// Locks the same array the confirming getter uses, so it never reads the flag mid-update.
		synchronized (applicationGeted) {
			if (applicationGeted[0])
				return currentApplication;
			else
				return null;
		}
	}
	
	/**
	 * 
	 * 用于通过配置文档设置当前应用
	 * @param application         用于设置当前应用的信息
	 */
	public void setCurrentApplication(Application application) {
		currentApplication = application;
		
		// Each default is built only when none exists; for example, appSn "X1" gives domain
		// com.aj.frame.um.usm.X1, type LogoutEvent and priority 1.
		if (application!=null && logoutEvent==null) {
			Event event = new Event();
			event.setDomainName(String.format("com.aj.frame.um.usm.%s", application.getAppSn()));
			event.setPriority(1);
			event.setType(UMSettings.LogoutEvent);
			logoutEvent = event;
		}
		
		// The listen condition sets domain and type only, with no priority.
		if (application!=null && logoutEventCondition==null) {
			Event event = new Event();
			event.setDomainName(String.format("com.aj.frame.um.usm.%s", application.getAppSn()));
			event.setType(UMSettings.LogoutEvent);
			logoutEventCondition = event;
		}
	}
	
	/**
	 * One static array serves as both the lock and the confirmed flag, so confirmation is shared
	 * by all instances.
	 */
	private static final boolean[] applicationGeted = new boolean [1];
	
	public Application getCurrentApplication(ProcessorCaller processorCaller) {
		synchronized (applicationGeted) {
			// Fails with a configuration error if no application was ever set.
			if (currentApplication == null)
				throw new AJFrameRuntimeException(Ids.Ajf.SysErrors.系统配置错误);
			
			if (applicationGeted[0]) {
				return currentApplication;
			}
			
			// A null result means no stored application has this serial number.
			Application application = processorCaller.callForGetData(
					new AJInData(Ids.Um.DefaultProcessorIds.ASM_查询应用信息.name(), 
							new Application(currentApplication.getAppSn())), 
					Application.class);
			if (application==null) {
				// A failed registration is logged and thrown before the flag is set, so a later
				// call tries again.
				AJOutData outdata = 
					processorCaller.callWait(new AJInData(
							Ids.Um.DefaultProcessorIds.ASM_应用注册.name(), 
							currentApplication));
				
				if (outdata.getCode() != Ids.Ajf.Errors.成功.getId()) {
					F.log().d(String.format("注册当前应用('%s')失败 - %s(%d)", 
							currentApplication.getAppSn(), outdata.getMessage(), outdata.getCode()));
					throw new AJFrameRuntimeException(outdata.getIdString());
				}
				
				application = outdata.getData(Application.class);
			}
			
			// Only name, server URL and union registration are copied from configuration before
			// the update.
			if (!currentApplication.equals(application)) {
				application.setName(currentApplication.getName());
				application.setServerUrl(currentApplication.getServerUrl());
				application.setUnionRegist(currentApplication.getUnionRegist());

				AJOutData outdata = 
					processorCaller.callWait(new AJInData(
							Ids.Um.DefaultProcessorIds.ASM_修改应用信息.name(), 
							application));
				if (outdata.getCode() != Ids.Ajf.Errors.成功.getId()) {
					F.log().d(String.format("更新当前应用的信息('%s')失败 - %s(%d)", 
							currentApplication.getAppSn(), outdata.getMessage(), outdata.getCode()));
					throw new AJFrameRuntimeException(outdata.getIdString());
				}
			}
			// The flag is set only after the lookup, registration and update all succeed; from
			// then on the server's copy replaces the configured one.
			currentApplication = application;
			applicationGeted[0] = true;
			
			return currentApplication;
		}
	}
	
	public String getCurrentApplicationSn() {
		// Needs no confirmation, but throws NullPointerException when no application has been set.
		return currentApplication.getAppSn();
	}
	
	
	private static UMSettings instance;
	/**
	 * All state is static, so even separate instances would share the same settings.
	 */
	public static UMSettings getInstance() {
		if (instance == null)
			instance = new UMSettings();
		
		return instance;
	}
}
