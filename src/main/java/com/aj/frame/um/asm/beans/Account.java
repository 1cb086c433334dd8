package com.aj.frame.um.asm.beans;

import com.aj.frame.um.UsmBeanAbstract;

import java.util.Date;

/**
 * 账户表 映射对象
 */
public class Account extends UsmBeanAbstract {

	private static final long serialVersionUID = 603219327331474194L;
	// Fields

	/** 状态 */
	private Byte state;
	/** 创建时间 */
	private Date createTime;
	/** 删除时间 */
	private Date deleteTime;
	/** 唯一标识 */
	private Long objId;
	/** 应用ID */
	private Long appId;

	// Constructors

	/** default constructor */
	public Account() {
	}

	/** minimal constructor */
	public Account(Byte state) {
		this.state = state;
	}

	/**
	 * With the Byte, Long and Application overloads, new Account(null) does not compile; cast the
	 * argument.
	 */
	public Account(Long objId) {
		this.objId = objId;
	}

	/**
	 * Only the application's id is copied. A null id on the application leaves appId null.
	 */
	public Account(Application app) {
		this.appId = app.getObjId();
	}

	public Account(Long appId, Byte state, Date createTime) {
		this.appId = appId;
		this.state = state;
		this.createTime = createTime;
	}

	/** full constructor */
	public Account(Long appId, Byte state, Date createTime, Date deleteTime) {
		this.appId = appId;
		this.state = state;
		this.createTime = createTime;
		this.deleteTime = deleteTime;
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
		// String concatenation turns null ids into the text "null".
		return new String[] { getObjId() + "", getAppId() + "" };
	}

}
