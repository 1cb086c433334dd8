/*
 * Lets the session's current user overwrite their own User record. The incoming User first gets
 * its fixed fields copied from the stored user, then BeanUtil.differences lists the changed
 * property names. If any changed name is in privacyProperties, the request must carry a loginPwd
 * whose Md5Password equals the stored one, or a 密码错误 reply is returned. Both password fields are
 * reset to their stored values before jsql.merge, so a request can never change them. A merge
 * happens only when at least one difference remains.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;
import com.aj.frame.um.util.Md5Password;
import com.aj.frame.um.util.Password;
import com.aj.frame.util.BeanUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 修改当前用户信息.
 * 
 *         如果修改的是privacyProperties内的属性，则强制要求密码验证
 */
public class UserPropertiesOverrideProcessor extends
		UserSessionDetailsModelProcessorAbstract {
	/**
	 * Property names as BeanUtil.differences reports them; when null or empty, no change needs a
	 * password and no diff is removed.
	 */
	private List<String> privacyProperties;

	public UserPropertiesOverrideProcessor() {
		super();
	}

	public UserPropertiesOverrideProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[] { User.class.getName() };
	}

	@Override
	public String[] returnClasses() {
		return nullClesses;
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.修改当前用户信息";
	}

	/**
	 * @return the privacyProperties
	 */
	public List<String> getPrivacyProperties() {
		return privacyProperties;
	}

	/**
	 * 私密属性集.修改这些属性都必须用 loginPwd进行密码验证
	 */
	public void setPrivacyProperties(List<String> privacyProperties) {
		this.privacyProperties = privacyProperties;
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql,
			Jsql slaveJsql, ProcessorCaller caller) {
		AJOutData outdata = null;
		User user = indata.getData(User.class);
		if (user == null) {
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		} else {
			User curUser = UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
			/**
			 * 这些属性不允许修改
			 */
			user.setAccountId(curUser.getAccountId());
			user.setAppSn(curUser.getAppSn());
			user.setCreateTime(curUser.getCreateTime());
			user.setDeleteTime(curUser.getDeleteTime());
			user.setUpdateTime(curUser.getUpdateTime());
			user.setObjId(curUser.getObjId());
			user.setState(curUser.getState());
			user.setUserLevel(curUser.getUserLevel());
			// The fixed fields were just copied from curUser, so they can never show up here; a
			// password sent for verification does show up as appPwd or loginPwd.
			List<String> diffs = BeanUtil.differences(user, curUser);
			if (diffs.size() > 0) {
				if (getPrivacyProperties() != null
						&& getPrivacyProperties().size() > 0) {
					Iterator<String> it = diffs.iterator();
					// The loop ends at the first privacy property found: a matching password
					// breaks out and leaves the rest unchecked, because one verification covers
					// the whole request; a mismatch sets outdata, which also ends the loop.
					// Example: diffs [loginPwd, email] with privacyProperties [email] removes
					// loginPwd, then requires the password for email.
					while (outdata == null && it.hasNext()) {
						// 忽略密码 不允许改
						String diff = it.next();
						// Removing these entries can leave diffs empty, so a request that only
						// carries a password for checking skips the merge. This removal only
						// happens while privacy checks run.
						if (diff.equals("appPwd") || diff.equals("loginPwd")) {
							it.remove();
						} else {
							if (getPrivacyProperties().contains(diff)) {
								// 敏感属性
								if (user.getLoginPwd() != null
										&& (new Md5Password(new Password()
												.load(curUser.getLoginPwd()))
												.equals(new Md5Password()
														.load(user
																.getLoginPwd())))) {
									// 验证通过
									break;
								} else {
									// Also reached when no loginPwd was sent at all.
									outdata = indata
											.createAJOutData(com.aj.frame.um.Ids.Um.Errors.密码错误);
									break;
								}
							}
						}
					}
				}
			}
			if (outdata == null) {
				if (diffs.size() > 0) {
					/**
					 * 密码保持原值，不在此处修改
					 */
					user.setAppPwd(curUser.getAppPwd());
					user.setLoginPwd(curUser.getLoginPwd());
					// merge writes every field of user, which is why both passwords were restored
					// just above.
					jsql.merge(user);
				}
				// Success is returned even when there was nothing to merge.
				outdata = indata.createAJOutData();
			}
		}
		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}
}
