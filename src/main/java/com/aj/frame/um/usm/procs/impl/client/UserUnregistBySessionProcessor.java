/*
 * Unregisters the session's current user once the password is confirmed. The input filter requires
 * a nonempty loginPwd and compares it as Md5Password against the stored one. It then replaces all
 * request data with a single User holding only the current user's objId, which is what downstream
 * processors act on. The output filter holds back 后续数据待返回 replies per thread and attaches their
 * data to the final 成功 reply, as in registration.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelFilterProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;
import com.aj.frame.um.util.Md5Password;
import com.aj.frame.um.util.Password;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义了消息返回，保证data不为空
 * 
 *         需要密码
 *         
 */
public class UserUnregistBySessionProcessor extends
		UserSessionDetailsModelFilterProcessorAbstract {
	//每个调用线程汇聚自己的返回数据
	private ThreadLocal<List<Object>> returnDatas = new ThreadLocal<List<Object>>();

	public UserUnregistBySessionProcessor() {
		super();
	}

	public UserUnregistBySessionProcessor(boolean async) {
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
		return "用户模型.用户-会话详情模型.注销当前用户";
	}

	@Override
	protected AJOutData filter(AJOutData outdata, Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		// Marking the reply 忽略 hides it, while its data is kept for the success reply.
		if (outdata.getCode() == Ids.Ajf.Errors.后续数据待返回.getId()) {
			if (returnDatas.get() == null) {
				returnDatas.set(new ArrayList<Object>());
			}
			returnDatas.get().addAll(outdata.getDatas());
			// 屏蔽此返回信息.
			outdata.setCode(Ids.Ajf.Errors.忽略.getId());
		} else if (outdata.getCode() == Ids.Ajf.Errors.成功.getId()) {
			// 如果这时还有returnDatas，则可以返回
			if (returnDatas.get() != null && returnDatas.get().size() > 0) {
				// 放入数据
				outdata.putDatas(returnDatas.get());
			}
		}
		return outdata;
	}

	@Override
	protected AJData filter(AJInData indata, Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		// Threads are reused between calls, so the old list must go before new replies arrive.
		returnDatas.set(null);// 清除本线程上次调用汇聚的返回数据
		User user = indata.getData(User.class);
		// A missing or empty password is reported as an invalid bean rather than 密码错误.
		if (user == null
				|| user.getLoginPwd() == null
				|| user.getLoginPwd().length() < 1) {
			return indata
					.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s
							.format(""));
		} else {
			User curUser = UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
			// The stored and the submitted value are each wrapped as Md5Password and compared with
			// equals.
			if (!(new Md5Password(new Password().load(curUser.getLoginPwd()))
					.equals(new Md5Password().load(user.getLoginPwd())))) {
				return indata
						.createAJOutData(com.aj.frame.um.Ids.Um.Errors.密码错误);
			}
			// Anything else the client sent is dropped, so downstream processors only ever see the
			// objId taken from the session, never one from the request.
			indata.clearDatas();
			indata.putData(new User(curUser.getObjId()));
			//仅放入一个User.需要强制清除其余的数据
			return indata;
		}
	}

	@Override
	public boolean isTakeOverNextTransaction() {
		return false;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return false;
	}

}
