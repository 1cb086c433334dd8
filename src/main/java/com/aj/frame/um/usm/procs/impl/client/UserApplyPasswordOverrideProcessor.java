/*
 * Changes the current user's application password. The request bean carries both the old and new
 * password. The new one arrives RSA-encrypted and is decrypted with the inherited private key. The
 * old one is compared as an MD5 form against the stored value, and only on a match is the
 * decrypted new password written back.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.usm.beans.PasswordOverrideBean;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;
import com.aj.frame.um.util.Md5Password;
import com.aj.frame.um.util.Password;
import com.aj.frame.um.util.RsaPassword;

import java.util.List;

/**
 * 修改应用密码的处理器。
 * <p>
 * <br>处理详述：
 * <blockquote><ol>
 * <li>用私钥解密新密码</li>
 * <li>校验当前用户的旧应用密码，一致时保存新密码</li>
 * </ol></blockquote>
 * 
 * @see com.aj.frame.beans.AJInData
 * @see com.aj.frame.beans.AJOutData
 * 
 * @input PasswordOverrideBean 密码变更数据模型对象
 */
public class UserApplyPasswordOverrideProcessor extends UserSessionDetailsModelProcessorAbstract{

	/**
	 * 创建修改应用密码的处理器。
	 */
	public UserApplyPasswordOverrideProcessor() {
	}
	/**
	 * 创建修改应用密码的处理器。
	 * @param async 若为 true 表示异步处理器
	 */
	public UserApplyPasswordOverrideProcessor(boolean async) {
		super(async);
	}
	/**
	 * 返回支持的数据对象类的全名称 由以下类组成：
	 * <li>com.aj.frame.um.usm.beans.PasswordOverrideBean</li>
	 */
	@Override
	public String[] supportClasses() {
		// The input must contain a PasswordOverrideBean, and no data is returned.
		return new String[]{PasswordOverrideBean.class.getName()};
	}
	/**
	 * 返回的数据对象类的全名称。
	 */
	@Override
	public String[] returnClasses() {
		return nullClesses;
	}
	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.修改当前用户应用密码";
	}
	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}
	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts
			, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql
			, ProcessorCaller caller
	) {
		AJOutData outdata = null;
		PasswordOverrideBean bean = indata.getData(PasswordOverrideBean.class);
		if(bean == null) {
			// A missing bean gives a generic invalid-bean error. A missing old or new password
			// gives the password format error.
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		} else if(bean.getNewPassword() == null || bean.getOldPassword() == null) {
			outdata = indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.密码格式不正确);
		} else {
			// Decryption with getPrivateKey, which is the configured key or the UMSettings key. A
			// null result is treated as a badly formatted password.
			Password newPwd = new RsaPassword().load(bean.getNewPassword()).decrypt(this.getPrivateKey());
			if(newPwd == null) {
				outdata = indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.密码格式不正确);
			}else {

				//检查当前用户密码
				User curUser = UsmUtil.getCurrentUser(indata.getSessionData(), jsql);

				// The stored value goes through Password before Md5Password, while the supplied
				// old password loads straight into Md5Password, so both sides are compared in MD5
				// form.
				Md5Password curAppPwd = new Md5Password(new Password().load(curUser.getAppPwd()));
				Md5Password appPwd = new Md5Password().load(bean.getOldPassword());
				if(curAppPwd.equals(appPwd)) {
					// The decrypted password's string form is stored and merged through the same
					// jsql.
					curUser.setAppPwd(newPwd.toString());
					jsql.merge(curUser);
					outdata = indata.createAJOutData();
				} else {
					// A mismatch returns the wrong-password error, and the user is not changed.
					outdata = indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.密码错误);
				}
			}
		}
		return outdata;
	}

}
