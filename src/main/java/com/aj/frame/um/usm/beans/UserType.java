/*
 * Bean for a user type record. It holds objId, state, three timestamps, appSn, name, typeSn, and
 * the maxSessions, maxIdelTime, exclusiveness and newUserState settings. The one-argument
 * constructors each fill a single field, while the long constructor fills every field except
 * objId. importantFieldValues overrides the UsmBeanAbstract hook with typeSn, objId, name and
 * appSn.
 */
package com.aj.frame.um.usm.beans;

import com.aj.frame.um.UsmBeanAbstract;

import java.util.Date;

/**
 * 用户类型
 * 
 *
 */
public class UserType extends UsmBeanAbstract{
	
	private static final long serialVersionUID = -6407410339110996679L;

	public UserType(){
		
	}
	
	/**
	 * The Byte, Long and String one-argument constructors overload each other, so new
	 * UserType(null) will not compile as ambiguous; the caller must cast the null.
	 */
	public UserType(Byte state){
		this.state = state;
	}
	
	public UserType(Long objId){
		this.objId = objId;
	}
	
	/**
	 * objId is not a parameter and stays null, so importantFieldValues reports it as the text
	 * "null" until setObjId is called.
	 */
	public UserType(Byte state, Date createTime, Date updateTime,
			Date deleteTime, String appSn, String name, String typeSn,
			Short maxSessions, Integer maxIdelTime, Byte exclusiveness,
			Byte newUserState) {
		super();
		this.state = state;
		this.createTime = createTime;
		this.updateTime = updateTime;
		this.deleteTime = deleteTime;
		this.appSn = appSn;
		this.name = name;
		this.typeSn = typeSn;
		this.maxSessions = maxSessions;
		this.maxIdelTime = maxIdelTime;
		this.exclusiveness = exclusiveness;
		this.newUserState = newUserState;
	}
	
	public UserType(String typeSn){
		this.typeSn = typeSn;
	}

	/**
	 * The constructors assign these fields directly rather than through the setters.
	 */
	private java.lang.Long objId;

	private java.lang.Byte state;

	private java.util.Date createTime;

	private java.util.Date updateTime;

	private java.util.Date deleteTime;

	private java.lang.String appSn;

	private java.lang.String name;

	private java.lang.String typeSn;

	private java.lang.Short maxSessions;

	private java.lang.Integer maxIdelTime;

	private java.lang.Byte exclusiveness;

	private java.lang.Byte newUserState;

	public java.lang.Long getObjId() {
		return objId;
	}

	public void setObjId(java.lang.Long objId) {
		this.objId = objId;
	}

	public java.lang.Byte getState() {
		return this.state;
	}

	public void setState(java.lang.Byte state) {
		this.state = state;
	}

	public java.util.Date getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(java.util.Date createTime) {
		this.createTime = createTime;
	}

	public java.util.Date getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(java.util.Date updateTime) {
		this.updateTime = updateTime;
	}

	public java.util.Date getDeleteTime() {
		return this.deleteTime;
	}

	public void setDeleteTime(java.util.Date deleteTime) {
		this.deleteTime = deleteTime;
	}

	public java.lang.String getAppSn() {
		return this.appSn;
	}

	public void setAppSn(java.lang.String appSn) {
		this.appSn = appSn;
	}

	public java.lang.String getName() {
		return this.name;
	}

	public void setName(java.lang.String name) {
		this.name = name;
	}

	public java.lang.String getTypeSn() {
		return this.typeSn;
	}

	public void setTypeSn(java.lang.String typeSn) {
		this.typeSn = typeSn;
	}

	public java.lang.Short getMaxSessions() {
		return this.maxSessions;
	}

	public void setMaxSessions(java.lang.Short maxSessions) {
		this.maxSessions = maxSessions;
	}

	public java.lang.Integer getMaxIdelTime() {
		return this.maxIdelTime;
	}

	public void setMaxIdelTime(java.lang.Integer maxIdelTime) {
		this.maxIdelTime = maxIdelTime;
	}

	public java.lang.Byte getExclusiveness() {
		return this.exclusiveness;
	}

	public void setExclusiveness(java.lang.Byte exclusiveness) {
		this.exclusiveness = exclusiveness;
	}

	public java.lang.Byte getNewUserState() {
		return this.newUserState;
	}

	public void setNewUserState(java.lang.Byte newUserState) {
		this.newUserState = newUserState;
	}

	@Override
	public String[] importantFieldValues() {

		// The order is typeSn, objId, name, appSn. Because objId is joined with "" by string
		// concatenation, a null objId becomes the text "null", while a null typeSn, name or appSn
		// stays a null array element.
		return new String[]{this.getTypeSn() , this.getObjId()+"" , this.getName(),this.getAppSn()};
	}

}
