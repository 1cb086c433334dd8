/*
 * Adds the current user to the group named by the input's id. The membership row takes the group's
 * new-user state, or Normal when that is unset. If that state is not Normal, the result is a
 * warning saying the request awaits confirmation.
 */
package com.aj.frame.um.usm.procs.impl.client;

import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.usm.util.UsmUtil;

import java.util.List;

/**
 * 加入用户组处理器
 * <p>
 * <br>
 * 处理详述:
 * 1.将当前用户加入用户组，状态取用户组的新用户状态
 * 2.状态不为已通过时返回等待确认的警告
 * <p><br>
 * 
 * @see com.aj.frame.beans.AJInData
 * @see com.aj.frame.beans.AJOutData
 * 
 * @input UserGroup 必须要有属性ID
 * @output null
 */
public class UserGroupJoinProcessor extends UserSessionDetailsModelProcessorAbstract {

    public UserGroupJoinProcessor() {
    }

    public UserGroupJoinProcessor(boolean async) {
        super(async);
    }

    @Override
    public String[] supportClasses() {
        return new String[]{UserGroup.class.getName()};
    }

    @Override
    public String[] returnClasses() {
        return nullClesses;
    }

    @Override
    public String explain() {
        return "用户模型.用户-会话详情模型.加入用户组";
    }

    @Override
    public boolean isTransactionTrusteeship() {
        return true;
    }

    @Override
    protected AJOutData executeCall(AJInData indata, List<Processor> nexts
            , HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
        AJOutData outdata = null;
        UserGroup example = indata.getData(UserGroup.class);
        // A missing bean or id, an unknown group, or a group whose state is below Normal all
        // return the generic invalid-bean error.
        if (example == null || example.getObjId() == null) {
            outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
        } else {
            UserGroup group = jsql.get(UserGroup.class, example.getObjId());
            if (group == null || group.getState() < UMObjectStates.Normal) {
                outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
            } else {
                User curUser = UsmUtil.getCurrentUser(indata.getSessionData(), jsql);
                // The membership is built from the session's current user and the loaded group.
                // The shown code does not check whether that user is already a member.
                UserOfUserGroup uoug = new UserOfUserGroup(curUser, group);
                uoug.setState(
                    group.getNewUserState() == null ? UMObjectStates.Normal : group.getNewUserState()
                );
                jsql.save(uoug);

                // Any state other than Normal means approval is pending. The row is already saved,
                // and the caller gets the warning id with the awaiting-confirmation text.
                if(uoug.getState() != UMObjectStates.Normal) {
                    outdata = indata.createAJOutData(Ids.Ajf.Errors.警告, com.aj.frame.um.Ids.Um.Strings.已申请等待确认);
                }
            }
            // Without an error or a warning, the result is a plain success.
            if (outdata == null) {
                outdata = indata.createAJOutData();
            }
        }
        return outdata;
    }

}
