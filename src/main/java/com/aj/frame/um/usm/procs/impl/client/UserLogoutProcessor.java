/*
 * Logs out the session named by the caller's global id. A gid of the configured length that the
 * global-id builder's check returns 0 for is parsed as a session id. The current application's
 * session-details rows for it are then logged out and passed to the first next processor, if any.
 * Every path, including an invalid gid or no matching rows, returns an empty output.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.F;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.security.impl.Server2ServerGlobalIdBuilder;
import com.aj.frame.um.UMDefaults;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;

import java.util.List;

public class UserLogoutProcessor extends UserSessionDetailsModelProcessorAbstract {

	public UserLogoutProcessor() {
		super();
	}

	public UserLogoutProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return nullClesses;
	}

	@Override
	public String[] returnClasses() {
		return nullClesses;
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.用户登入";
	}
	
	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql jsqlSlave, ProcessorCaller caller) {

		String gid = indata.getSessionData().getGid();
		if(gid != null && gid.length() == UMDefaults.ObjectIdLenght) {
			if(Server2ServerGlobalIdBuilder.getInstance().check(gid) == 0) {
				try {
					// A gid that passes the check but is not a number is only logged at debug
					// level.
					Long sessId = Long.parseLong(gid);
					SessionDetails sdExample = new SessionDetails();
					sdExample.setSessionId(sessId);
					sdExample.setAppSn(UMSettings.getInstance().getCurrentApplicationSn());
					List<SessionDetails> sds = jsql.select().from(SessionDetails.class).where(sdExample).list();
					if(sds != null && sds.size() > 0) {
						// Rows are logged out before the next processor sees them, and its result
						// is awaited but not used.
						directLogoutSessionDetailses(jsql, caller, sds, "用户已登出");
						if(getNexts() != null && getNexts().size() > 0) {
							Processor next = getNexts().get(0);
							AJInData nextIndata = indata.createAJInData(indata.getSourceProcessorId(), indata.getTargetProcessorId(), sds);
							next.call(nextIndata, null).waitResult(-1);
						}
					}
				} catch(NumberFormatException e) {
					F.log().d(String.format("指定了无效的会话ID'%s'", gid), e);
				}
			}
		}
		return indata.createAJOutData();
	}
	
	/**
	 * Returns true, unlike login, which manages its own transaction.
	 */
	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}

	@Override
	public boolean isTakeOverNextTransaction() {
		return true;
	}
}
