package com.aj.frame.um.usm.beans;

import com.aj.frame.um.UsmBeanAbstract;

import java.util.Date;

/**
 * 用户与用户类型的关系表 映射对象
 */
public class UserTypeOfUser extends UsmBeanAbstract {

	/**
	 * Rows link one user to one user type; only the two IDs and objId appear in
	 * importantFieldValues.
	 */
	private static final long serialVersionUID = 7304510265755916183L;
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
	/** 用户类型ID */
	private Long userTypeId;
	/** 用户ID */
	private Long userId;

	// Constructors

	/** default constructor */
	public UserTypeOfUser() {
	}

	/**
	 * Only userId is set, from the user's objId. A null user throws NullPointerException.
	 */
	public UserTypeOfUser(User user) {
		this.userId = user.getObjId();
	}

	/**
	 * Both IDs come from objId, so both beans must already be saved, as sessionInB does before
	 * building the link.
	 */
	public UserTypeOfUser(User user, UserType userType) {
		this.userId = user.getObjId();
		this.userTypeId = userType.getObjId();
	}

	/** full constructor */
	public UserTypeOfUser(Long userTypeId, Long userId, String appSn, Byte state) {
		// objId and the three times stay null here.
		this.userTypeId = userTypeId;
		this.userId = userId;
		this.appSn = appSn;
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

	/** 用户类型ID */
	public Long getUserTypeId() {
		return this.userTypeId;
	}

	/**
	 * 用户类型ID
	 * @param userTypeId
	 *            the userTypeId to set
	 */
	public void setUserTypeId(Long userTypeId) {
		this.userTypeId = userTypeId;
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

	@Override
	public String[] importantFieldValues() {
		// Order is objId, type ID, user ID. Nulls print as "null", so an unsaved link of type 3 to
		// user 9 gives {"null", "3", "9"}.
		return new String[] { getObjId() + "", getUserTypeId() + "", getUserId() + "" };
	}

}
