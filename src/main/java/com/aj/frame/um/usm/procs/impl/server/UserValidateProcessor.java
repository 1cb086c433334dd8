/*
 * Checks a login user and returns either the matching User or an error out-data. With no User in
 * the input, the session's current user is returned if its state is at least Normal. With a User,
 * a stripped copy serves as a query-by-example, exactly one active row must match, and that row's
 * login password is compared with the supplied one through Md5Password.
 */
package com.aj.frame.um.usm.procs.impl.server;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;
import com.aj.frame.um.util.Md5Password;
import com.aj.frame.um.util.Password;
import com.aj.frame.util.BeanUtil;

import java.util.List;

/**
 * <p>标    题：验证用户</p>
 * <p>说    明：验证登录用户信息是否合法。</p>
 *	<br/>	输入bean User inbean,若inbean存在，则按其条件查询用户并验证密码
 *			，若不存在，则根据Sessiondata中的当前用户验证
 *			,查询不到有效用户则返回错误：用户不存在。
 *			若密码错误验证失败则返回错误：密码错误。
 *	<br/>	输出bean User outbean
 *	<br/>	其他
 */
public class UserValidateProcessor extends UserSessionDetailsModelProcessorAbstract{
	
	/**
	 * 构造一个用户验证过程
	 *
	 */
	public UserValidateProcessor() {
		
	}

	public UserValidateProcessor(boolean async) {
		super(async);
	}
	
	public String[] supportClasses() {
		return new String[] { User.class.getName() };
	}

	public String[] returnClasses() {
		return new String[]{User.class.getName()};
	}

	public String explain() {
		return "用户模型.用户-会话详情模型.用户验证";
	}

	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		
		User user = indata.getData(User.class);
		AJOutData outdata=null;
		if(user==null){
			user = UsmUtil.getCurrentUser(indata.getSessionData(),jsql);
			if(user==null){
				// No input bean and no current session user give the generic no-valid-bean error,
				// not 用户不存在.
				outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
			}else{
				if(user.getState()>=UMObjectStates.Normal){
					outdata = indata.createAJOutData(user);
				}else{
					outdata = indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.用户不存在);
				}
			}
		}else{
			// 数据表中的密码是某种加密方式的，而传入过来的密码是MD5加密的，因此不能直接用条件来查询密码。
			User userExample=BeanUtil.clone(user);			
			// The copy keeps only identifying fields, so passwords, photo, state and timestamps
			// cannot narrow the query. Working on a clone leaves the caller's user unchanged, so
			// its loginPwd is still there for the comparison below.
			userExample.setAppPwd(null);
			userExample.setLoginPwd(null);
			userExample.setPhoto(null);
			userExample.setPhotoSn(null);
			userExample.setState(null);
			userExample.setCreateTime(null);
			userExample.setUpdateTime(null);
			userExample.setDeleteTime(null);
			

			List<User> users = jsql.select().from(User.class).where(userExample).list();
			// Zero matches, several matches (for example two rows sharing a name when only the
			// name was given) and a state below Normal all end as 用户不存在.
			if(users.size()==1&&users.get(0).getState()>=UMObjectStates.Normal){
				// The returned user is a clone, so the caller never holds the list element itself.
				User userInDb = BeanUtil.clone(users.get(0));
				Md5Password  md5 = new Md5Password(new Password().load(userInDb.getLoginPwd()));
				if(md5.equals(new Md5Password().load(user.getLoginPwd()))){
					outdata = indata.createAJOutData(userInDb);
				}else{
					outdata = indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.密码错误);
				}
			}else{
				outdata = indata.createAJOutData(com.aj.frame.um.Ids.Um.Errors.用户不存在);
			}
		}
		return outdata;
	}

	public boolean isTransactionTrusteeship() {
		return false;
	}
}
