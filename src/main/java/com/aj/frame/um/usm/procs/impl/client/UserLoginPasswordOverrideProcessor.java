/*
 * Changes the current session user's login password after checking the old one, inside a managed
 * transaction. The new password arrives RSA-encrypted and is decrypted with the processor's
 * private key. The old password is compared in Md5Password form against the stored value. Missing
 * input, an undecryptable new password and a wrong old password each give their own error output,
 * and nothing is written in those cases.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.util.Date;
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
 * 修改当前用户的登录密码
 */
public class UserLoginPasswordOverrideProcessor extends UserSessionDetailsModelProcessorAbstract
{
	public UserLoginPasswordOverrideProcessor()
	{
		super();
	}

	public UserLoginPasswordOverrideProcessor(boolean async)
	{
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[] { PasswordOverrideBean.class.getName() };
	}

	@Override
	public String[] returnClasses() {
		return nullClesses;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.修改当前用户登录密码";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
		AJOutData outdata;
		//获取修改密码Bean
		PasswordOverrideBean bean=indata.getData(PasswordOverrideBean.class);
		// A missing bean gives the generic error, while a bean missing either password gives the
		// password-format error.
		if(bean==null) outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		else if(bean.getNewPassword()==null||bean.getOldPassword()==null)outdata=indata.createAJOutData(
				com.aj.frame.um.Ids.Um.Errors.密码格式不正确);
		else {
			Password newPwd=new RsaPassword().load(bean.getNewPassword()).decrypt(getPrivateKey());
			// Decryption that yields null is reported as a format error before the current user is
			// even loaded.
			if(newPwd==null) outdata=indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.密码格式不正确);
			else {
				//获取当前用户
				User curUser=UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
				//将当前登录密码与提交的原密码都转换为Md5Password后进行比较
				Md5Password curLoginPwd=new Md5Password(new Password().load(curUser.getLoginPwd()));
				Md5Password loginPwd=new Md5Password().load(bean.getOldPassword());
				if(curLoginPwd.equals(loginPwd)) {
					//进行比较，通过，则进行登录密码修改
					curUser.setLoginPwd(newPwd.toString());
					curUser.setPwdUpdateTime(new Date());//密码修改时间
					jsql.merge(curUser);
					outdata=indata.createAJOutData();
				} else outdata=indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.密码错误);//原始密码错误
			}
		}
		return outdata;
	}
}
