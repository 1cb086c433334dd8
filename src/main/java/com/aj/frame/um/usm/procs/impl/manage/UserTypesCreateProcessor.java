/*
 * Creates user types from every UserType in the input, filling in defaults before each save and
 * returning clones stamped with one shared time. The application serial is always overwritten with
 * the current application's. A missing state takes defaultUserTypeState, a missing new-user state
 * takes Normal, and a missing or empty typeSn receives a random UUID string.
 * isTransactionTrusteeship returns true for this processor. A missing or empty list produces the
 * invalid-bean error.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.F;
import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMSettings;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.util.BeanUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 用户新增用户类型
 */
public class UserTypesCreateProcessor
        extends UserSessionDetailsModelProcessorAbstract {

    /**
     * 默认构建非异步的Processor
     */
    public UserTypesCreateProcessor() {
    }

    /**
     * 构建用户新增用户类型Processor, 同时指定是否是异步
     * 
     * @param isAsync 是否是异步Pricessor
     */
    public UserTypesCreateProcessor(boolean isAsync) {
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
        return "用户模型.用户-会话详情模型.新增用户类型";
    }

    /**
     * State given to new types that arrive without one; it is Normal unless replaced through the
     * setter.
     */
    private Byte defaultUserTypeState = UMObjectStates.Normal;

    public Byte getDefaultUserTypeState() {
        return defaultUserTypeState;
    }

    public void setDefaultUserTypeState(Byte defaultUserTypeState) {
        this.defaultUserTypeState = defaultUserTypeState;
    }

    /** {@inheritDoc} */
    @Override
    protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
            HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql,
            Jsql slaveJsql, ProcessorCaller caller) {
        AJOutData outdata = null;
        List<UserType> types = indata.getDatas(UserType.class);

        if (types != null && types.size() >= 1) {
            Iterator<UserType> it = types.iterator();
            UserType tmpType;
            while (it.hasNext()) {
                tmpType = it.next();
                // Any appSn sent by the caller is ignored: each saved type is bound to the
                // application that UMSettings reports at call time.
                tmpType.setAppSn(UMSettings.getInstance().getCurrentApplicationSn());
                if (tmpType.getState() == null) {
                    tmpType.setState(this.getDefaultUserTypeState());
                }
                if (tmpType.getNewUserState() == null) {
                    tmpType.setNewUserState(UMObjectStates.Normal);
                }
                // A null or zero-length typeSn is replaced by a random UUID string of 36
                // characters with hyphens, so each saved type ends up with a non-empty serial.
                if (tmpType.getTypeSn() == null
                        || tmpType.getTypeSn().length() < 1) {
                    tmpType.setTypeSn(UUID.randomUUID().toString());
                }
                // The input beans themselves are saved, so the defaults set above also remain on
                // the caller's objects.
                jsql.save(tmpType);
            }
            if (outdata == null) {
                outdata = indata.createAJOutData();
                it = types.iterator();
                // A single time from the framework's system time factory is used for every
                // returned clone, so all types created in one call report equal create and update
                // times.
                Date now = F.getSystemTimeFactory().now();
                while (it.hasNext()) {
                    // The clones are taken after saving and then stamped, so the times and the
                    // cleared deleteTime exist only on the returned copies and not on the saved
                    // beans.
                    UserType type = BeanUtil.clone(it.next());
                    type.setCreateTime(now);
                    type.setUpdateTime(now);
                    type.setDeleteTime(null);
                    outdata.putData(type);
                }
            }
        } else {
            // An empty or missing UserType list produces the generic invalid-bean error with an
            // empty argument.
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
