/*
 * Resolves the user behind a session. The session data's gid is read as a numeric session id, and
 * the session details rows with that id in the Normal state are selected. The first row's userId
 * is then loaded as a User. A null or non-numeric gid, or no live row, gives null.
 */
package com.aj.frame.um.usm.util;

import com.aj.frame.beans.SessionData;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.beans.User;

import java.util.List;

/**
 * 用户-会话详情模型的工具
 */
public class UsmUtil {

	/**
	 * 获取当前会话的用户
	 * @param sessionData 会话数据，其gid为会话编号
	 * @param jsql 数据库操作对象
	 * @return 会话编号对应的有效会话详情的用户，找不到时返回null
	 */
	public static User getCurrentUser(SessionData sessionData, Jsql jsql) {
		Long sessionId;
		try {
			sessionId = Long.valueOf(sessionData.getGid());
		} catch (NumberFormatException e) {
			return null;
		}
		SessionDetails example = new SessionDetails(sessionId);
		example.setState(UMObjectStates.Normal);
		List<SessionDetails> sds = jsql.select().from(SessionDetails.class).where(example).list();
		if (sds.size() < 1) {
			return null;
		}
		return jsql.get(User.class, sds.get(0).getUserId());
	}
}
