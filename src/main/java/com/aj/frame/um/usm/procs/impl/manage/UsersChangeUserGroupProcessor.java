/*
 * Moves one or more users from one user group to another. The input must hold exactly two
 * UserGroup beans, the first taken as the current group and the second as the new one, plus at
 * least one User with an objId. Both groups are reloaded by id and must exist. For each user, the
 * link to the current group is deleted and a link to the new group is saved with the new group's
 * newUserState, or Normal when that is null. The processor manages its transaction and returns no
 * data beans.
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
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;

import java.util.Iterator;
import java.util.List;

/**
 * 变更用户所属的用户组: 先删除用户和当前用户组的关系,
 * 如果没有删除任何记录, 则交换当前用户组和新用户组后再删除一次,
 * 然后建立用户和新用户组的关系数据。
 * 需要传入的数据为两个用户组(当前用户组, 新用户组), 一个或者多个用户User
 */
public class UsersChangeUserGroupProcessor
        extends UserSessionDetailsModelProcessorAbstract {

    /**
     * 默认构建非异步的Processor
     */
    public UsersChangeUserGroupProcessor() {
    }

    /**
     * 构建用户组变更Processor组件,同时指定是同步还是异步
     * 
     * @param asyn 是否异步Processor
     */
    public UsersChangeUserGroupProcessor(boolean asyn) {
        super(asyn);
    }

    /** {@inheritDoc} */
    @Override
    public String[] supportClasses() {
        return new String[] {UserGroup.class.getName(), User.class.getName()};
    }

    /** {@inheritDoc} */
    @Override
    public String[] returnClasses() {
        return nullClesses;
    }

    /** {@inheritDoc} */
    @Override
    public String explain() {
        return "用户模型.用户-会话详情模型.更换用户所属用户组";
    }

    /** {@inheritDoc} */
    @Override
    protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
            HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql,
            Jsql slaveJsql, ProcessorCaller caller) {
        AJOutData outdata = null;
        List<User> users = indata.getDatas(User.class);
        List<UserGroup> groups = indata.getDatas(UserGroup.class);
        // Any number of groups other than two, or no users, produces the invalid-bean error. The
        // order of the groups list decides which group is current and which is new.
        if (users != null && users.size() >= 1 && groups != null
                && groups.size() == 2) {
            String curAppSn = UMSettings.getInstance()
                    .getCurrentApplicationSn();
            UserGroup nowGroup = jsql.get(UserGroup.class,
                    groups.get(0).getObjId());
            UserGroup newGroup = jsql.get(UserGroup.class,
                    groups.get(1).getObjId());
            // When this error is set, the user loop below never starts, because it runs only while
            // outdata is null.
            if (nowGroup == null || newGroup == null) {
                outdata = indata.createAJOutData(Ids.Um.Errors.用户组不存在);
            }

            Iterator<User> uit = users.iterator();
            while (outdata == null && uit.hasNext()) {
                User user = uit.next();
                // Users earlier in the list have already been moved when a user without an objId
                // stops the loop.
                if (user.getObjId() == null) {
                    outdata = indata.createAJOutData(Ids.Um.Errors.用户不存在);
                    break;
                }
                //首先删除用户和当前用户组的关系
                UserOfUserGroup example = new UserOfUserGroup(user, nowGroup);
                // executeUpdate returns the number of link rows removed, and that count is used
                // next to detect a user who was not in the current group.
                int removes = jsql.delete(UserOfUserGroup.class).where(example)
                        .executeUpdate();
                if (removes < 1) { //没有删除任何数据
                    // The swap changes nowGroup and newGroup for the rest of the loop, so later
                    // users also see the swapped roles. Example: groups A then B, with user 1 only
                    // in B. No link to A is removed, the roles swap, the B link is deleted and
                    // user 1 is linked to A; user 2 then starts with B as the current group.
                    UserGroup tmp = nowGroup;
                    nowGroup = newGroup;
                    newGroup = tmp;
                    // Only the group id of the existing example changes; its user part stays the
                    // same.
                    example.setUserGroupId(nowGroup.getObjId());
                    //则将新用户组作为当前用户组,将当前用户组作为新用户组继续处理删除关系操作
                    jsql.delete(UserOfUserGroup.class).where(example)
                            .executeUpdate();
                }
                // A link is saved even when neither delete removed anything. A user who was in
                // neither group therefore ends up in the group originally given as current.
                UserOfUserGroup newUoug = new UserOfUserGroup(user, newGroup);
                // The link takes the target group's newUserState, falling back to Normal when that
                // is null.
                newUoug.setState(newGroup.getNewUserState() == null ? UMObjectStates.Normal
                        : newGroup.getNewUserState());
                // Each new link is bound to the application that UMSettings reported when the call
                // started.
                newUoug.setAppSn(curAppSn);
                jsql.save(newUoug);
            }
            if (outdata == null) {
                outdata = indata.createAJOutData();
            }
        } else {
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
