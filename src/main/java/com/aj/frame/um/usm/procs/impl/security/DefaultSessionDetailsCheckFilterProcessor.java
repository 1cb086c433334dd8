/*
 * Checks, for each incoming request, that the session named by its global id is still valid, and
 * answers with an invalid-session or security error when it is not. It first looks the session
 * details up in a static in-memory cache, then in the local user-model database, and finally
 * through the session-query processor and the owning application's server. That last path may
 * create or reuse a local user and insert a local session-details row. Valid sessions are also
 * checked for idle timeout and allowed user types. The static cache, its logout listener, the
 * shared caller and the last-exception record are shared by all instances.
 */
package com.aj.frame.um.usm.procs.impl.security;

import com.aj.frame.api.F;
import com.aj.frame.api.util.Date;
import com.aj.frame.api.util.EventsListener;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.ProcessorId;
import com.aj.frame.db.hibernate.DefaultHibernateProcessorSettings;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.event.beans.Event;
import com.aj.frame.idstring.IdString;
import com.aj.frame.net.TransportChannelInfo;
import com.aj.frame.processor.ProcessorCallFuture;
import com.aj.frame.processor.SessionCheckFilterProcessorAbstract;
import com.aj.frame.um.Ids;
import com.aj.frame.um.UMDefaults;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.UMUserLevels;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.util.BeanUtil;
import com.aj.frame.util.TimeValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * <B>说明：</B>默认的用户模型安全控制器过滤器业务处理器。
 */
public class DefaultSessionDetailsCheckFilterProcessor extends SessionCheckFilterProcessorAbstract {
	/** <B>说明：</B>创建默认的安全控制器过滤器实例。 */
    public DefaultSessionDetailsCheckFilterProcessor() {
		super();
	}
    /**
     * <B>说明：</B>创建默认的安全控制器过滤器实例。
     * @param async 是否异步执行过滤处理。
     */
	public DefaultSessionDetailsCheckFilterProcessor(boolean async){
    	super(async);
    }
	@Override
	public String[] supportClasses() {
		return anyClesses;
	}
	@Override
	public String[] returnClasses() {
		return anyClesses;
	}
	@Override
	public String explain() {
		return "用户模型.会话有效性检查";
	}
    /**
     * Optional injected factory; left null, the getter below falls back to the master factory from
     * the default settings.
     */
    private SessionFactory sessionFactory;
    /**
     * <B>说明：</B>存取会话主数据库会话工厂。
     * @return 返回业务执行时使用的会话工厂实例。
     */
    public SessionFactory getSessionFactory() {
    	// With nothing injected, each call builds new DefaultHibernateProcessorSettings and
    	// returns its master factory, so the fallback is resolved per call and not stored.
    	if(sessionFactory==null){
    		return new DefaultHibernateProcessorSettings().getMasterSessionFactory();
    	}
        return sessionFactory;
    }
    /**
     * <B>说明：</B>设置会话工厂实例。
     * @param sessionFactory 会话工厂实例。
     */
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
    /**
     * Age limit for cached session details, one minute by default, configured with bounds of ten
     * seconds and ten minutes and minutes as the unit for bare numbers; getSessionDetailsByCache
     * evicts entries older than this.
     */
    private final TimeValue checkTimeout = new TimeValue(1L, "minutes")
    		.maxValue(String.format("%d%s", 10, "minutes"))
    		.minValue(String.format("%d%s", 10, "seconds"))
    		.defaultUnit("minutes");
    public String getCheckTimeout() {
    	return this.checkTimeout.toString();
	}
    public void setCheckTimeout(String checkTimeout) {
    	// Parses the text into the existing TimeValue, so the bounds and default unit set above
    	// apply to the new value.
    	this.checkTimeout.update(checkTimeout);
	}
    /**
     * Shared settings instance that supplies the execution hooks copied into every Jsql built by
     * createJsql.
     */
    private static final DefaultHibernateProcessorSettings defaults = new DefaultHibernateProcessorSettings();
    /**
     * Builds the Jsql used for every query and write in one session check, wiring in the default
     * before, after, bean-changed and completed hooks and binding it to the request's application
     * session.
     */
    protected Jsql createJsql(Session session, AJInData indata){
    	Jsql jsql = new Jsql(session);
    	jsql.setExecuteAfter(defaults.getExecuteAfter());
    	jsql.setExecuteBeanChanged(defaults.getExecuteBeanChanged());
    	jsql.setExecuteBefore(defaults.getExecuteBefore());
    	jsql.setExecuteCompleted(defaults.getExecuteCompleted());
    	jsql.setApplicationSession(indata);
    	// With logicalization on, queries only see rows whose state is at least Normal, and
    	// removal marks the state property as Removed; loadSessionDetails turns this filter off so
    	// removed sessions are still found.
    	if(UMSettings.getInstance().isEnableLogicalization()){
    		return jsql.setLogicalizationCondition("state", ">=" , UMObjectStates.Normal).setRemoveProperty("state" , UMObjectStates.Removed);
    	}
    	return jsql;
    }
    /** 自定义会话查询业务处理器编号。 */
	private String sessionQueryProcId = Ids.Um.DefaultProcessorIds.ASM_会话查询.toString();
	/** 自定义会话详情查询业务处理器编号。 */
	private String sessionDetailsQueryProcId = Ids.Um.DefaultProcessorIds.USMS_会话详情查询.toString();
	/** 自定义用户创建业务处理器编号。 */
	private String userCreateProcId = Ids.Um.DefaultProcessorIds.USMB_新增用户.toString();
	/** 是否自动创建用户。 */
	private boolean autoCreateUser = false;
	/** 
	 * 应用间的用户级别映射。当第三方用户创建成功时，如果用户级别不能直接使用，则需要进行用户级别转换。
	 * <pre>
	 * 		第1级key：应用编号
	 * 		第2级key：对方系统用户级别。
	 * 		第2级value：对应的本地用户级别。
	 * 	</pre>
	 * */
	private Map<String , Map<Integer , Integer>> userLevelMapping;
	/** 
	 * 应用间的用户分组映射。当第三方用户创建时，如果用户分组不能直接使用，则需要进行用户分组转换。
	 * <pre>
	 * 	第1级key：应用编号
	 * 	第2级key：对方系统用户组编号
	 * 	第2级value：对应的本地用户组编号
	 * </pre>
	 *  */
	private Map<String , Map<String , String>> userGroupSnMapping;
	/** 
	 * 应用间的用户类型映射。当第三方用户创建成功时，如果用户类型不能直接使用，则需要进行用户类型转换。
	 * <pre>
	 * 	第1级key：应用编号。
	 * 	第2级key：对方系统用户类型。
	 * 	第2级value：对应的本地用户类型。
	 * </pre> 
	 *  */
	private Map<String , Map<String , String>> userTypeSnMapping;
	/** 允许用通过登入验证并登入系统的用户类型。如果为null，则默认为允许全部已经定义的类型。 */
	private List<UserType> passLoginUserTypes;
	/**
     * <B>说明：</B>存取自定义用户创建业务处理器编号。
     * @return 自定义用户创建业务处理器编号。
     */
	public String getUserCreateProcId() {
		// The field starts as the built-in default id, so the UMDefaults value is only used after
		// the setter stores null; if UMDefaults has no ids either, null is returned.
		return userCreateProcId == null ? UMDefaults.getUmProcIds() == null ? null : UMDefaults.getUmProcIds().getUserCreateProcId() : userCreateProcId;
	}
	/**
     * <B>说明：</B>设置自定义用户创建业务处理器编号。
     * <br>设置为null则为默认处理器业务编号。
     * @param userCreateProcId 自定义用户创建业务处理器编号。
     */
	public void setUserCreateProcId(String userCreateProcId) {
		this.userCreateProcId = userCreateProcId;
	}
	/**
     * <B>说明：</B>存取自定义会话详情查询业务处理器编号。
     * @return 自定义会话详情查询业务处理器编号。
     */
	public String getSessionDetailsQueryProcId() {
		return sessionDetailsQueryProcId == null ? UMDefaults.getUmProcIds() == null ? null : UMDefaults.getUmProcIds().getSessionDetailsQueryProcId() : sessionDetailsQueryProcId;
	}
	/**
     * <B>说明：</B>设置自定义会话详情查询业务处理器编号。
     * <br>设置为null则为默认处理器业务编号。
     * @param sessionDetailsQueryProcId 自定义会话详情查询业务处理器编号。
     */
	public void setSessionDetailsQueryProcId(String sessionDetailsQueryProcId) {
		this.sessionDetailsQueryProcId = sessionDetailsQueryProcId;
	}
	/**
     * <B>说明：</B>存取自定义会话查询业务处理器编号。
     * @return 自定义会话查询业务处理器编号。
     */
	public String getSessionQueryProcId() {
		return sessionQueryProcId == null ? UMDefaults.getUmProcIds() == null ? null : UMDefaults.getUmProcIds().getSessionQueryProcId() : sessionQueryProcId;
	}
	/**
     * <B>说明：</B>设置自定义会话查询业务处理器编号。
     * <br>设置为null则为默认处理器业务编号。
     * @param sessionQueryProcId 自定义会话查询业务处理器编号。
     */
	public void setSessionQueryProcId(String sessionQueryProcId) {
		this.sessionQueryProcId = sessionQueryProcId;
	}
	/**
     * <B>说明：</B>存取是否自动创建用户。
     * @return 如果为true，则当执行会话有效性检查时，本地无法找到用户，则根据主动方创建的用户为依据，自动到自己的用户模型中创建用户。
     */
	public boolean isAutoCreateUser() {
		return autoCreateUser;
	}
	/**
     * <B>说明：</B>设置是否自动创建用户。
     * @param autoCreateUser 如果为true，则当执行会话有效性检查时，本地无法找到用户，则根据主动方创建的用户为依据，自动到自己的用户模型中创建用户。
     */
	public void setAutoCreateUser(boolean autoCreateUser) {
		this.autoCreateUser = autoCreateUser;
	}
	@Override
	protected AJData sessionCheck(AJInData indata , final ProcessorCaller caller) {
		initCaller(caller);
		AJData ajdata = indata;
		final String gid = indata.getSessionData().getGid();
		// A missing or empty gid fails at once, before any database session is opened.
		if(gid==null||gid.length()<=0){
			ajdata = indata.createAJOutData(Ids.Um.Errors.会话已经失效_s.format(""));
			return ajdata;
		}
		Jsql jsql = null;
		Session hsession = null;
		try{
			// Set only when the details come from the local database, so the IP and update-time
			// write below happens for that path and not for cache hits or associated-system
			// results.
			boolean doUpdate = false;
			/* 获取会话编号，尝试获取并载入会话详情。 */
			final Long sessionId = Long.parseLong(gid);
			/* 尝试使用自己的缓存记录。 */
			SessionDetails sessionDetails = getSessionDetailsByCache(sessionId);
			// Opened even on a cache hit, because checkUserType may need to query user types by
			// SN.
			hsession = getSessionFactory().openSession();
			jsql = createJsql(hsession , indata);
			// Fresh database results are cached right away, including sessions already marked
			// Removed, so repeat checks within the timeout skip the database.
			if(sessionDetails == null){
				/* 从用户模型获取会话详情。 */
				sessionDetails = loadSessionDetails(jsql , caller , sessionId);
				if(sessionDetails!=null){
					doUpdate = true;
					saveSessionDetailsToCache(sessionDetails);
				}
			}
			// Reached only when neither the cache nor the local table has the session; the result
			// carries the associated system's user and user type.
			if(sessionDetails == null){
				sessionDetails = querySessionDetailsByAssociatedSystem(jsql, caller, sessionId);
				if(sessionDetails!=null){
    				/* 检查第三方用户是否存在。 */
    				/* 如果存在则转换用户类型，否则创建用户。 */
    				if(sessionDetails.getState()==UMObjectStates.Normal){
    					User userExample = new User();
    					userExample.setAccountId(sessionDetails.getUser().getAccountId());
    					// Matches a local user by account id; only the first match is used.
    					List<User> users = jsql.select().from(User.class).where(userExample).list();
    					if(users != null && users.size()>0){
    						sessionDetails = conveSessionDetails(jsql, users.get(0) , sessionDetails);
    						if(sessionDetails.getState() == UMObjectStates.Normal){
    							/* 插入会话详情。 */
    							sessionDetails.setObjId(null);
    							// The objId is cleared just before this, so the save inserts a new
    							// local row with fresh timestamps, not an update of the remote
    							// record's id.
    							final Date now = new Date();
    							sessionDetails.setCreateTime(now);
    							sessionDetails.setUpdateTime(now);
    							jsql.beginTransaction();
    							jsql.save(sessionDetails);
    							jsql.commit();
    						}
    					}else if(this.isAutoCreateUser()){
    						/* 使用第三方用户进行创建。 */
    						User newUser = createUserFromAssociatedUser(jsql, caller, sessionDetails.getUser());
    						if(newUser==null){
    							/* 创建失败，会话视为无效。 */
    							sessionDetails = null;
    						}else{
    							sessionDetails = conveSessionDetails(jsql, newUser , sessionDetails);
    							if(sessionDetails.getState() == UMObjectStates.Normal){
    								/* 插入会话详情。 */
    								sessionDetails.setObjId(null);
    								final Date now = new Date();
    								sessionDetails.setCreateTime(now);
    								sessionDetails.setUpdateTime(now);
    								jsql.beginTransaction();
    								jsql.save(sessionDetails);
    								jsql.commit();
    							}
    						}
    					}else{
    						// The account has no local user and auto-creation is off, so the
    						// session is rejected.
    						sessionDetails = null;
    					}
    				}
    				if(sessionDetails!=null){
    					// The associated system's user and type are dropped before caching, so
    					// cached entries keep only the session fields; non-Normal results are
    					// cached too.
    					sessionDetails.setUser(null);
    					sessionDetails.setUserType(null);
    					saveSessionDetailsToCache(sessionDetails);
    				}
				}
			}
			// A null result gives an empty cause; a Removed one reports its delete cause, such as
			// idle timeout or a disallowed account.
			if(sessionDetails == null||sessionDetails.getState()!=UMObjectStates.Normal){
				if(sessionDetails == null)
					ajdata = indata.createAJOutData(Ids.Um.Errors.会话已经失效_s.format(""));
				else
					ajdata = indata.createAJOutData(Ids.Um.Errors.会话已经失效_s.format(sessionDetails.getDeleteCausation()));
			}else{
				/* 检查用户类型是否允许登入系统。 */
				if(checkUserType(jsql , sessionDetails)){
					// Records the caller's client address and a new update time against the stored
					// row, which refreshes the idle clock that checkSessionDetailsTimeout reads.
					if(doUpdate){
						/* 更新会话 IP 和更新时间。 */
						final TransportChannelInfo channelInfo = new TransportChannelInfo(indata.getSessionData().getCi());
						final SessionDetails set = new SessionDetails();
						set.setSessionIp(channelInfo.getClientAddress());
						set.setUpdateTime(F.getSystemTimeFactory().now());
						jsql.beginTransaction();
						// The loaded session details act as the where-clause example, with set
						// carrying only the two changed fields.
						jsql.update(SessionDetails.class).set(set).where(sessionDetails).executeUpdate();
						jsql.commit();
					}
				}else{
					// Valid session but a user type outside passLoginUserTypes: the request ends
					// with a security error, not an invalid-session one.
					ajdata = indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.业务处理因为安全原因被终止);
				}
			}
			onSucceeded();
		}catch(Exception e){
			// The inner try also absorbs the case where the exception came before jsql was
			// created, for example a gid that is not a number.
			try{jsql.rollback();}catch(Exception e2){}
			onException(e);
			// Every failure, including a NumberFormatException from parsing the gid, is reported
			// to the caller as an expired session.
			ajdata = indata.createAJOutData(Ids.Um.Errors.会话已经失效_s.format(""));
		}finally{
			if(hsession != null)
				try{hsession.close();}catch(Exception e2){}
		}
		return ajdata;
	}
	/**
	 * 根据参数转换会话详情数据。
	 * @param jsql Jsql操作实例。
	 * @param user 用户的数据库信息。
	 * @param sessionDetails 会话详情。需要用该参数转换用户数据。
	 * @return 转换后的会话详情。
	 */
	private SessionDetails conveSessionDetails(Jsql jsql , User user , SessionDetails sessionDetails){
		/* 转换用户类型并检查空闲超时。 */
		UserType loginType = null;
		// Maps the remote type SN through the table for the session's app SN; for example, with a
		// table {"app1": {"remote": "local"}}, a session from app1 of type "remote" is bound to
		// the local UserType with SN "local". Any gap leaves loginType null, which makes the
		// timeout check mark the session Removed.
		if(getUserTypeSnMapping() != null){
			Map<String , String> typeMap = getUserTypeSnMapping().get(sessionDetails.getAppSn());
			if(typeMap!=null){
				String typeSn = typeMap.get(sessionDetails.getUserType().getTypeSn());
				if(typeSn!=null && typeSn.length()>0){
					List<UserType> types = jsql.select().from(UserType.class).where(new UserType(typeSn)).list();
					if(types!=null&&types.size()>0){
						loginType = types.get(0);
						// User and type ids are rewritten only when a local type was found;
						// otherwise the session is marked Removed below and never saved.
						sessionDetails.setUserTypeId(loginType.getObjId());
						sessionDetails.setUserId(user.getObjId());
					}else{
						F.log().d(String.format("配置错误:会话详情有效性检查滤镜为第三方用户类型'%s'配置了不存在的本地用户类型" , typeSn));
					}
				}else{
					F.log().d(String.format("配置错误:会话详情有效性检查滤镜没有为第三方用户类型'%s'配置有效的本地用户类型" , sessionDetails.getUserType().getTypeSn()));
				}
			}else{
				F.log().d(String.format("配置错误:会话详情有效性检查滤镜没有为第三方系统'%s'配置有效的用户类型转换表" , sessionDetails.getAppSn()));
			}
		}
		else{
			F.log().d("配置错误:会话详情有效性检查滤镜没有配置有效的用户类型转换表");
		}
		// Applies the local type's idle limit to the remote session's update time.
		sessionDetails = checkSessionDetailsTimeout(loginType, sessionDetails);
		if(sessionDetails.getState() == UMObjectStates.Normal)
			;
		return sessionDetails;
	}
	/**
	 * 使用第三方用户创建本地用户。
	 * @param jsql Jsql操作实例。
	 * @param caller 业务调用器。
	 * @param associateUser 传递的第三方用户。
	 * @return 创建后的本地用户。
	 */
	protected User createUserFromAssociatedUser(Jsql jsql, ProcessorCaller caller, User associateUser) {
		// Returns null, so no user is created, when the remote user has no types, no type table
		// exists for its app SN, or no mapped local type exists; groups are optional and may end
		// up null.
		if(associateUser.getUserTypes()!=null&&associateUser.getUserTypes().size()>=1){
			List<UserType> userTypes = null;
			if(getUserTypeSnMapping() != null){
				Map<String , String> typeMap = getUserTypeSnMapping().get(associateUser.getAppSn());
				if(typeMap!=null){
					final List<UserType> examples = new ArrayList<UserType>();
					for(final UserType type : associateUser.getUserTypes()){
						String typeSn = typeMap.get(type.getTypeSn());
						if(typeSn!=null && typeSn.length()>=1)
							examples.add(new UserType(typeSn));
						else
							F.log().d(String.format("配置错误:会话详情有效性检查滤镜没有为第三方用户类型'%s'配置有效的本地用户类型" , type.getTypeSn()));
					}
					// Looks up all mapped local types in one query using the list of SN-only
					// examples.
					userTypes = jsql.select().from(UserType.class).where(examples).list();
					if(userTypes!=null&&userTypes.size()>=1)
						;
					else
						F.log().d(String.format("配置错误:会话详情有效性检查滤镜没有为第三方系统'%s'配置有效的用户类型转换表" , associateUser.getAppSn()));
				}else{
					F.log().d(String.format("配置错误:会话详情有效性检查滤镜没有为第三方系统'%s'配置有效的用户类型转换表" , associateUser.getAppSn()));
				}
			}
			else{
				F.log().d("配置错误:会话详情有效性检查滤镜没有配置有效的用户类型转换表");
			}
			
			// Groups are only resolved once at least one local type exists, since a user without
			// types is never created.
			if(userTypes!=null&&userTypes.size()>=1){
				Map<String , List<UserGroup>> userGroups = null;
				if(associateUser.getUserGroups()!=null&&associateUser.getUserGroups().size()>0){
					/* 有分组。 */
					if(getUserGroupSnMapping() != null){
						Map<String , String> groupMap = getUserGroupSnMapping().get(associateUser.getAppSn());
						if(groupMap!=null){
							List<UserGroup> examples = new ArrayList<UserGroup>();
							// Remote groups come grouped by tag; each mapped SN becomes an
							// example, and unmapped groups are logged and skipped.
							for(Map.Entry<String , List<UserGroup>> tag : associateUser.getUserGroups().entrySet()){
								List<UserGroup> groups = tag.getValue();
								for(final Iterator<UserGroup> it = groups.iterator(); it.hasNext();){
									final UserGroup group = it.next();
									String groupSn = groupMap.get(group.getGroupSn());
									if(groupSn!=null && groupSn.length()>=1)
										examples.add(new UserGroup(groupSn));
									else
										F.log().d(String.format("配置错误:会话详情有效性检查滤镜没有为第三方用户组'%s'配置有效的本地用户组编号" , group.getGroupSn()));
								}
							}
							List<UserGroup> groups = jsql.select().from(UserGroup.class).where(examples).list();
							if(groups!=null&&groups.size()>=1){
								// Rebuilds the tag-to-groups map from the local groups found,
								// keyed by each local group's own tag, not the remote tag.
								userGroups = new HashMap<String, List<UserGroup>>();
								for(final Iterator<UserGroup> it = groups.iterator(); it.hasNext();){
									final UserGroup group = it.next();
									List<UserGroup> gs = userGroups.get(group.getTag());
									if(gs==null){
										gs = new ArrayList<UserGroup>();
										userGroups.put(group.getTag(), gs);
									}
									gs.add(group);
								}
							}else{
								F.log().d(String.format("配置错误:会话详情有效性检查滤镜没有为第三方系统'%s'配置有效的本地用户组编号转换表" , associateUser.getAppSn()));
							}
						}else{
							F.log().d(String.format("配置错误:会话详情有效性检查滤镜没有为第三方系统'%s'配置有效的本地用户组编号转换表" , associateUser.getAppSn()));
						}
					}
					else{
						F.log().d("配置错误:会话详情有效性检查滤镜没有配置有效的本地用户组编号转换表");
					}
				}
				/* 拷贝第三方用户信息并开始创建新用户。 */
				User newUser = BeanUtil.clone(associateUser);
				newUser.setObjId(null);
				newUser.setUserTypes(userTypes);
				newUser.setUserGroups(userGroups);
				// Registed is the level kept when no level table, app entry or matching level is
				// found; for example, mapping {"app1": {5: 3}} turns a level-5 app1 user into
				// level 3.
				newUser.setUserLevel(UMUserLevels.Registed);
				/* 处理用户级别转换。 */
				if(this.getUserLevelMapping() != null && associateUser.getUserLevel()!=null){
					Map<Integer , Integer> levelMap = getUserLevelMapping().get(associateUser.getAppSn());
					if(levelMap!=null){
						Integer newLevel = levelMap.get(associateUser.getUserLevel());
						if(newLevel != null)
							newUser.setUserLevel(newLevel);
					}
				}
				/* 调用创建用户接口。 */
				AJOutData outdata = caller.callWait(new AJInData(getUserCreateProcId() , newUser));
				// Only a success code yields a user; any other code returns null, which
				// sessionCheck treats as an invalid session.
				return outdata.getCode() == com.aj.frame.api.Ids.Ajf.Errors.成功.getId() ? outdata.getData(User.class) : null;
			}
			return null;
		}else{
			return null;
		}
	}
	/**
     * <B>说明：</B>存取应用间的用户级别映射。当第三方用户创建成功时，如果用户级别不能直接使用，则需要进行用户级别转换。
     * @return 应用间的用户级别映射。当第三方用户创建成功时，如果用户级别不能直接使用，则需要进行用户级别转换。Key为第三方系统编号，Value为用户组级别转换表，
     * <br>其中Key为第三方用户级别，Value.Value为本地对应的级别。
     * <br>注意，如果用户级别转换表为null或者找不到对应的用户级别，则使用级别1。
     */
	public Map<String, Map<Integer, Integer>> getUserLevelMapping() {
		return userLevelMapping;
	}
	/**
     * <B>说明：</B>存取应用间的用户级别映射。当第三方用户创建成功时，如果用户级别不能直接使用，则需要进行用户级别转换。
     * @param userLevelMapping 应用间的用户级别映射。当第三方用户创建成功时，如果用户级别不能直接使用，则需要进行用户级别转换。Key为第三方系统编号，Value为用户组级别转换表，
     * <br>其中Key为第三方用户级别，Value为本地对应的级别。
     * <br>注意，如果用户级别转换表为null或者找不到对应的用户级别，则使用级别1。
     */
	public void setUserLevelMapping(Map<String, Map<Integer, Integer>> userLevelMapping) {
		this.userLevelMapping = userLevelMapping;
	}
	/**
     * <B>说明：</B>存取应用间的用户分组映射。当第三方用户创建成功时，如果用户组不能直接使用，则需要进行用户组转换。
     * @return 应用间的第三方用户分组映射。当第三方用户创建成功时，如果用户组不能直接使用，则需要进行用户组转换。Key为第三方系统编号，Value为用户组转换表。
     * <br>其中Key为第三方用户组编号，Value为本地对应的编号。
     * <br>注意，如果用户组转换表为null或者找不到对应的用户组，则忽略该用户组。
     */
	public Map<String, Map<String, String>> getUserGroupSnMapping() {
		return userGroupSnMapping;
	}
	/**
     * <B>说明：</B>设置应用间的第三方用户分组映射。当第三方用户创建成功时，如果用户组不能直接使用，则需要进行用户组转换。
     * @param userGroupSnMapping 应用间的第三方用户分组映射。当第三方用户创建成功时，如果用户组不能直接使用，则需要进行用户组转换。Key为第三方系统编号，Value为用户组转换表。
     * <br>其中Key为第三方用户组编号，Value为本地对应的编号。
     * <br>注意，如果用户组转换表为null或者找不到对应的用户组，则忽略该用户组。
     */
	public void setUserGroupSnMapping(Map<String, Map<String, String>> userGroupSnMapping) {
		this.userGroupSnMapping = userGroupSnMapping;
	}
	/**
     * <B>说明：</B>存取应用间的用户类型映射。当第三方用户创建成功时，如果用户类型不能直接使用，则需要进行用户型转换。
     * @return 应用间的第三方用户类型映射。当第三方用户创建成功时，如果用户类型不能直接使用，则需要进行用户型转换。Key为第三方系统编号，Value为用户型转换表。
     * <br>其中Key为第三方用户类型编号，Value为本地对应的编号。
     * <br>注意，如果用户类型转换表为null或者找不到对应的用户类型，则不创建用户。
     */
	public Map<String, Map<String, String>> getUserTypeSnMapping() {
		return userTypeSnMapping;
	}
	/**
     * <B>说明：</B>设置应用间的用户类型映射。当第三方用户创建成功时，如果用户类型不能直接使用，则需要进行用户型转换。
     * @param userTypeSnMapping 应用间的第三方用户类型映射。当第三方用户创建成功时，如果用户类型不能直接使用，则需要进行用户型转换。Key为第三方系统编号，Value为用户型转换表。
     * <br>其中Key为第三方用户类型编号，Value为本地对应的编号。
     * <br>注意，如果用户类型转换表为null或者找不到对应的用户类型，则不创建用户。
     */
	public void setUserTypeSnMapping(
			Map<String, Map<String, String>> userTypeSnMapping) {
		this.userTypeSnMapping = userTypeSnMapping;
	}
	private boolean checkUserType(Jsql jsql, SessionDetails sessionDetails) {
		// A null or empty list lets every user type through.
		if(getPassLoginUserTypes()==null||getPassLoginUserTypes().size()<1)
			return true;
		List<UserType> types = getPassLoginUserTypes();
		for(int x = 0;x < types.size(); x++){
			UserType userType = types.get(x);
			// Entries configured with only a type SN are looked up once and replaced in the
			// configured list itself, so later checks find an objId and skip the query.
			if(userType.getObjId()==null){
				/* 只配置了类型SN的用户类型，按SN查找并替换为完整实例。 */
				List<UserType> uts = jsql.select().from(UserType.class).where(userType).list();
				// Exactly one match is required; zero or several matches are logged as a
				// configuration error and deny the session.
				if(uts==null||uts.size()!=1){
					F.log().e(String.format("'会话有效性检查滤镜(%s)'配置错误！用户类型SN'%s'指定的用户类型不存在。" , this.getClass().getName() , userType.getTypeSn()));
					return false;
				}
				userType = BeanUtil.clone(uts.get(0));
				types.set(x, userType);
			}
			// Both ids are unboxed to long, so a session whose userTypeId is null throws here and
			// sessionCheck reports it as expired.
			if(sessionDetails.getUserTypeId().longValue() == userType.getObjId())
				return true;
		}
		return false;
	}
	/**
     * 通过配置的关联系统查询指定编号会话并载入会话详情。
     * @param jsql Jsql操作实例。
     * @param caller 业务调用器。
     * @param sessionId 会话编号。
     * @return 返回会话详情实例，其中带有第三方用户和用户类型。如果返回为null，则代表失败。
     */
	private SessionDetails querySessionDetailsByAssociatedSystem(Jsql jsql,
			ProcessorCaller caller, Long sessionId) {
		// Makes two processor calls: the session-query processor returns the session with its
		// Application and Account, then the app's own server is asked for the session details.
		SessionDetails sessionDetails = null;
		/* 从关联系统获取会话详情。 */
		/*
		 * 先通过会话表查询会话，
		 * 再通过会话所在系统查询会话详情。
		 */
		AJInData indata = new AJInData(getSessionQueryProcId(), new com.aj.frame.um.asm.beans.Session(sessionId));
		AJOutData outdata = caller.callWait(indata);
		// Any failure code, or a missing part of the reply, leaves the result null.
		if(outdata.getCode() == com.aj.frame.api.Ids.Ajf.Errors.成功.getId()){
			com.aj.frame.um.asm.beans.Session session = outdata.getData(com.aj.frame.um.asm.beans.Session.class);
			Application app = outdata.getData(Application.class);
			Account acc = outdata.getData(Account.class);
			// The remote lookup only goes ahead for a Normal session whose app has an entry in the
			// user-type table, since without it conveSessionDetails could not map the type.
			if(session != null && session.getState().byteValue() == UMObjectStates.Normal && app!=null && acc!=null){
				if(this.getUserTypeSnMapping()!=null && this.getUserTypeSnMapping().get(app.getAppSn())!=null){
					/* 尝试查询应用会话详情，必须是有效会话对应的会话详情。 */
					final ProcessorId pid = new ProcessorId();
					// Targets the session-details query processor on the server at the
					// application's URL, so the call goes to the app that owns the session.
					pid.setServerAddress(app.getServerUrl());
					pid.setProcessorId(getSessionDetailsQueryProcId());
					final SessionDetails sdExample = new SessionDetails();
					sdExample.setSessionId(session.getObjId());
					indata = new AJInData(pid.toString() , sdExample);
					outdata = caller.callWait(indata);
					if(outdata.getCode() == com.aj.frame.api.Ids.Ajf.Errors.成功.getId()){
						sessionDetails = outdata.getData(SessionDetails.class);
						User user = outdata.getData(User.class);
						final UserType userType = outdata.getData(UserType.class);
						// All three parts must be present; otherwise the answer is discarded as
						// incomplete.
						if(sessionDetails!=null && user!=null && userType!=null){
							sessionDetails.setUser(user);
							sessionDetails.setUserType(userType);
						}else{
							sessionDetails = null;
						}
					}
				}
			}
		}
		return sessionDetails;
	}
	/**
     * <B>说明：</B>存取允许用通过登入验证并登入系统的用户类型。如果为null，则默认为允许全部类型。
     * @return 允许用通过登入验证并登入系统的用户类型。如果为null，则默认为允许全部类型。
     * <br>注意，如果配置的UserType类型只设置了类型SN，则本类检查时会按照类型SN进行查找。
     */
	public List<UserType> getPassLoginUserTypes() {
		return passLoginUserTypes;
	}
	/**
     * <B>说明：</B>设置允许用通过登入验证并登入系统的用户类型。如果为null，则默认为允许全部类型。
     * @param passLoginUserTypes 允许用通过登入验证并登入系统的用户类型。如果为null，则默认为允许全部类型。
     * <br>注意，如果配置的UserType类型只设置了类型SN，则本类检查时会按照类型SN进行查找。
     */
	public void setPassLoginUserTypes(List<UserType> passLoginUserTypes) {
		this.passLoginUserTypes = passLoginUserTypes;
	}
	/**
     * 通过配置的数据库连接，查询指定编号会话详情并载入会话数据。
     * @param jsql Jsql操作实例。
     * @param caller 业务调用器。
     * @param sessionId 会话编号。
     * @return 返回会话详情拷贝实例。如果返回为null，则代表失败。
     */
	private SessionDetails loadSessionDetails(Jsql jsql , ProcessorCaller caller , Long sessionId){
		/* 尝试从数据库查询会话详情。 */
		final Jsql.Select selector = jsql.createSelector();
		// Logicalization is off for this query so rows already marked Removed are found and their
		// delete cause can be reported.
		selector.setEnableLogicalization(false);
		SessionDetails sessionDetails = null;
		final SessionDetails example = new SessionDetails(sessionId);
		final List<SessionDetails> sds = selector.select().from(SessionDetails.class).where(example).list();
		if(sds!=null && sds.size() > 0){
			sessionDetails = sds.get(0);
		}
		// Only Normal rows get the type and idle-timeout check; a missing type id record gives a
		// null loginType, which marks the session Removed.
		if(sessionDetails!=null&&sessionDetails.getState()==UMObjectStates.Normal){
			UserType loginType = jsql.get(UserType.class, sessionDetails.getUserTypeId());
			/* 检查会话详情是否有效。 */
			sessionDetails = checkSessionDetailsTimeout(loginType, sessionDetails);
		}
		// The caller gets a BeanUtil copy of the row after the state changes from the timeout
		// check.
		return sessionDetails==null ? null : BeanUtil.clone(sessionDetails);
	}
	/**
	 * 根据参数判断会话详情是否超时。
	 * @param loginType 登入的用户类型。
	 * @param sessionDetails 会话详情。失效时将原因写入删除原因中。
	 * @return 检查后的会话详情。其中State为0，则代表无效。
	 */
	private SessionDetails checkSessionDetailsTimeout(UserType loginType , SessionDetails sessionDetails){
		/* 检查用户类型是否允许登入系统。 */
		if(loginType == null){
			// No local login type means the account is barred, and the session is marked Removed
			// with that cause.
			sessionDetails.setState(UMObjectStates.Removed);
			sessionDetails.setDeleteCausation(Ids.Um.Errors.帐户已被禁止登入系统.getString());
		}else{
    		/* 检查会话详情是否有效。 */
    		final Integer maxIdelTime = loginType.getMaxIdelTime();
    		// A null or negative limit turns idle checks off for the type; zero expires any
    		// session not updated within the current rounded second.
    		if(maxIdelTime!=null&&maxIdelTime>=0){
	    		final Date now = new Date();
	    		// Both times are rounded to the nearest second; with now 100,400 ms and a limit of
	    		// 60, the left side is 40, so an update at 39,600 ms (rounded 40) stays valid
	    		// while one at 39,400 ms (rounded 39) is removed.
	    		if((now.getTime()+500)/1000 - maxIdelTime > (sessionDetails.getUpdateTime().getTime()+500)/1000){
	    			sessionDetails.setState(UMObjectStates.Removed);
	    			sessionDetails.setDeleteCausation(Ids.Um.Strings.空闲超时.getString());
	    		}
    		}
		}
		return sessionDetails;
	}
	/**
	 * Static record shared by all instances: the last logged exception and the time in
	 * milliseconds it was logged.
	 */
	private static final Object[] lastException = new Object[2]; 
	/**
	 * Clears the record after each successful check, so the next exception is always logged.
	 */
	private void onSucceeded() {
		synchronized(lastException){
			lastException[0] = null;
			lastException[1] = null;
		}
	}
	/**
	 * Suppresses repeat logs of one failure: an exception with the same message and class as the
	 * recorded one is skipped until the record is more than a minute old or a success clears it.
	 */
	private void onException(Exception e) {
		boolean doLog = false;
		synchronized(lastException){
			//上次异常记录超过1分钟则清空。
	    	//1分钟内的重复异常只记录一次日志。
	    	if(lastException[1]!=null&&System.currentTimeMillis()-((Long)lastException[1])>60000L){
	    		lastException[0] = null;
	    		lastException[1] = null;
	    	}
			// No recent record, so this exception is logged and becomes the new record with the
			// current time.
			if(lastException[0]==null){
				lastException[0] = e;
				lastException[1] = new Long(System.currentTimeMillis());
				doLog = true;
			}else{
				// Logging is the default here; only a match on both message and class turns it
				// off.
				doLog = true;
				//只检查消息和类型是否相同即可。
				String msg = ((Exception)lastException[0]).getMessage();
				String nmsg = e.getMessage();
				// Compares messages allowing nulls: two nulls match, and one null with one
				// non-null does not.
				if(msg==nmsg || msg != null && msg.equals(nmsg) || nmsg != null && nmsg.equals(msg)){
					if(lastException[0].getClass().getName().equals(e.getClass().getName())){
						//如果相同，则不记录日志。
						doLog = false;
					}
				}
				if(doLog){
					lastException[0] = e;
					lastException[1] = new Long(System.currentTimeMillis());
				}
			}
		}
		if(doLog){
			F.log().e(String.format("执行会话有效性检查时出现异常：%s - %s" , e.getMessage() , e.getClass().getName()) , e);
		}
	}
	
	/**
	 * Cache entry pairing session details with the time they were stored, used for age-based
	 * eviction.
	 */
	private class SessionDetailsCache{
		private SessionDetails sessionDetails;
		private long cacheTime;
		public long getCacheTime() {
			return cacheTime;
		}
		public SessionDetails getSessionDetails() {
			return sessionDetails;
		}
		public SessionDetailsCache(SessionDetails sessionDetails) {
			this.sessionDetails = sessionDetails;
			this.cacheTime = System.currentTimeMillis();
		}
	}
	private boolean enableCache = true;
	public boolean isEnableCache() {
		return enableCache;
	}
	public void setEnableCache(boolean enableCache) {
		this.enableCache = enableCache;
	}
	/**
	 * Static and shared by all instances, guarded by its own monitor; insertion order keeps the
	 * oldest entries first, which the eviction loop relies on.
	 */
	private static final Map<Long , SessionDetailsCache> cache = new LinkedHashMap<Long , SessionDetailsCache>();
	/**
	 * Logout listener created at most once, on the first cache lookup after the shared caller
	 * exists.
	 */
	private static EventsListener eventsListener;
	private void saveSessionDetailsToCache(SessionDetails sessionDetails) {
		if(isEnableCache()){
			synchronized(cache){
				// Removing before putting moves a refreshed entry to the end of the insertion
				// order, keeping entries ordered by cache time.
				cache.remove(sessionDetails.getSessionId());
				cache.put(sessionDetails.getSessionId(), new SessionDetailsCache(sessionDetails));
			}
		}
	}
	/**
	 * 优先使用缓存中的会话详情实例。缓存中会将缓存时间超过有效期的数据直接删除。
	 * @param sessionId 会话编号。
	 * @return 会话详情。如果找不到，可为 null。
	 */
	private SessionDetails getSessionDetailsByCache(Long sessionId) {
		if(!isEnableCache())
			return null;
		SessionDetails sessionDetails = null;
		synchronized(cache){
			// Registers the listener only if a logout event condition is configured; the listener
			// is created even when none is.
			if(callerForCache!=null&&eventsListener==null){
				/* 监听登出事件，移除对应的缓存记录。 */
				eventsListener = new EventsListener() {
					@Override
					public void onEvent(Event event, ProcessorCallFuture future) {
						if(event.getClue()!=null){
							synchronized(cache){
								// Drops the entry keyed by the logout event's clue so a logged-out
								// session is not served from the cache.
								cache.remove(event.getClue());
							}
						}
					}
					@Override
					public void onStopListen(List<Event> conditions, EventsListener listenCallback, IdString idString) {
					}
				};
				final Event condition = UMSettings.getInstance().getLogoutEventCondition();
				if(condition!=null)
					callerForCache.listenEvents(condition, eventsListener);
			}
			if(isEnableCache()){
				/* 清除缓存时间超时的数据。 */
				Iterator<Map.Entry<Long, SessionDetailsCache>> it = cache.entrySet().iterator();
				// Walks from the oldest entry and stops at the first one still within the timeout,
				// since every later entry is newer; for example, with a one-minute timeout,
				// entries stored 90 s and 70 s ago are removed and the scan stops at one stored 30
				// s ago.
				for(; it.hasNext();){
					Map.Entry<Long, SessionDetailsCache> entry = it.next();
					if(System.currentTimeMillis() - entry.getValue().getCacheTime() > checkTimeout.asMillisecond())
						it.remove();
					else
						break;
				}
			}
			SessionDetailsCache cacheBean = cache.get(sessionId);
			if(cacheBean!=null){
				sessionDetails = cacheBean.getSessionDetails();
			}
		}
		return sessionDetails;
	}
	/**
	 * Shared caller created from the first request's caller and used to listen for logout events.
	 */
	private static ProcessorCaller callerForCache = null;
	/**
	 * Runs at the start of every session check; the creation of the shared caller is guarded by a
	 * double-checked lock on the cache monitor so only one is made.
	 */
	private void initCaller(ProcessorCaller caller) {
		// Applied to each request's caller, including those used by later processor calls in the
		// check.
		caller.setUseGlobalId(true);
		if(callerForCache == null){
			synchronized(cache){
				if(callerForCache == null){
					callerForCache = caller.createProcessorCaller();
				}
			}
		}
	}

}
