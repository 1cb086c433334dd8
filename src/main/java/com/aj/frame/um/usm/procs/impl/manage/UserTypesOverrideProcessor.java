/*
 * Updates existing user types with one merge per UserType bean in the input. Each bean is checked
 * against its stored row by objId; a missing row, or one whose state is below Normal, ends the
 * call with an error. Before merging, appSn and createTime are copied from the stored row, and so
 * is the state when the incoming one is absent or below Normal. The processor returns no data
 * beans and manages its transaction.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

/**
 * 更新用户类型相关操作的Processor
 */
public class UserTypesOverrideProcessor
        extends UserSessionDetailsModelProcessorAbstract {

    /**
     * 默认构建用户类型更新Processor组件,并指定是同步Processor
     */
    public UserTypesOverrideProcessor() {
    }

    /**
     * 构建用户类型更新Processor组件,并指定是否是异步Processor
     * 
     * @param isAsync 是否是异步Processor
     */
    public UserTypesOverrideProcessor(boolean isAsync) {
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
        return nullClesses;
    }

    /** {@inheritDoc} */
    @Override
    public String explain() {
        return "用户模型.用户-会话详情模型.更新用户类型";
    }

    /** {@inheritDoc} */
    @Override
    protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
            HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql,
            Jsql slaveJsql, ProcessorCaller caller) {
        AJOutData outdata = null;
        List<UserType> examples = indata.getDatas(UserType.class);
        if (examples != null && examples.size() >= 1) {
            Iterator<UserType> it = examples.iterator();
            UserType oldType = null;
            while (it.hasNext()) {
                UserType type = it.next();
                // The stored row is loaded both to validate the update and to supply the fields
                // the caller is not allowed to change.
                oldType = jsql.get(UserType.class, type.getObjId());
                // Beans earlier in the list have already been merged by the time this check stops
                // the loop.
                if (oldType == null || oldType.getState() < UMObjectStates.Normal) {
                    outdata = indata.createAJOutData(
                            Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s
                                    .format(""));
                    break;
                }
                if (type.getState() == null || type.getState() < UMObjectStates.Normal) { //如果前端Bean没有指定状态则,沿用已有的
                    // Example: if the incoming state is null or below Normal and the stored state
                    // is Normal, the bean is merged with Normal. Because the stored state has
                    // already passed the check above, this path cannot lower a state below Normal.
                    type.setState(oldType.getState());
                }
                // Caller-supplied appSn and createTime are replaced by the stored values, so an
                // update cannot move a type to another application or rewrite its creation time.
                type.setAppSn(oldType.getAppSn());
                type.setCreateTime(oldType.getCreateTime());
                // All other fields are merged as the caller sent them.
                jsql.merge(type);
            }
            if (outdata == null) {
                outdata = indata.createAJOutData();
            }
        } else {
            // A missing or empty list produces the generic invalid-bean error with an empty
            // argument.
            outdata = indata.createAJOutData(
                    Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s
                            .format(""));
        }

        return outdata;
    }

    /**
     * 当前处理器托管事务
     */
    @Override
    public boolean isTransactionTrusteeship() {
        return true;
    }

}
