package com.aj.frame.um.asm.beans;

import com.aj.frame.um.UsmBeanAbstract;

import java.util.Date;

/**
 * 用户账号引用关系表 映射对象
 */
public class AccountReference extends UsmBeanAbstract {

	private static final long serialVersionUID = 1252775364324402620L;
	// Fields

	/** 唯一标识 */
	private Long objId;
	/** 应用ID */
	private Long appId;
	/** 用户Id */
	private Long accId;
	/** 状态 */
	private Byte state;
	/** 创建时间 */
	private Date createTime;
	/** 删除时间 */
	private Date deleteTime;

	// Constructors

	/** default constructor */
	public AccountReference() {
	}

	/**
	 * Only the account id is copied; appId stays null.
	 */
	public AccountReference(Account acc) {
		this.accId = acc.getObjId();
	}

	public AccountReference(Application app, Account acc) {
		this.appId = app.getObjId();
		this.accId = acc.getObjId();
	}

	public AccountReference(Application app) {
		this.appId = app.getObjId();
	}

	/**
	 * A bare int literal matches neither this nor the Byte overload; pass a long or a cast byte.
	 */
	public AccountReference(Long appId) {
		this.appId = appId;
	}

	public AccountReference(Long appId, Long accId) {
		this.appId = appId;
		this.accId = accId;
	}

	/** minimal constructor */
	public AccountReference(Byte state) {
		this.state = state;
	}

	/** full constructor */
	public AccountReference(Long appId, Long accId, Byte state) {
		this.appId = appId;
		this.accId = accId;
		this.state = state;
	}

	// Property accessors

	/** 唯一标识 */
	public Long getObjId() {
		return this.objId;
	}

	/**
	 * 唯一标识
	 * @param objId
	 *            the objId to set
	 */
	public void setObjId(Long objId) {
		this.objId = objId;
	}

	/** 应用ID */
	public Long getAppId() {
		return this.appId;
	}

	/**
	 * 应用ID
	 * @param appId
	 *            the appId to set
	 */
	public void setAppId(Long appId) {
		this.appId = appId;
	}

	/** 用户Id */
	public Long getAccId() {
		return this.accId;
	}

	/**
	 * 用户Id
	 * @param accId
	 *            the accId to set
	 */
	public void setAccId(Long accId) {
		this.accId = accId;
	}

	/** 状态 */
	public Byte getState() {
		return this.state;
	}

	/**
	 * 状态
	 * @param state
	 *            the state to set
	 */
	public void setState(Byte state) {
		this.state = state;
	}

	/** 创建时间 */
	public Date getCreateTime() {
		return this.createTime;
	}

	/**
	 * 创建时间
	 * @param createTime
	 *            the createTime to set
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/** 删除时间 */
	public Date getDeleteTime() {
		return this.deleteTime;
	}

	/**
	 * 删除时间
	 * @param deleteTime
	 *            the deleteTime to set
	 */
	public void setDeleteTime(Date deleteTime) {
		this.deleteTime = deleteTime;
	}

	@Override
	public String[] importantFieldValues() {
		// The order is objId, accId, then appId. Account puts appId second.
		return new String[] { getObjId() + "", getAccId() + "", getAppId() + "" };
	}

}
