/*
 * Deletes the users picked out by example User beans, by membership in the given user types and
 * groups, and by an extended query, all ANDed into one Jsql query. With no PagingInfo it counts
 * the matches and then keeps deleting from the first page of 50 until the matches run out or a
 * deletion fails. With a PagingInfo it deletes only that page and returns the adjusted paging
 * data. Each user is removed in its own transaction by deleteUser, which calls removeUser and then
 * the account-unregister processor, and commits only if both succeed. Each deleted user is
 * returned as a partial result with its passwords cleared, and a warning is set if fewer users
 * were deleted than were matched.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.F;
import com.aj.frame.api.Ids;
import com.aj.frame.api.util.Date;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.ExtQueryConditions;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.event.beans.Event;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 删除用户<br>
 * <ol>
 * <li>支持的业务Bean。
 * <ol>
 * <li>{@link User} 提供的条件数据中的非 <code>null</code> 属性作为查询条件。
 * <li>{@link UserType} 用同一用户类型的用户将被删除。<b><code>null</code>无该条件数据将被忽略</b>。
 * <li>{@link UserGroup} 用同一用户组的用户将被删除。<b><code>null</code>无该条件数据将被忽略</b>。
 * <li>{@link ExtQueryConditions} 样例类为{@link User}的扩展查询条件
 * <li>{@link PagingInfo} 指定时只删除该页的用户，并返回更新后的分页信息
 * <li>其他非支持对象将被忽略。
 * </ol>
 * <li>返回参数：逐个部分返回成功删除的用户
 * <li>事务控制：非托管
 * </ol>
 */
public class UsersDeleteProcessor extends
        UserSessionDetailsModelProcessorAbstract {

    public UsersDeleteProcessor() {
    }

    public UsersDeleteProcessor(boolean async) {
        super(async);
    }

    /**
     * 事务控制：非托管
     * 
     * @see com.aj.frame.db.hibernate.HibernateProcessorAbstract#isTransactionTrusteeship()
     */
    @Override
    public boolean isTransactionTrusteeship() {
        // Returning false makes this processor run its own transactions: deleteUser begins,
        // commits or rolls back one transaction per user.
        return false;
    }

    @Override
    public boolean isTakeOverNextTransaction() {
        return true;
    }

    /**
     * @see com.aj.frame.processor.Processor#supportClasses()
     */
    @Override
    public String[] supportClasses() {
        // Only User is declared, yet executeCall also reads UserType, UserGroup,
        // ExtQueryConditions and PagingInfo from the data list.
        return new String[] { User.class.getName() };
    }

    /**
     * @see com.aj.frame.processor.Processor#returnClasses()
     */
    @Override
    public String[] returnClasses() {
        return nullClesses;
    }

    /**
     * @see com.aj.frame.processor.Processor#explain()
     */
    @Override
    public String explain() {
        return "用户模型.用户-会话详情模型.删除用户";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
            HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql,
            Jsql slaveJsql, ProcessorCaller caller) {
        List<Object> datas = indata.getDatas();
        List<User> userExamples = new ArrayList<User>();
        List<UserType> typeExamples = new ArrayList<UserType>();
        List<UserGroup> groupExamples = new ArrayList<UserGroup>();
        ExtQueryConditions<User> extQueryConditions = null;
        PagingInfo pagingInfo = null;
        Iterator<Object> it = datas.iterator();
        while (it.hasNext()) {
            Object data = it.next();
            // Users, types and groups are collected into lists. Only the first usable
            // ExtQueryConditions and the first PagingInfo are kept, and any other object is
            // ignored.
            if (data instanceof User) {
                userExamples.add((User) data);
            } else if (data instanceof UserType) {
                typeExamples.add((UserType) data);
            } else if (data instanceof UserGroup) {
                groupExamples.add((UserGroup) data);
            } else if (extQueryConditions == null
                    && data instanceof ExtQueryConditions<?>) {
                Class<?> ecls = ((ExtQueryConditions<User>) data)
                        .examplesClass();
                // An ExtQueryConditions with a null examples class or a class other than User is
                // skipped. Because extQueryConditions then stays null, a later one in the list can
                // still be taken.
                if (ecls != null && ecls.equals(User.class)) {
                    extQueryConditions = (ExtQueryConditions<User>) data;
                }
            } else if (pagingInfo == null && data instanceof PagingInfo) {
                pagingInfo = (PagingInfo) data;
            }
        }
        AJOutData outdata = null;
        // A PagingInfo on its own is not a condition. With none of the four conditions, an error
        // is returned and the database is not touched.
        if (userExamples.size() < 1 && typeExamples.size() < 1
                && groupExamples.size() < 1 && extQueryConditions == null) {
            outdata = indata.createAJOutData(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s
                    .format(""));
        } else {
            // If the future is not executing, outdata stays null and the method returns null.
            if (thisFuture.isExecuting()) {
                Jsql.Logic<User, User> logic = null;
                // The conditions are chained in a fixed order: the extended query, then group
                // membership, then type membership, then the user examples. Each step either
                // starts the query from User or adds to it with and.
                if (extQueryConditions != null) {
                    logic = jsql.select().from(User.class)
                            .where(extQueryConditions);
                }
                if (groupExamples.size() > 0) {
                    Jsql.Condition<User, User> condition = null;
                    if (logic == null) {
                        condition = jsql.select().from(User.class)
                                .where("objId");
                    } else {
                        condition = logic.and("objId");
                    }
                    // This keeps users whose objId appears as userId in UserOfUserGroup rows whose
                    // userGroupId is the objId of a group matching groupExamples.
                    logic = condition
                            .in(jsql
                                    .select(Long.class,
                                            "userId")
                                    .from(UserOfUserGroup.class)
                                    .where("userGroupId")
                                    .in(jsql.select(Long.class, "objId")
                                            .from(UserGroup.class)
                                            .where(groupExamples)));
                }
                if (typeExamples.size() > 0) {
                    Jsql.Condition<User, User> condition = null;
                    if (logic == null) {
                        condition = jsql.select().from(User.class)
                                .where("objId");
                    } else {
                        condition = logic.and("objId");
                    }
                    // This applies the same membership filter as for groups, but through
                    // UserTypeOfUser rows and the UserType examples.
                    logic = condition
                            .in(jsql
                                    .select(Long.class,
                                            "userId")
                                    .from(UserTypeOfUser.class)
                                    .where("userTypeId")
                                    .in(jsql.select(Long.class, "objId")
                                            .from(UserType.class)
                                            .where(typeExamples)));
                }
                if (userExamples.size() > 0) {
                    if (logic == null) {
                        logic = jsql.select().from(User.class)
                                .where(userExamples);
                    } else {
                        logic.and(userExamples);
                    }
                }
                outdata = indata.createAJOutData();
                // usersNumber stays -1 when paged mode finds no users. Then deletedCount (0) is
                // not less than it, so the result is a success with progress 10000, the same as
                // when the count is 0.
                int usersNumber = -1;
                int deletedCount = 0;
                int progress = 0;
                // This holds a clone of the user whose deletion failed. The clone is reported back
                // with the warning.
                User lastDelingUser = null;
                if (pagingInfo == null) {
                    // The total is counted once, up front, and serves as the progress denominator
                    // for the whole run.
                    usersNumber = logic.count();
                    if (usersNumber > 0) {
                        int pageSize = 50;
                        boolean isFailed = false;
                        // 已删除的用户不再出现在结果中，因此每次都取第一页
                        for (;;) {
                            // A fresh PagingInfo is made for each pass. The loop's end test reads
                            // the total size that this pass's list call leaves on it.
                            pagingInfo = new PagingInfo(pageSize);
                            List<User> users = logic.list(pagingInfo);
                            if (users != null && users.size() > 0) {
                                Iterator<User> uit = users.iterator();
                                while (uit.hasNext()) {
                                    User delingUser = uit.next();
                                    // The first failed deletion stops this page, marks the run as
                                    // failed, and records a copy of that user.
                                    if (!deleteUser(indata, thisFuture, jsql,
                                            caller, delingUser)) {
                                        isFailed = true;
                                        lastDelingUser = BeanUtil
                                                .clone(delingUser);
                                        break;
                                    } else {
                                        ++deletedCount;
                                    }
                                    // Cancellation is checked after each user, so a stop takes
                                    // effect between users and never partway through one.
                                    if (!thisFuture.isExecuting()) {
                                        break;
                                    }
                                }
                            }
                            if (!thisFuture.isExecuting()) {
                                break;
                            }
                            // Progress is in hundredths of a percent, where 10000 means done. For
                            // example, 25 deleted of 200 gives 25*10000/200 = 1250.
                            progress = deletedCount * 10000 / usersNumber;
                            thisFuture.updateProgress(progress);
                            // The loop ends on failure, when no total is known, or when the total
                            // fits in one page. For example, with 120 matches the passes see
                            // totals 120, 70 and 20, and it stops after the third.
                            if (isFailed || pagingInfo.getTotalSize() == null
                                    || pagingInfo.getTotalSize().intValue() <= pageSize) {
                                break;
                            }
                        }
                    }
                } else {
                    // Paged mode deletes only the requested page, and progress is measured against
                    // that page's size.
                    List<User> users = logic.list(pagingInfo);
                    if (users != null && users.size() > 0) {
                        usersNumber = users.size();
                        Iterator<User> uit = users.iterator();
                        while (uit.hasNext()) {
                            User delingUser = uit.next();
                            if (!deleteUser(indata, thisFuture, jsql, caller,
                                    delingUser)) {
                                lastDelingUser = BeanUtil.clone(delingUser);
                                break;
                            } else {
                                ++deletedCount;
                            }
                            progress = deletedCount * 10000 / usersNumber;
                            thisFuture.updateProgress(progress);
                            if (!thisFuture.isExecuting()) {
                                break;
                            }
                        }
                    }
                    // The caller's paging data is adjusted for the deleted rows. The total is
                    // reduced, but not below 0, the page count is recomputed by ceiling division,
                    // and pageNo is pulled back to the last page. For example, total 105, size 50,
                    // 50 deleted gives total 55 and (55+49)/50 = 2 pages, so page 3 becomes 2.
                    if (deletedCount > 0 && pagingInfo.getTotalSize() != null) {
                        if (pagingInfo.getTotalSize().intValue() >= deletedCount) {
                            pagingInfo.setTotalSize(pagingInfo
                                    .getTotalSize().intValue()
                                    - deletedCount);
                        } else {
                            pagingInfo.setTotalSize(0);
                        }
                        pagingInfo.setTotalPageNumber((pagingInfo
                                .getTotalSize()
                                + pagingInfo.getPageSize()
                                - 1) / pagingInfo.getPageSize());
                        if (pagingInfo.getPageNo() != null
                                && pagingInfo.getPageNo() > pagingInfo
                                        .getTotalPageNumber()) {
                            pagingInfo.setPageNo(pagingInfo
                                    .getTotalPageNumber());
                        }
                    }
                    // The PagingInfo is returned in paged mode even when no user was deleted.
                    outdata.putData(pagingInfo);
                }
                // A failure, or a stop before all matches were deleted, leaves deletedCount short
                // of usersNumber and produces the warning. The failing user, if any, is appended
                // with both passwords cleared.
                if (deletedCount < usersNumber) {
                    outdata.setCode(Ids.Ajf.Errors.警告.getId());
                    outdata.setMessage(com.aj.frame.um.Ids.Um.Strings.部分用户未能成功注销
                            .getString());
                    if (lastDelingUser != null) {
                        lastDelingUser.setLoginPwd(null);
                        lastDelingUser.setAppPwd(null);
                        outdata.putData(lastDelingUser);
                    }
                } else {
                    // On completion the final progress of 10000 is reported explicitly, since
                    // integer division may have left the last update short.
                    thisFuture.updateProgress(10000);
                }
            }
        }
        return outdata;
    }

    /**
     * Deletes one user in its own transaction and returns true only if the local removal and the
     * account unregistration both succeed. Cancellation is disabled for the whole attempt and
     * re-enabled in finally, whatever the outcome.
     */
    private boolean deleteUser(AJInData indata,
            HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
            Jsql jsql, ProcessorCaller caller, User user) {
        boolean isFailed = false;
        try {
            // If the future is no longer executing, the attempt counts as a failure without
            // opening a transaction.
            if (thisFuture.disableCancel().isExecuting()) {
                // 开启事务
                jsql.beginTransaction();
                removeUser(indata, jsql, caller, user);
                // The account is unregistered synchronously after the local deletes but before the
                // commit. A non-success code therefore rolls back the local removal.
                AJOutData outdata = caller
                        .callWait(new AJInData(
                                getProcessorId(),
                                getUmProcIds()
                                        .getAccountUnregistProcId(),
                                UMSettings.getInstance()
                                        .getCurrentApplication(),
                                new Account(user.getAccountId())));
                // Any exception from removeUser or the call ends up in the catch below. It is
                // logged with the user name and turned into a failure.
                if (outdata.getCode() == Ids.Ajf.Errors.成功.getId()) {
                    jsql.commit();
                    User retUser = BeanUtil.clone(user);
                    retUser.setLoginPwd(null);
                    retUser.setAppPwd(null);
                    // The partial result carries a copy of the user with its passwords cleared,
                    // under the code meaning that more data will follow.
                    thisFuture.returnPartial(indata.createAJOutData(
                            Ids.Ajf.Errors.后续数据待返回, retUser));
                } else {
                    F.log()
                            .e(String
                                    .format("调用帐户中心服务的'%s'处理器注销用户'%s'的帐户时返回%d错误：%s",
                                            getUmProcIds()
                                                    .getAccountUnregistProcId(),
                                            user.getUserName(),
                                            outdata.getCode(),
                                            outdata.getMessage()));
                    isFailed = true;
                }
            } else {
                isFailed = true;
            }
        } catch (Exception e) {
            F.log().e(
                    String.format("注销用户'%s'时出现%s异常：%s", user.getUserName(), e
                            .getClass().getName(), e.getMessage()), e);
            isFailed = true;
        } finally {
            // Errors from the rollback are swallowed so that enableCancel still runs and the
            // original outcome is returned.
            if (isFailed) {
                try {
                    jsql.rollback();
                } catch (Exception e) {
                }
            }
            thisFuture.enableCancel();
        }
        return !isFailed;
    }

    /**
     * Runs inside deleteUser's open transaction. Any exception it throws propagates back and
     * causes a rollback.
     */
    @SuppressWarnings("unchecked")
    private void removeUser(AJInData indata, Jsql jsql, ProcessorCaller caller,
            User user) throws Exception {
        // If next processors are set, only the first is called, with a password-stripped copy of
        // the user, and its result is awaited. A non-success code throws before any local row is
        // deleted.
        if (this.getNexts() != null && this.getNexts().size() > 0) {
            Processor next = this.getNexts().get(0);
            User userCopy = BeanUtil.clone(user);
            userCopy.setLoginPwd(null);
            userCopy.setAppPwd(null);
            AJInData nextIndata = indata
                    .createAJInData(indata.getSourceProcessorId(),
                            indata.getTargetProcessorId(), userCopy);
            AJOutData outdata = next.call(nextIndata, null).waitResult(-1L);
            if (outdata.getCode() != Ids.Ajf.Errors.成功.getId()) {
                throw new Exception(outdata.getMessage());
            }
        }
        SessionDetails rsdExample = new SessionDetails(user);
        /*
         * 删除用户所有相关会话详情
         */
        List<SessionDetails> sds = null;
        // Sessions are read before they are removed only when a logout event is configured,
        // because one event per session is sent afterwards.
        if (UMSettings.getInstance().getLogoutEvent() != null) {
            sds = jsql.select().from(SessionDetails.class).where(rsdExample)
                    .list();
        }
        Jsql.Delete deleter = jsql.createDeleter();
        // When the deleter supports logical deletion, sessions are marked Removed with a cause
        // instead of having their rows deleted.
        if (deleter.isEnableLogicalization()) {
            SessionDetails sdRemove = new SessionDetails();
            sdRemove.setState(UMObjectStates.Removed);
            sdRemove.setDeleteCausation(com.aj.frame.um.Ids.Um.Strings.当前用户已经被注销.toString());
            jsql.update(SessionDetails.class).set(sdRemove).where(rsdExample)
                    .executeUpdate();
        } else {
            deleter.delete(SessionDetails.class).where(rsdExample)
                    .executeUpdate();
        }
        /*
         * 发送注销事件
         */
        if (sds != null && sds.size() > 0) {
            Iterator<SessionDetails> sdit = sds.iterator();
            Date now = new Date();
            while (sdit.hasNext()) {
                SessionDetails sd = sdit.next();
                // The configured Event object is reused and changed for each session. Each send
                // carries that session's id as its clue, and all sends share one timestamp.
                final Event event = UMSettings.getInstance().getLogoutEvent();
                event.setClue(sd.getSessionId());
                event.setSentTime(now);
                event.setSender(this.getClass().getName());
                caller.sendEvent(event);
            }
        }
        /*
         * 删除用户与用户类型的关联关系
         */
        jsql.delete(UserTypeOfUser.class).where(new UserTypeOfUser(user))
                .executeUpdate();
        /*
         * 删除用户与用户组的关联关系
         */
        jsql.delete(UserOfUserGroup.class).where(new UserOfUserGroup(user))
                .executeUpdate();
        /*
         * 删除用户的自用户组相关信息
         */
        UserGroup ownerExample = new UserGroup();
        // For groups the user owns, their membership rows are deleted first and the groups
        // themselves afterwards, so no membership row is left pointing at a deleted group.
        ownerExample.setOwnerUserId(user.getObjId());
        jsql.delete(UserOfUserGroup.class)
                .where("userGroupId")
                .in(jsql.select(Long.class, "objId")
                        .from(UserGroup.class).where(ownerExample))
                .executeUpdate();
        jsql.delete(UserGroup.class).where(ownerExample).executeUpdate();
        /*
         * 删除用户
         */
        jsql.delete(User.class).where(new User(user.getObjId())).executeUpdate();
    }

}
