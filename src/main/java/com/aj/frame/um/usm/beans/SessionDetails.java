package com.aj.frame.um.usm.beans;

import com.aj.frame.um.UsmBeanAbstract;

import java.util.Date;

/**
 * 会话详情表 映射对象
 */
public class SessionDetails extends UsmBeanAbstract {

	private static final long serialVersionUID = 9095687434966632169L;
	// Fields

	/** 唯一标识 */
	private Long objId;
	/** 状态 */
	private Byte state;
	/** 创建时间 */
	private Date createTime;
	/** 更新时间 */
	private Date updateTime;
	/** 删除时间 */
	private Date deleteTime;
	/** 应用编码 */
	private String appSn;
	/** 会话ID（帐户-会话模型中的会话标识） */
	private Long sessionId;
	/** 用户ID */
	private Long userId;
	/** 登入时的用户类型ID */
	private Long userTypeId;
	/** 登入时的客户端IP */
	private String ip;
	/** 会话最近一次访问的客户端IP */
	private String sessionIp;
	/** 会话失效（删除）的原因 */
	private String deleteCausation;

	/** 会话的用户（不持久化） */
	private User user;
	/** 会话的登入用户类型（不持久化） */
	private UserType userType;

	// Constructors

	/** default constructor */
	public SessionDetails() {
	}

	/**
	 * Only the session id is set, for lookups by session.
	 */
	public SessionDetails(Long sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * user must not be null. Only its objId is copied; the user field itself stays null.
	 */
	public SessionDetails(User user) {
		this.userId = user.getObjId();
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

	/** 更新时间 */
	public Date getUpdateTime() {
		return this.updateTime;
	}

	/**
	 * 更新时间
	 * @param updateTime
	 *            the updateTime to set
	 */
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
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

	/** 应用编码 */
	public String getAppSn() {
		return this.appSn;
	}

	/**
	 * 应用编码
	 * @param appSn
	 *            the appSn to set
	 */
	public void setAppSn(String appSn) {
		this.appSn = appSn;
	}

	/** 会话ID（帐户-会话模型中的会话标识） */
	public Long getSessionId() {
		return this.sessionId;
	}

	/**
	 * 会话ID（帐户-会话模型中的会话标识）
	 * @param sessionId
	 *            the sessionId to set
	 */
	public void setSessionId(Long sessionId) {
		this.sessionId = sessionId;
	}

	/** 用户ID */
	public Long getUserId() {
		return this.userId;
	}

	/**
	 * 用户ID
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/** 登入时的用户类型ID */
	public Long getUserTypeId() {
		return this.userTypeId;
	}

	/**
	 * 登入时的用户类型ID
	 * @param userTypeId
	 *            the userTypeId to set
	 */
	public void setUserTypeId(Long userTypeId) {
		this.userTypeId = userTypeId;
	}

	/** 登入时的客户端IP */
	public String getIp() {
		return this.ip;
	}

	/**
	 * 登入时的客户端IP
	 * @param ip
	 *            the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/** 会话最近一次访问的客户端IP */
	public String getSessionIp() {
		return this.sessionIp;
	}

	/**
	 * 会话最近一次访问的客户端IP
	 * @param sessionIp
	 *            the sessionIp to set
	 */
	public void setSessionIp(String sessionIp) {
		this.sessionIp = sessionIp;
	}

	/** 会话失效（删除）的原因 */
	public String getDeleteCausation() {
		return this.deleteCausation;
	}

	/**
	 * 会话失效（删除）的原因
	 * @param deleteCausation
	 *            the deleteCausation to set
	 */
	public void setDeleteCausation(String deleteCausation) {
		this.deleteCausation = deleteCausation;
	}

	/** 会话的用户（不持久化） */
	public User getUser() {
		// Whatever sets this is not tied to userId; the two can differ.
		return this.user;
	}

	/**
	 * 会话的用户（不持久化）
	 * @param user
	 *            the user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/** 会话的登入用户类型（不持久化） */
	public UserType getUserType() {
		return this.userType;
	}

	/**
	 * 会话的登入用户类型（不持久化）
	 * @param userType
	 *            the userType to set
	 */
	public void setUserType(UserType userType) {
		// Setting userType does not change userTypeId.
		this.userType = userType;
	}

	@Override
	public String[] importantFieldValues() {
		// Null ids become the text "null". The two IP fields and the user objects are not
		// included.
		return new String[] { getObjId() + "", getSessionId() + "", getUserId() + "", getUserTypeId() + "" };
	}

}
