/*
 * Holds one privacy level for each User property and uses these levels to blank out fields of a
 * User. filteUserPrivacy compares each stored level with a threshold level by their int values.
 * When the stored level is at or above the threshold, it sets the matching User property to null.
 * A level left null counts as 公开, while the login and app passwords always report 禁止读取. Several
 * fields start with non-null defaults, so a fresh instance already hides account, birthday, card,
 * update-time and delete-time fields under the 私有 threshold.
 */
package com.aj.frame.um.usm.beans;

import java.io.Serializable;

/**
 * 用户隐私设置
 *
 */
public class UserPrivacySettings implements Serializable{

	private static final long serialVersionUID = -6729527973832536045L;
	
	/**
	 * 隐私级别
	 */
	public enum PrivacyLevel{
		/**
		 * 公开
		 */
		公开(0),
		/**
		 * 同组可见
		 */
		同组可见(1),
		/**
		 * 私有
		 */
		私有(2),
		/**
		 * 禁止读取
		 */
		禁止读取(3);
		
		private int value ;
		
		PrivacyLevel(int value){
			this.value = value;
		}
		
		public int getValue(){
			return this.value;
		}
	}
	
	/**
	 * A field left null here is treated as 公开 (0) by filteUserPrivacy, so it is cleared only when
	 * the threshold is 公开 itself.
	 */
	private PrivacyLevel objId ;
	
	private PrivacyLevel state ;
	
	private PrivacyLevel createTime ;
	
	/**
	 * The defaults are 私有 (2) for updateTime, deleteTime, birthday, cardSn and accountId, and 同组可见
	 * (1) for realName, email and tel.
	 */
	private PrivacyLevel updateTime = PrivacyLevel.私有;
	
	private PrivacyLevel deleteTime = PrivacyLevel.私有;
	
	private PrivacyLevel appSn ;
	
	private PrivacyLevel userName ;
	
	private PrivacyLevel realName = PrivacyLevel.同组可见;
	
	private PrivacyLevel sex ;
	
	private PrivacyLevel birthday = PrivacyLevel.私有;
	
	private PrivacyLevel cardSn = PrivacyLevel.私有;
	
	private PrivacyLevel email = PrivacyLevel.同组可见;
	
	private PrivacyLevel tel = PrivacyLevel.同组可见;
	
	private PrivacyLevel nick ;
	
	private PrivacyLevel accountId = PrivacyLevel.私有;
	
	private PrivacyLevel userLevel ;
	
	private PrivacyLevel signature;
	
	private PrivacyLevel photo;
	
	private PrivacyLevel photoSn;
	
	private PrivacyLevel privacySettings;

	public PrivacyLevel getObjId() {
		return objId;
	}

	public void setObjId(PrivacyLevel objId) {
		this.objId = objId;
	}

	public PrivacyLevel getState() {
		return state;
	}

	public void setState(PrivacyLevel state) {
		this.state = state;
	}

	public PrivacyLevel getCreateTime() {
		return createTime;
	}

	public void setCreateTime(PrivacyLevel createTime) {
		this.createTime = createTime;
	}

	public PrivacyLevel getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(PrivacyLevel updateTime) {
		this.updateTime = updateTime;
	}

	public PrivacyLevel getDeleteTime() {
		return deleteTime;
	}

	public void setDeleteTime(PrivacyLevel deleteTime) {
		this.deleteTime = deleteTime;
	}

	public PrivacyLevel getAppSn() {
		return appSn;
	}

	public void setAppSn(PrivacyLevel appSn) {
		this.appSn = appSn;
	}

	public PrivacyLevel getUserName() {
		return userName;
	}

	public void setUserName(PrivacyLevel userName) {
		this.userName = userName;
	}

	public PrivacyLevel getRealName() {
		return realName;
	}

	public void setRealName(PrivacyLevel realName) {
		this.realName = realName;
	}

	public PrivacyLevel getSex() {
		return sex;
	}

	public void setSex(PrivacyLevel sex) {
		this.sex = sex;
	}

	public PrivacyLevel getBirthday() {
		return birthday;
	}

	public void setBirthday(PrivacyLevel birthday) {
		this.birthday = birthday;
	}

	public PrivacyLevel getCardSn() {
		return cardSn;
	}

	public void setCardSn(PrivacyLevel cardSn) {
		this.cardSn = cardSn;
	}

	public PrivacyLevel getEmail() {
		return email;
	}

	public void setEmail(PrivacyLevel email) {
		this.email = email;
	}

	public PrivacyLevel getTel() {
		return tel;
	}

	public void setTel(PrivacyLevel tel) {
		this.tel = tel;
	}

	public PrivacyLevel getNick() {
		return nick;
	}

	public void setNick(PrivacyLevel nick) {
		this.nick = nick;
	}

	public PrivacyLevel getAccountId() {
		return accountId;
	}

	public void setAccountId(PrivacyLevel accountId) {
		this.accountId = accountId;
	}

	public PrivacyLevel getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(PrivacyLevel userLevel) {
		this.userLevel = userLevel;
	}

	/**
	 * This level is not backed by a field and has no setter. Value 3 is the highest, so every
	 * possible threshold clears the login password.
	 */
	public PrivacyLevel getLoginPwd() {
		return PrivacyLevel.禁止读取;
	}

	/**
	 * This level is fixed at 禁止读取 (3) in the same way, so the app password is cleared under every
	 * threshold.
	 */
	public PrivacyLevel getAppPwd() {
		return PrivacyLevel.禁止读取;
	}

	public PrivacyLevel getSignature() {
		return signature;
	}

	public void setSignature(PrivacyLevel signature) {
		this.signature = signature;
	}

	public PrivacyLevel getPhoto() {
		return photo;
	}

	public void setPhoto(PrivacyLevel photo) {
		this.photo = photo;
	}

	public PrivacyLevel getPhotoSn() {
		return photoSn;
	}

	public void setPhotoSn(PrivacyLevel photoSn) {
		this.photoSn = photoSn;
	}
	
	public PrivacyLevel getPrivacySettings() {
		return privacySettings;
	}

	public void setPrivacySettings(PrivacyLevel privacySettings) {
		this.privacySettings = privacySettings;
	}

	/**
	 * 过滤掉用户隐私字段
	 * @param user
	 * @param comparePl
	 * @return
	 */
	public User filteUserPrivacy(User user , PrivacyLevel comparePl){
		
		// A null threshold falls back to 私有 (2).
		if(null == comparePl){
			comparePl = PrivacyLevel.私有;
		}
		
		if(null != user){
			
			// Each block below repeats one pattern: read the level, map null to 公开, then null the
			// User property if level >= threshold. For example, with the defaults and threshold 私有
			// (2), accountId, birthday, cardSn, updateTime, deleteTime and both passwords are
			// cleared, while realName, email, tel and all null-level fields are kept. With
			// threshold 同组可见 (1), realName, email and tel are cleared as well. With 公开 (0), every
			// property handled here is cleared, because 0 >= 0.
			PrivacyLevel pl = null;
			
			pl = this.getAccountId();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			// The comparison is >=, so a level equal to the threshold is hidden, not shown.
			if(pl.getValue() >= comparePl.getValue()){
				user.setAccountId(null);
			}
			
			pl = this.getAppPwd();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setAppPwd(null);
			}
			
			pl = this.getAppSn();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setAppSn(null);
			}
			
			pl = this.getBirthday();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setBirthday(null);
			}
			
			pl = this.getCardSn();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setCardSn(null);
			}
			
			pl = this.getCreateTime();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setCreateTime(null);
			}
			
			pl = this.getDeleteTime();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setDeleteTime(null);
			}
			
			pl = this.getEmail();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setEmail(null);
			}
			
			pl = this.getLoginPwd();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setLoginPwd(null);
			}
			
			pl = this.getNick();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setNick(null);
			}
			
			// objId is filtered like any other property, so a threshold at or below its level
			// leaves the returned user without its id.
			pl = this.getObjId();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setObjId(null);
			}
			
			pl = this.getPhoto();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setPhoto(null);
			}
			
			pl = this.getPhotoSn();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setPhotoSn(null);
			}
			
			pl = this.getRealName();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setRealName(null);
			}
			
			pl = this.getSex();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setSex(null);
			}
			
			pl = this.getSignature();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setSignature(null);
			}
			
			pl = this.getState();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setState(null);
			}
			
			pl = this.getTel();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setTel(null);
			}
			
			pl = this.getUpdateTime();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setUpdateTime(null);
			}
			
			pl = this.getUserLevel();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setUserLevel(null);
			}
			
			pl = this.getUserName();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setUserName(null);
			}
			
			// The User's own privacySettings property is filtered with the same rule as the other
			// fields.
			pl = this.getPrivacySettings();
			if(null == pl){
				pl = PrivacyLevel.公开;
			}
			if(pl.getValue() >= comparePl.getValue()){
				user.setPrivacySettings(null);
			}
		}
		
		// Properties not checked above are left as they were on the user.
		return user;
	}
	
}
