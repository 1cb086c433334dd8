/*
 * Searches users with either an example User or ExtQueryConditions through queryByExamples. Each
 * result passes through a filter that clones it, blanks both passwords, and applies the user's own
 * stored privacy settings at level 同组可见. Invalid input gets a 没有指定有效的业务Bean对象_s reply instead.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.ExtQueryConditions;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.HibernateQueryProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.encoder.impl.JacksonEncoder;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserExtQueryConditions;
import com.aj.frame.um.usm.beans.UserPrivacySettings;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.List;

public class UserSearchProcessor extends
		UserSessionDetailsModelProcessorAbstract {
	public UserSearchProcessor() {
		super();
	}

	public UserSearchProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[] { User.class.getName(),
				UserExtQueryConditions.class.getName() };
	}

	@Override
	public String[] returnClasses() {
		return new String[] { User.class.getName(), };
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.搜索用户";
	}

	/**
	 * Static, so one encoder is shared by all instances and threads.
	 */
	private static JacksonEncoder jsonEncoder = new JacksonEncoder();

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql,
			Jsql slaveJsql, ProcessorCaller caller) {
		AJOutData outdata = null;
		boolean isValid = false;
		// The input is accepted as soon as one item is a User or ExtQueryConditions; the remaining
		// items are not examined.
		for (Object bean : indata.getDatas()) {
			if (bean instanceof User) {
				isValid = true;
				break;
			} else if (bean instanceof ExtQueryConditions) {
				isValid = true;
				break;
			}
		}
		if (!isValid) {
			outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s
					.format(""));
		} else {
			/**
			 * 将用户对应的隐私设置字段找到，然后过滤掉指定的私有属性(不保存在user对象中).
			 */
			return queryByExamples(indata, jsql, User.class,
					new HibernateQueryProcessorAbstract.QueryResultsFilter<User>() {
						@Override
						public User filt(User bean) {
							/**
							 * 先隐藏密码
							 */
							User user = BeanUtil.clone(bean);
							// The passwords are cleared on the clone, so the queried bean itself
							// is left unchanged.
							user.setLoginPwd(null);
							user.setAppPwd(null);

							UserPrivacySettings ups = null;
							// Missing or empty settings fall back to a default UserPrivacySettings
							// instead of decoding an empty string.
							if (user.getPrivacySettings() == null
									|| user.getPrivacySettings().length() < 1) {
								ups = new UserPrivacySettings();
							} else {
								ups = jsonEncoder.decode(
										user.getPrivacySettings(),
										UserPrivacySettings.class);
							}
							// Whatever filteUserPrivacy returns is what the search yields for this
							// user.
							return ups
									.filteUserPrivacy(user,
											UserPrivacySettings.PrivacyLevel.同组可见);
						}
					});
		}
		// Only reached on invalid input; the valid branch returns directly.
		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return false;
	}

}
