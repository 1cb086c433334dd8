/*
 * Filters each request by checking that its session id (the gid) maps to a session-details row in
 * the Normal state. If it does, the row's client IP and update time are refreshed, and the input
 * passes on unchanged. Otherwise the input is replaced by a session-expired output. A static
 * cache, shared by every instance, maps a session id to the row's objId. It is created lazily
 * under a lock, and a framework uninitialization callback logs its statistics and destroys it. Any
 * exception during the check is treated as an expired session.
 */
package com.aj.frame.um.usm.procs.impl.security;

import com.aj.frame.FrameUninitializationCallback;
import com.aj.frame.api.F;
import com.aj.frame.api.util.ObjectCache;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJData;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateConfiguration;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.net.TransportChannelInfo;
import com.aj.frame.processor.SessionCheckFilterProcessorAbstract;
import com.aj.frame.um.Ids;
import com.aj.frame.um.UMDefaults;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMProcessorIds;
import com.aj.frame.um.usm.beans.SessionDetails;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * 会话有效性检测.
 */
public class SessionCheckFilterProcessor extends SessionCheckFilterProcessorAbstract{
    private UMProcessorIds umProcIds;
    public UMProcessorIds getUmProcIds() {
        // Falls back to the framework default processor ids when none has been injected.
        return umProcIds == null ? UMDefaults.getUmProcIds() : umProcIds;
    }

    public void setUmProcIds(UMProcessorIds umProcIds) {
        this.umProcIds = umProcIds;
    }

    public SessionCheckFilterProcessor() {
    }

    public SessionCheckFilterProcessor(boolean async) {
        super(async);
    }

    public String[] supportClasses() {
        return anyClesses;
    }

    public String[] returnClasses() {
        return anyClesses;
    }

    public String explain() {
        return "用户模型.会话有效性检查";
    }

    private SessionFactory sessionFactory;
    public SessionFactory getSessionFactory() {
        // With no injected factory, each call builds a new HibernateConfiguration and asks it for
        // the default master session factory.
        return sessionFactory==null?new HibernateConfiguration().getDefaultMasterSessionFactory():sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private long checkTimeout=1000L;

    public long getCheckTimeout() {
        return checkTimeout;
    }

    public void setCheckTimeout(long checkTimeout) {
        this.checkTimeout = checkTimeout;
    }

    //session_id -> 会话详单objId 的缓存，首次使用时创建
    private static ObjectCache<Long> idCache;
    /**
     * Lock object guarding the lazy creation of the static idCache.
     */
    private static Object idCacheSync=new Object();
    /**
     * Registered only once, when getIdCache first creates the cache. At framework shutdown it logs
     * the cache counters and destroys the cache.
     */
    private static FrameUninitializationCallback uninitCallback = new FrameUninitializationCallback() {
        @Override
        public void uninitialize() {
            if(idCache!=null){
                ObjectCache.ObjectCacheInfo cacheInfo=idCache.getObjectCacheLoaderInfo();
                F.log().d(String.format("会话有效性检查缓存对象数:%d,缓存更新次数：%d,失效对象数量：%d,装载对象数量：%d,重新装载次数：%d"
                        ,cacheInfo.getCachedObjects(),cacheInfo.getCacheUpdateCount()
                        ,cacheInfo.getInvalidObjects(),cacheInfo.getLoadCount(),cacheInfo.getReloadCount()));
                idCache.destroy();
            }
        }
    };
    /**
     * The null check runs inside the lock, so concurrent first calls create exactly one cache and
     * register the callback once.
     */
    private ObjectCache<Long> getIdCache(){
        synchronized (idCacheSync) {
            if(idCache==null){
                idCache=new ObjectCache<Long>(Long.class);
                F.registUninitialization(uninitCallback);
            }
        }
        return idCache;
    }

    /**
     * 检查请求所带的会话ID是否对应有效的会话，无效则返回会话失效的输出数据
     */
    protected AJData sessionCheck(AJInData indata, ProcessorCaller caller) {
        // Makes the caller use the global id before any check runs.
        initCaller(caller);
        AJData ajdata = indata;
        //然后对session id 进行检查 ：
        //1,获取会话ID
        //2,获取对应的会话详单
        String gid = indata.getSessionData().getGid();//gid = sessionId
        // A null or empty gid skips the lookup and goes straight to the expired output at the
        // outer else.
        if (!(gid == null || gid.length() == 0)) {//是具备会话ID的登录请求
            Session session = null;
            try {
                // A non-numeric gid such as "abc" throws NumberFormatException here, which the
                // outer catch turns into a session-expired output.
                Long sessionId = Long.parseLong(gid);
                SessionFactory sf = getSessionFactory();
                if (sf != null) {
                    SessionDetails sd = null;
                    //先从缓存中查找会话详单的objId，没有则去数据库中查
                    ObjectCache<Long> cache = getIdCache();
                    // A null bean or a null object both count as a cache miss and lead to the
                    // database query.
                    ObjectCache.CacheBean bean = cache.load(sessionId);
                    Long objId = bean==null?null:(Long) bean.getObject();
                    if (objId==null) {
                        //1,缓存中不存在： 直接从数据库中装载-只缓存objId，减少内存
                        session = sf.openSession();
                        Jsql jsql = new Jsql(session);
                        //如果多个则按创建的时间逆序取最新的；
                        SessionDetails example = new SessionDetails();
                        example.setSessionId(sessionId);
                        PagingInfo pageInfo = new PagingInfo();
                        // Sorting by createTime descending puts the newest matching row first, so
                        // index 0 is the latest session for this id.
                        pageInfo.setOrderPropertyNames(new String[]{"createTime"});
                        pageInfo.setOrderType(PagingInfo.OrderType.DESC);
                        List<SessionDetails> sds = jsql.select().from(SessionDetails.class).where(example).list(pageInfo);
                        if (sds != null && sds.size() > 0) {
                            //即使有重复条目，这里也取第一条
                            sd = sds.get(0);
                        }
                    }else{
                        //2,缓存中存在：则按objId直接装载对象
                        session = sf.openSession();
                        try {
                            // If load throws, get is tried instead. The get call returns null for
                            // a missing row, and that null then takes the expired branch.
                            sd=session.load(SessionDetails.class,objId);
                        } catch (Exception e) {
                            sd=session.get(SessionDetails.class,objId);//load失败时改用get
                        }
                    }
                    //找到会话详单则不论是否失效，都更新缓存
                    if (sd != null) {
                        // The cache is updated even for a row that is not Normal, so later checks
                        // of the same id load by objId instead of querying again.
                        cache.update(sessionId, sd.getObjId());
                    }
                    //生效检测
                    if (sd != null && sd.getState().byteValue()==UMObjectStates.Normal) {//session 正常：允许通过
                        TransportChannelInfo channelInfo = new TransportChannelInfo(indata.getSessionData().getCi());
                        //以后的每次验证都重置session的ip为当前的IP
                        sd.setSessionIp(channelInfo.getClientAddress());
                        sd.setUpdateTime(F.getSystemTimeFactory().now());
                        // The refreshed row is written in its own transaction on the session
                        // opened above. The finally block closes that session afterwards.
                        session.beginTransaction();
                        session.update(sd);
                        session.getTransaction().commit();
                    } else {//session 失效
                        // When no row was found, the message gets an empty cause; otherwise it
                        // gets the row's delete causation.
                        ajdata = indata.createAJOutData(Ids.Um.Errors.会话已经失效_s.format(sd==null?"":sd.getDeleteCausation()));
                    }
                }else{
                    // In this branch ajdata is still the input, so the request passes without a
                    // session check.
                    F.log().w(String.format("会话有效性检查滤镜处理器'%s'没有配置有效的会话工厂，无法执行会话有效性检查",getClass().getName()));
                }
            } catch (Exception e) {
                // This also covers a failed update or commit, so a Normal session whose refresh
                // fails is still reported as expired.
                F.log().w(String.format("会话有效性检查出错，按会话失效处理 - %s", e));
                ajdata = indata.createAJOutData(Ids.Um.Errors.会话已经失效_s.format(""));
            } finally {
                // The session stays null when an exception occurs before a session is opened, such
                // as a parse failure or a cache error.
                if (session!=null) {
                    session.close();
                }
            }
        } else {//不是具备有效session的重登录请求，则不允许通过
            ajdata = indata.createAJOutData(Ids.Um.Errors.会话已经失效_s.format(""));
        }
        return ajdata;
    }

    private void initCaller(ProcessorCaller caller){
        caller.setUseGlobalId(true);
    }
}
