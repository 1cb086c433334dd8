/*
 * Finds session-details rows matching an example taken from the input, newest first, with
 * logicalization disabled on the selector. It picks the first Normal row, or the oldest row when
 * none is Normal. It returns that row together with a cloned User carrying the user's types and
 * tag-grouped groups, plus a clone of the session's user type. When no row matches, the output is
 * null.
 */
package com.aj.frame.um.usm.procs.impl.security;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 会话查询处理器<br>
 */
public class SessionDetailsQueryProcessor extends UserSessionDetailsModelProcessorAbstract {
    public SessionDetailsQueryProcessor() {
        super();
    }

    public SessionDetailsQueryProcessor(boolean async) {
        super(async);
    }

    @Override
    public String[] supportClasses() {
        return null;
    }

    @Override
    public String[] returnClasses() {
        return null;
    }

    @Override
    public String explain() {
        return null;
    }

    @Override
    protected AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql, ProcessorCaller caller) {
        //按传入的会话详单样例查询，按创建时间逆序
        SessionDetails example = indata.getData(SessionDetails.class);
        PagingInfo pageInfo = new PagingInfo();
        pageInfo.setOrderPropertyNames(new String[]{"createTime"});
        pageInfo.setOrderType(PagingInfo.OrderType.DESC);
        // The sort is by createTime descending, so the loop below meets the newest rows first.
        List<SessionDetails> sds = ((Jsql.Select) jsql.createSelector().setEnableLogicalization(false)).select().from(SessionDetails.class).where(example).list(pageInfo);
        AJOutData outdata = null;
        //确定其中是否已有合法的；
        SessionDetails sd = null;
        // For example, states [Deleted, Normal, Deleted] stop the loop at index 1. For [Deleted,
        // Deleted], sd is left as the last element, the oldest row. For an empty list, sd stays
        // null.
        for(Iterator<SessionDetails> it=sds.iterator();it.hasNext();){
            sd=it.next();
            if(sd.getState().byteValue()==UMObjectStates.Normal){//找到有效的会话即停止
                break;
            }
        }
        if (sd != null) {
            outdata=indata.createAJOutData(sd);
            //同时返回User等数据
            User user= jsql.get(User.class,sd.getUserId());
            if (user!=null) {
                user= BeanUtil.clone(user);
                outdata.putData(user);
                //同时装载用户的所有类型UserType以及分组UserGroup；如果找不到则忽略
                List<UserType> types=jsql.select().from(UserType.class).where("objId").in(jsql.select(Long.class,"userTypeId").from(UserTypeOfUser.class).where(new UserTypeOfUser(user))).list();
                if(types!=null&&types.size()>0){
                    // The types list is set only when at least one type exists; otherwise the
                    // cloned user's field is left as cloned.
                    user.setUserTypes(new ArrayList<UserType>());
                    for (Iterator<UserType> utit=types.iterator();utit.hasNext();){
                        user.getUserTypes().add(BeanUtil.clone(utit.next()));
                    }
                }
                List<UserGroup> groups=jsql.select().from(UserGroup.class).where("objId").in(jsql.select(Long.class,"userGroupId").from(UserOfUserGroup.class).where(new UserOfUserGroup(user))).list();
                if(groups!=null&&groups.size()>0){
                    // Groups are bucketed by tag. For example, A and B tagged "dept" and C tagged
                    // "role" give {"dept":[A,B], "role":[C]}.
                    user.setUserGroups(new HashMap<String, List<UserGroup>>());
                    for (Iterator<UserGroup> git=groups.iterator();git.hasNext();){
                        UserGroup group=git.next();
                        List<UserGroup> gs=user.getUserGroups().get(group.getTag());
                        if(gs==null){
                            gs=new ArrayList<UserGroup>();
                            user.getUserGroups().put(group.getTag(),gs);
                        }
                        gs.add(group);
                    }
                }
            }
            //会话对应的用户类型，可能没有
            UserType userType= jsql.get(UserType.class,sd.getUserTypeId());
            if (userType!=null) {
                userType= BeanUtil.clone(userType);
                outdata.putData(userType);
            }
        }
        return  outdata;
    }

    @Override
    public boolean isTransactionTrusteeship() {
        return false;
    }
}
