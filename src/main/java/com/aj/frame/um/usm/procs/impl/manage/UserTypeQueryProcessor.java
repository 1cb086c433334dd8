/*
 * Answers a query for user types: the UserType beans in the input act as filter examples, and an
 * optional PagingInfo bounds the page. Each matching row is cloned into the output. With no
 * examples, every UserType row is selected. The call only reads and does not manage its own
 * transaction.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 查询用户类型, 可按示例条件过滤并分页
 */
public class UserTypeQueryProcessor
        extends UserSessionDetailsModelProcessorAbstract {

    /**
     * 默认构建本同步Processor
     */
    public UserTypeQueryProcessor() {
    }

    /**
     * 构建一个Processor, 同时指定是否是异步Pricessor
     * 
     * @param isAsync 是否是异步Processor
     */
    public UserTypeQueryProcessor(boolean isAsync) {
        super(isAsync);
    }

    /** {@inheritDoc} */
    @Override
    public String[] supportClasses() {
        return new String[] {UserType.class.getName()};
    }

    /** {@inheritDoc} */
    @Override
    public String[] returnClasses() {
        return new String[] {UserType.class.getName()};
    }

    /** {@inheritDoc} */
    @Override
    public String explain() {
        return "用户模型.用户-会话详情模型.查询用户类型";
    }

    /** {@inheritDoc} */
    @Override
    protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
            HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql,
            Jsql slaveJsql, ProcessorCaller caller) {
        AJOutData outdata = null;
        // A null or empty list takes the unfiltered branch below, so sending no UserType returns
        // every type, paged when a PagingInfo is present.
        List<UserType> examples = indata.getDatas(UserType.class);
        PagingInfo pagingInfo = indata.getData(PagingInfo.class);
        outdata = indata.createAJOutData();
        List<UserType> types = null;
        if (examples != null && examples.size() >= 1) {
            // The whole list of example beans goes to where(). pagingInfo may be null, and in that
            // case null is what list receives.
            types = jsql.select().from(UserType.class).where(examples)
                    .list(pagingInfo);
        } else {
            types = jsql.select().from(UserType.class).list(pagingInfo);
        }

        Iterator<UserType> it = types.iterator();
        while (it.hasNext()) {
            UserType type = it.next();
            // Each row is cloned before it enters the output, so the caller receives copies rather
            // than the objects returned by the query.
            type = BeanUtil.clone(type);
            outdata.putData(type);
        }
        // The same PagingInfo object that was handed to list is sent back with the results, but
        // only when the caller supplied one.
        if (pagingInfo != null) {
            outdata.putData(pagingInfo);
        }
        return outdata;
    }

    /**
     * 当前处理器不托管事务
     */
    @Override
    public boolean isTransactionTrusteeship() {
        return false;
    }
}
