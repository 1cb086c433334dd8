/*
 * Looks up the user groups and the user types linked to one user. The input User must carry an
 * objId. The user is reloaded by that id and must have a state at or above UMObjectStates.Normal,
 * otherwise an error result is returned. Groups are found through a subquery over UserOfUserGroup
 * link rows and types through one over UserTypeOfUser rows, and both lists go into the same
 * output. The call only reads and does not manage its transaction.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;

import java.util.List;

/**
 * 查询一个用户所具有的用户组和用户类型
 */
public class UserTypesAndGroupsOfUserQueryProcessor
        extends UserSessionDetailsModelProcessorAbstract {

    /**
     * 默认构建非异步Processor
     */
    public UserTypesAndGroupsOfUserQueryProcessor() {
    }

    /**
     * 构建一个Processor ,同时指定是否是异步Processor
     * 
     * @param isAsync 是否异步
     */
    public UserTypesAndGroupsOfUserQueryProcessor(boolean isAsync) {
        super(isAsync);
    }

    /** {@inheritDoc} */
    @Override
    public String[] supportClasses() {
        return new String[] {User.class.getName()};
    }

    /** {@inheritDoc} */
    @Override
    public String[] returnClasses() {
        return new String[] {UserType.class.getName(),
                UserGroup.class.getName()};
    }

    /** {@inheritDoc} */
    @Override
    public String explain() {
        return "用户模型.用户-会话详情模型.查询用户的用户组和用户类型";
    }

    /** {@inheritDoc} */
    @Override
    protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
            HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql,
            Jsql slaveJsql, ProcessorCaller caller) {
        AJOutData outdata = null;
        User user = indata.getData(User.class);
        // Only the objId of the incoming bean is used; all its other fields are replaced by the
        // stored row fetched next.
        if (user != null && user.getObjId() != null) {
            user = jsql.get(User.class, user.getObjId());
            // A missing user, a null state and a state below Normal all produce the same
            // user-not-found error.
            if (user != null && user.getState() != null
                    && user.getState() >= UMObjectStates.Normal) {
                outdata = indata.createAJOutData();
                // Selects each UserGroup whose objId appears among the userGroupId values of the
                // UserOfUserGroup rows that match an example built from the loaded user.
                List<UserGroup> groups = jsql.select().from(UserGroup.class)
                        .where("objId")
                        .in(jsql.select(Long.class, "userGroupId")
                                .from(UserOfUserGroup.class)
                                .where(new UserOfUserGroup(user))).list();
                outdata.putDatas(groups);
                // Types follow the same pattern: UserType rows whose objId appears as userTypeId
                // in UserTypeOfUser rows matching this user. Either list may be empty.
                List<UserType> types = jsql.select().from(UserType.class)
                        .where("objId")
                        .in(jsql.select(Long.class, "userTypeId")
                                .from(UserTypeOfUser.class)
                                .where(new UserTypeOfUser(user))).list();
                outdata.putDatas(types);
            } else {
                outdata = indata.createAJOutData(Ids.Um.Errors.用户不存在);
            }
        } else {
            // Reached when the input has no User or its objId is null; the generic invalid-bean
            // error is formatted with an empty string.
            outdata = indata.createAJOutData(
                    com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s
                            .format(""));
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
