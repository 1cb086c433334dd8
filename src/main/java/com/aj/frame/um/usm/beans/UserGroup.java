package com.aj.frame.um.usm.beans;

import com.aj.frame.um.UsmBeanAbstract;

import java.util.Date;

/**
 * 用户组表 映射对象
 */
public class UserGroup extends UsmBeanAbstract {

	private static final long serialVersionUID = 57669662759937972L;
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
	/** 用户组的分类标签 */
	private String tag;
	/** 用户组编号 */
	private String groupSn;
	/** 用户组名称 */
	private String name;
	/** 用户组简称 */
	private String shortName;
	/** 说明信息 */
	private String explainInfo;
	/** 上级用户组ID */
	private Long parentId;
	/** 所有者用户ID */
	private Long ownerUserId;
	/** 隐私级别（见UMUserGroupPrivacyLevels） */
	private Byte privacy;
	/** 新加入用户的初始状态 */
	private Byte newUserState;

	/** 所有者用户（不持久化） */
	private User ownerUser;

	// Constructors

	/** default constructor */
	public UserGroup() {
	}

	/**
	 * Only groupSn is set, so the group is identified by number while objId stays null.
	 */
	public UserGroup(String groupSn) {
		this.groupSn = groupSn;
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

	/** 用户组的分类标签 */
	public String getTag() {
		return this.tag;
	}

	/**
	 * 用户组的分类标签
	 * @param tag
	 *            the tag to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/** 用户组编号 */
	public String getGroupSn() {
		return this.groupSn;
	}

	/**
	 * 用户组编号
	 * @param groupSn
	 *            the groupSn to set
	 */
	public void setGroupSn(String groupSn) {
		this.groupSn = groupSn;
	}

	/** 用户组名称 */
	public String getName() {
		return this.name;
	}

	/**
	 * 用户组名称
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/** 用户组简称 */
	public String getShortName() {
		return this.shortName;
	}

	/**
	 * 用户组简称
	 * @param shortName
	 *            the shortName to set
	 */
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	/** 说明信息 */
	public String getExplainInfo() {
		return this.explainInfo;
	}

	/**
	 * 说明信息
	 * @param explainInfo
	 *            the explainInfo to set
	 */
	public void setExplainInfo(String explainInfo) {
		this.explainInfo = explainInfo;
	}

	/** 上级用户组ID */
	public Long getParentId() {
		return this.parentId;
	}

	/**
	 * 上级用户组ID
	 * @param parentId
	 *            the parentId to set
	 */
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	/** 所有者用户ID */
	public Long getOwnerUserId() {
		return this.ownerUserId;
	}

	/**
	 * 所有者用户ID
	 * @param ownerUserId
	 *            the ownerUserId to set
	 */
	public void setOwnerUserId(Long ownerUserId) {
		// Setting this id does not change ownerUser.
		this.ownerUserId = ownerUserId;
	}

	/** 隐私级别（见UMUserGroupPrivacyLevels） */
	public Byte getPrivacy() {
		return this.privacy;
	}

	/**
	 * 隐私级别（见UMUserGroupPrivacyLevels）
	 * @param privacy
	 *            the privacy to set
	 */
	public void setPrivacy(Byte privacy) {
		this.privacy = privacy;
	}

	/** 新加入用户的初始状态 */
	public Byte getNewUserState() {
		return this.newUserState;
	}

	/**
	 * 新加入用户的初始状态
	 * @param newUserState
	 *            the newUserState to set
	 */
	public void setNewUserState(Byte newUserState) {
		this.newUserState = newUserState;
	}

	/** 所有者用户（不持久化） */
	public User getOwnerUser() {
		// Not tied to ownerUserId; the two can differ.
		return this.ownerUser;
	}

	/**
	 * 所有者用户（不持久化）
	 * @param ownerUser
	 *            the ownerUser to set
	 */
	public void setOwnerUser(User ownerUser) {
		this.ownerUser = ownerUser;
	}

	@Override
	public String[] importantFieldValues() {
		// Only objId is turned into text. groupSn, name, tag and appSn can be null elements.
		return new String[] { getObjId() + "", getGroupSn(), getName(), getTag(), getAppSn() };
	}

}
