/*
 * Deletes the user types matched by the UserType examples in the input, together with their links
 * to users. Every example must carry an objId; if one lacks it, the call stops with an error
 * before anything is deleted. Link rows in UserTypeOfUser are removed first through a subquery on
 * the same examples, and then the UserType rows themselves. The processor returns no data beans
 * and manages its transaction.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

/**
 * 用户删除用户类型
 */
public class UserTypesDeleteProcessor
        extends UserSessionDetailsModelProcessorAbstract {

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
        return "用户模型.用户-会话详情模型.删除用户类型";
    }

    /** {@inheritDoc} */
    @Override
    protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
            HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql,
            Jsql slaveJsql, ProcessorCaller caller) {
        AJOutData outdata = null;
        List<UserType> typeExamples = indata.getDatas(UserType.class);
        if (typeExamples != null && typeExamples.size() >= 1) {
            Iterator<UserType> it = typeExamples.iterator();
            // This is a validation pass over all examples. The first example without an objId sets
            // the error and ends the loop, so no delete runs for that call.
            while (it.hasNext()) {
                UserType type = it.next();
                if (type.getObjId() == null) {
                    outdata = indata.createAJOutData(
                            com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s
                                    .format(Ids.Um.Strings.必须指定有效的用户组分类标签));
                    break;
                }
            }
            // Reached only when every example carries an objId.
            if (outdata == null) {
                //先删除用户类型和用户的关联关系
                jsql.delete(UserTypeOfUser.class).where("userTypeId")
                        .in(jsql.select(Long.class, "objId").from(UserType.class)
                                .where(typeExamples))
                        .executeUpdate();
                // This must run second. If the types were removed first, the subquery that selects
                // their objIds would find no rows, and their links to users would be left behind.
                jsql.delete(UserType.class).where(typeExamples).executeUpdate();
                outdata = indata.createAJOutData();
            }
        } else {
            // A missing or empty example list produces the generic invalid-bean error with an
            // empty argument.
            outdata = indata.createAJOutData(
                    com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s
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
