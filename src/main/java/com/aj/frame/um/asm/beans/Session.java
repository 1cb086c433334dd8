package com.aj.frame.um.asm.beans;

import com.aj.frame.um.UsmBeanAbstract;

import java.util.Date;

/**
 * 会话表 映射对象
 */
public class Session extends UsmBeanAbstract {

	private static final long serialVersionUID = -4573140310710988418L;
	// Fields

	/** 唯一标识 */
	private Long objId;
	/** 状态 */
	private Byte state;
	/** 创建时间 */
	private Date createTime;
	/** 删除时间 */
	private Date deleteTime;
	/** 应用ID */
	private Long appId;
	/** 帐户ID */
	private Long accountId;
	/** 创建者会话ID（由该会话登入而创建时） */
	private Long creatorId;

	// Constructors

	/** default constructor */
	public Session() {
	}

	/**
	 * Only the id is set, for lookups and references by primary key.
	 */
	public Session(Long objId) {
		this.objId = objId;
	}

	/**
	 * app must not be null. Only its objId is copied, so a later change to app's id is not seen
	 * here.
	 */
	public Session(Application app) {
		this.appId = app.getObjId();
	}

	/**
	 * Both arguments must be non-null. Only their ids are copied.
	 */
	public Session(Application app, Account acc) {
		this.appId = app.getObjId();
		this.accountId = acc.getObjId();
	}

	/** full constructor */
	public Session(Long appId, Long accountId, Byte state) {
		this.appId = appId;
		this.accountId = accountId;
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

	/** 帐户ID */
	public Long getAccountId() {
		return this.accountId;
	}

	/**
	 * 帐户ID
	 * @param accountId
	 *            the accountId to set
	 */
	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	/** 创建者会话ID（由该会话登入而创建时） */
	public Long getCreatorId() {
		return this.creatorId;
	}

	/**
	 * 创建者会话ID（由该会话登入而创建时）
	 * @param creatorId
	 *            the creatorId to set
	 */
	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	@Override
	public String[] importantFieldValues() {
		// Concatenation with "" turns null ids into the text "null". For objId null, appId 3 and
		// accountId 7 this gives {"null", "3", "7"}.
		return new String[] { getObjId() + "", getAppId() + "", getAccountId() + "" };
	}

}
