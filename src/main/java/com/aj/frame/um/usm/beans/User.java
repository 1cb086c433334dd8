package com.aj.frame.um.usm.beans;

import com.aj.frame.um.UsmBeanAbstract;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 用户表 映射对象
 */
public class User extends UsmBeanAbstract {

	private static final long serialVersionUID = -7370713001790659427L;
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
	/** 用户名 */
	private String userName;
	/** 登入密码 */
	private String loginPwd;
	/** 应用密码 */
	private String appPwd;
	/** 真实姓名 */
	private String realName;
	/** 性别 */
	private String sex;
	/** 出生日期 */
	private Date birthday;
	/** 证件号码 */
	private String cardSn;
	/** 电子邮箱 */
	private String email;
	/** 联系电话 */
	private String tel;
	/** 昵称 */
	private String nick;
	/** 帐户ID */
	private Long accountId;
	/** 用户级别（见UMUserLevels） */
	private Integer userLevel;
	/** 个性签名 */
	private String signature;
	/** 头像 */
	private String photo;
	/** 头像编号 */
	private String photoSn;
	/** 隐私设置（UserPrivacySettings的JSON文本） */
	private String privacySettings;
	/** 登入密码的修改时间 */
	private Date pwdUpdateTime;

	/** 用户所属的用户组，按用户组的分类标签（tag）分组（不持久化） */
	private Map<String, List<UserGroup>> userGroups;
	/** 用户所属的用户类型（不持久化） */
	private List<UserType> userTypes;

	// Constructors

	/** default constructor */
	public User() {
	}

	/**
	 * Only the id is set. All other fields, including userGroups and userTypes, stay null.
	 */
	public User(Long objId) {
		this.objId = objId;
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

	/** 用户名 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * 用户名
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** 登入密码 */
	public String getLoginPwd() {
		return this.loginPwd;
	}

	/**
	 * 登入密码
	 * @param loginPwd
	 *            the loginPwd to set
	 */
	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}

	/** 应用密码 */
	public String getAppPwd() {
		return this.appPwd;
	}

	/**
	 * 应用密码
	 * @param appPwd
	 *            the appPwd to set
	 */
	public void setAppPwd(String appPwd) {
		this.appPwd = appPwd;
	}

	/** 真实姓名 */
	public String getRealName() {
		return this.realName;
	}

	/**
	 * 真实姓名
	 * @param realName
	 *            the realName to set
	 */
	public void setRealName(String realName) {
		this.realName = realName;
	}

	/** 性别 */
	public String getSex() {
		return this.sex;
	}

	/**
	 * 性别
	 * @param sex
	 *            the sex to set
	 */
	public void setSex(String sex) {
		this.sex = sex;
	}

	/** 出生日期 */
	public Date getBirthday() {
		return this.birthday;
	}

	/**
	 * 出生日期
	 * @param birthday
	 *            the birthday to set
	 */
	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	/** 证件号码 */
	public String getCardSn() {
		return this.cardSn;
	}

	/**
	 * 证件号码
	 * @param cardSn
	 *            the cardSn to set
	 */
	public void setCardSn(String cardSn) {
		this.cardSn = cardSn;
	}

	/** 电子邮箱 */
	public String getEmail() {
		return this.email;
	}

	/**
	 * 电子邮箱
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/** 联系电话 */
	public String getTel() {
		return this.tel;
	}

	/**
	 * 联系电话
	 * @param tel
	 *            the tel to set
	 */
	public void setTel(String tel) {
		this.tel = tel;
	}

	/** 昵称 */
	public String getNick() {
		return this.nick;
	}

	/**
	 * 昵称
	 * @param nick
	 *            the nick to set
	 */
	public void setNick(String nick) {
		this.nick = nick;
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

	/** 用户级别（见UMUserLevels） */
	public Integer getUserLevel() {
		return this.userLevel;
	}

	/**
	 * 用户级别（见UMUserLevels）
	 * @param userLevel
	 *            the userLevel to set
	 */
	public void setUserLevel(Integer userLevel) {
		this.userLevel = userLevel;
	}

	/** 个性签名 */
	public String getSignature() {
		return this.signature;
	}

	/**
	 * 个性签名
	 * @param signature
	 *            the signature to set
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	/** 头像 */
	public String getPhoto() {
		return this.photo;
	}

	/**
	 * 头像
	 * @param photo
	 *            the photo to set
	 */
	public void setPhoto(String photo) {
		this.photo = photo;
	}

	/** 头像编号 */
	public String getPhotoSn() {
		return this.photoSn;
	}

	/**
	 * 头像编号
	 * @param photoSn
	 *            the photoSn to set
	 */
	public void setPhotoSn(String photoSn) {
		this.photoSn = photoSn;
	}

	/** 隐私设置（UserPrivacySettings的JSON文本） */
	public String getPrivacySettings() {
		return this.privacySettings;
	}

	/**
	 * 隐私设置（UserPrivacySettings的JSON文本）
	 * @param privacySettings
	 *            the privacySettings to set
	 */
	public void setPrivacySettings(String privacySettings) {
		// Kept as raw text. This bean neither parses nor checks the JSON.
		this.privacySettings = privacySettings;
	}

	/** 登入密码的修改时间 */
	public Date getPwdUpdateTime() {
		return this.pwdUpdateTime;
	}

	/**
	 * 登入密码的修改时间
	 * @param pwdUpdateTime
	 *            the pwdUpdateTime to set
	 */
	public void setPwdUpdateTime(Date pwdUpdateTime) {
		this.pwdUpdateTime = pwdUpdateTime;
	}

	/** 用户所属的用户组，按用户组的分类标签（tag）分组（不持久化） */
	public Map<String, List<UserGroup>> getUserGroups() {
		// Returns the field itself, not a copy, so changes made by the caller show up in this
		// user. It may be null.
		return this.userGroups;
	}

	/**
	 * 用户所属的用户组，按用户组的分类标签（tag）分组（不持久化）
	 * @param userGroups
	 *            the userGroups to set
	 */
	public void setUserGroups(Map<String, List<UserGroup>> userGroups) {
		// Keys are group tags, so groups without a tag have no key of their own here.
		this.userGroups = userGroups;
	}

	/** 用户所属的用户类型（不持久化） */
	public List<UserType> getUserTypes() {
		// Returns the field itself, not a copy. It may be null.
		return this.userTypes;
	}

	/**
	 * 用户所属的用户类型（不持久化）
	 * @param userTypes
	 *            the userTypes to set
	 */
	public void setUserTypes(List<UserType> userTypes) {
		this.userTypes = userTypes;
	}

	@Override
	public String[] importantFieldValues() {
		// loginPwd and appPwd are left out. userName and appSn are passed as they are, so they can
		// be null elements, while a null objId becomes "null".
		return new String[] { getObjId() + "", getUserName(), getAppSn() };
	}

}
