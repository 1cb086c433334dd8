package com.aj.frame.um.asm.beans;

import com.aj.frame.um.UsmBeanAbstract;

import java.util.Date;
import java.util.Objects;

/** 应用表 映射对象
 */
public class Application extends UsmBeanAbstract {

	private static final long serialVersionUID = -5187837487446202716L;
	// Fields

	/** 应用ID */
	private Long objId;
	/** 状态 */
	private Byte state;
	/** 创建时间 */
	private Date createTime;
	/** 删除时间 */
	private Date deleteTime;
	/** 应用编码 */
	private String appSn;
	/** 应用名称 */
	private String name;
	/** 服务器地址 */
	private String serverUrl;
	/** 是否允许联合登陆 */
	private Byte unionRegist;

	// Constructors

	/** default constructor */
	public Application() {

	}

	/**
	 * With the String, Long and Byte overloads, new Application(null) does not compile; cast the
	 * argument.
	 */
	public Application(String appSn) {
		super();
		this.appSn = appSn;
	}

	public Application(Long objId) {

		this.objId = objId;
	}

	public Application(Byte state) {

		this.state = state;
	}

	public Application(Long objId, Byte state) {

		this.objId = objId;
		this.state = state;
	}

	/**
	 * 唯一性参数：编号 名称 服务器地址
	 */
	public Application(String appSn, String name, String serverUrl) {
		super();
		this.appSn = appSn;
		this.name = name;
		this.serverUrl = serverUrl;
	}

	/**
	 * 唯一性参数：名称 服务器地址
	 */
	public Application(String name, String serverUrl) {
		super();
		this.name = name;
		this.serverUrl = serverUrl;
	}

	// Property accessors

	/** 应用ID */
	public Long getObjId() {
		return this.objId;
	}

	/**
	 * 应用ID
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
	 * 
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

	/** 应用名称 */
	public String getName() {
		return this.name;
	}

	/**
	 * 应用名称
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/** 服务器地址 */
	public String getServerUrl() {
		return this.serverUrl;
	}

	/**
	 * 服务器地址
	 * @param serverUrl
	 *            the serverUrl to set
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/** 是否允许联合登陆 */
	public Byte getUnionRegist() {
		return this.unionRegist;
	}

	/**
	 * 是否允许联合登陆
	 * @param unionRegist
	 *            the unionRegist to set
	 */
	public void setUnionRegist(Byte unionRegist) {
		this.unionRegist = unionRegist;
	}

	@Override
	public boolean equals(Object obj) {
		// objId, state and the two times are ignored, so rows with different ids can be equal.
		// Each string pair is equal only when both are null or both match.
		if (obj != null && obj instanceof Application) {
			Application app = (Application) obj;
			if ((app.getName() != null && !app.getName().equals(getName())) || (getName() != null && !getName().equals(app.getName()))) {
				return false;
			}
			if ((app.getAppSn() != null && !app.getAppSn().equals(getAppSn())) || (getAppSn() != null && !getAppSn().equals(app.getAppSn()))) {
				return false;
			}
			if ((app.getServerUrl() != null && !app.getServerUrl().equals(getServerUrl())) || (getServerUrl() != null && !getServerUrl().equals(app.getServerUrl()))) {
				return false;
			}
			// Mismatched nulls are rejected here, so the byte comparison below never unboxes a
			// null.
			if((app.getUnionRegist() != null && getUnionRegist() == null) || (app.getUnionRegist() == null && getUnionRegist() != null)){
				return false;
			}
			if(app.getUnionRegist() != null && app.getUnionRegist().byteValue() != getUnionRegist().byteValue()){
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// 与equals比较的字段一致
		return Objects.hash(getName(), getAppSn(), getServerUrl(), getUnionRegist());
	}

	@Override
	public String[] importantFieldValues() {
		// appSn and name are passed as they are and may be null, while a null objId becomes
		// "null".
		return new String[] { getObjId() + "", getAppSn(), getName() };
	}

}
