/*
 * Registers a new user in two steps around the downstream processors. The input filter cuts the
 * request down to one User with a null objId, stamps it with the configured default state and
 * level, and attaches the configured groups and types. Those groups and types are reloaded from
 * the database at most once per UMDefaults.ObjectForConfigureUpdateDelay milliseconds. The output
 * filter collects the data of 后续数据待返回 replies per thread, marks those replies 忽略, and adds the
 * collected data to the final 成功 reply. The input filter resets the per-thread list, so one call
 * never sees another call's data; the shared group and type cache is guarded by syncObject.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.um.UMDefaults;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelFilterProcessorAbstract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 自定义了消息返回，保证data不为空
 */
public class UserRegistProcessor extends
		UserSessionDetailsModelFilterProcessorAbstract {
	/**
	 * Set from configuration as query examples; each reload replaces it with the entities the
	 * query returns, and those become the examples for the next reload.
	 */
	private List<UserType> typesOfNewUser;
	private List<UserGroup> groupsOfNewUser;
	private Byte defaultUserState;
	/**
	 * Applied to every new user even when null, overwriting whatever the client sent.
	 */
	private Integer defaultUserLevel;
	//每个调用线程汇聚自己的返回数据
	private ThreadLocal<List<Object>> returnDatas = new ThreadLocal<List<Object>>();

	public UserRegistProcessor() {
		super();
	}

	public UserRegistProcessor(boolean async) {
		super(async);
	}

	@Override
	public String[] supportClasses() {
		return new String[] { User.class.getName() };
	}

	@Override
	public String[] returnClasses() {
		return new String[] { User.class.getName() };
	}

	@Override
	public String explain() {
		return "用户模型.用户-会话详情模型.用户注册";
	}

	/**
	 * @param defaultUserLevel
	 *            the defaultUserLevel to set
	 */
	public void setDefaultUserLevel(Integer defaultUserLevel) {
		this.defaultUserLevel = defaultUserLevel;
	}

	/**
	 * @return the defaultUserLevel
	 */
	public Integer getDefaultUserLevel() {
		return defaultUserLevel;
	}

	/**
	 * @return the defaultUserState
	 */
	public Byte getDefaultUserState() {
		return defaultUserState;
	}

	/**
	 * @param defaultUserState
	 *            the defaultUserState to set
	 */
	public void setDefaultUserState(Byte defaultUserState) {
		this.defaultUserState = defaultUserState;
	}

	public List<UserType> getTypesOfNewUser() {
		return typesOfNewUser;
	}

	/**
	 * 新用户默认用户类型. 不指定类型为空.
	 * 
	 */
	public void setTypesOfNewUser(List<UserType> typesOfNewUser) {
		this.typesOfNewUser = typesOfNewUser;
	}

	public List<UserGroup> getGroupsOfNewUser() {
		return groupsOfNewUser;
	}

	/**
	 * 新用户默认用户组.不指定用户组为空
	 */
	public void setGroupsOfNewUser(List<UserGroup> groupsOfNewUser) {
		this.groupsOfNewUser = groupsOfNewUser;
	}

	@Override
	protected AJOutData filter(AJOutData outdata, Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		// Intermediate replies are held back, so the caller gets a single reply that carries all
		// the data.
		if (outdata.getCode() == Ids.Ajf.Errors.后续数据待返回.getId()) {
			if (returnDatas.get() == null) {
				returnDatas.set(new ArrayList<Object>());
			}
			returnDatas.get().addAll(outdata.getDatas());
			// 屏蔽此返回信息. 等processor处理完成时在返回
			outdata.setCode(Ids.Ajf.Errors.忽略.getId());
		} else if (outdata.getCode() == Ids.Ajf.Errors.成功.getId()) {
			// Collected data is attached only to a success reply; on an error reply it stays in
			// the ThreadLocal until the next input filter clears it.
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
		// Threads are reused between calls, so without this reset a new registration would append
		// to data left over from an earlier one.
		returnDatas.set(null);// 清除本线程上次调用汇聚的返回数据
		// 只会保留一个objId为空的User对象，其余User、UserGroup、UserType均移除
		Iterator<Object> it = indata.getRawDatas().iterator();
		User newUser = null;
		while (it.hasNext()) {
			Object data = it.next();
			if (data instanceof User) {
				User user = (User) data;
				// Only the first User with a null objId is kept. Example: [User(objId 5),
				// User(null), User(null), UserGroup] leaves only the second element. Data of any
				// other type is left in place.
				if (user.getObjId() == null && newUser == null) {
					newUser = user;
				} else {
					it.remove();
				}
			} else if (data instanceof UserGroup) {
				it.remove();
			} else if (data instanceof UserType) {
				it.remove();
			}
		}
		if (newUser == null) {
			return indata
					.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s
							.format(""));
		} else {
			newUser.setState(getDefaultUserState());
			newUser.setUserLevel(getDefaultUserLevel());
			// Reloaded before the copies below so new users get the current configuration.
			loadGroupsAndTypes(jsql);
			//先销毁汇聚（用户组和用户类型）
			newUser.setUserGroups(null);
			newUser.setUserTypes(null);
			if (getGroupsOfNewUser() != null
					&& getGroupsOfNewUser().size() > 0
					) {
				// Each user gets its own map copy, but the lists inside it are the same lists the
				// cache holds.
				synchronized (syncObject) {
					//聚合（每个新用户一份，新增用户时会重新整理其中的用户组）
					newUser.setUserGroups(new HashMap<String, List<UserGroup>>(groupsOfNewUserLoaded));
				}
			}
			if (getTypesOfNewUser() != null
					&& getTypesOfNewUser().size() > 0) {
				synchronized (syncObject) {
					//聚合
					newUser.setUserTypes(getTypesOfNewUser());
				}
			}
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

	private Object syncObject = new Object();

	private long lastLoadTime = 0L;
	private Map<String, List<UserGroup>> groupsOfNewUserLoaded;

	private void loadGroupsAndTypes(Jsql jsql) {
		synchronized (syncObject) {
			// lastLoadTime starts at 0, so the first call always loads; later calls within the
			// delay reuse the cached values.
			if ((System.currentTimeMillis() - lastLoadTime) > UMDefaults.ObjectForConfigureUpdateDelay) {
				if (groupsOfNewUser != null && groupsOfNewUser.size() > 0) {
					for (UserGroup group : groupsOfNewUser) {
						//取消state限制
						group.setState(null);
					}
					// Query by example: the configured groups act as match criteria, and the
					// result replaces the field.
					groupsOfNewUser = jsql.select().from(UserGroup.class)
							.where(groupsOfNewUser).list();
					if (groupsOfNewUser != null && groupsOfNewUser.size() > 0) {
						// Groups are indexed by tag. Example: A(tag x), B(tag x), C(tag y) gives
						// {x:[A,B], y:[C]}.
						if (groupsOfNewUserLoaded == null) {
							groupsOfNewUserLoaded = new HashMap<String, List<UserGroup>>();
						}else{
							groupsOfNewUserLoaded.clear();
						}
						for(UserGroup group : groupsOfNewUser){
							List<UserGroup> groups = groupsOfNewUserLoaded.get(group.getTag());
							if(groups == null){
								groups = new ArrayList<UserGroup>();
								groupsOfNewUserLoaded.put(group.getTag(), groups);
							}
							groups.add(group);
						}
					}
					// The timestamp is only advanced when something was configured; with both
					// lists empty the check simply repeats on every call.
					lastLoadTime = System.currentTimeMillis();
				}
				if (typesOfNewUser != null && typesOfNewUser.size() > 0) {
					for (UserType type : typesOfNewUser) {
						//取消state限制
						type.setState(null);
					}
					typesOfNewUser = jsql.select().from(UserType.class)
							.where(typesOfNewUser).list();
					lastLoadTime = System.currentTimeMillis();
				}
			}
		}
	}
}
