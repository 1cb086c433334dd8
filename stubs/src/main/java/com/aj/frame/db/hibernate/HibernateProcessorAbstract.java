/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate;

import com.aj.frame.AJFrameRuntimeException;
import com.aj.frame.api.F;
import com.aj.frame.api.Ids;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.processor.ProcessorAbstract;
import com.aj.frame.processor.ProcessorCallFuture;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Hibernate处理器：为每次调用打开主会话工厂的会话，创建Jsql（执行扩展、initJsql、保存校验器），
 * 托管事务时开始事务，执行executeCallBefor和executeCall，成功时提交，出错时回滚，最后关闭会话。
 */
public abstract class HibernateProcessorAbstract extends ProcessorAbstract {
	private static final DefaultHibernateProcessorSettings defaults = new DefaultHibernateProcessorSettings();
	private HibernateSavingValidator savingValidator;
	private SessionFactory sessionFactory;

	public HibernateProcessorAbstract() {
	}

	public HibernateProcessorAbstract(boolean async) {
		super(async);
	}

	/** 调用凭证，持有本次调用的Jsql */
	public static class HibernateProcessorCallFuture extends ProcessorCallFuture {
		private Jsql jsql;

		public HibernateProcessorCallFuture(ProcessorAbstract owner, ProcessorCallFuture parent, ProcessorCaller caller) {
			super(owner, parent, caller);
		}

		public Jsql getJsql() {
			return jsql;
		}
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory == null ? defaults.getMasterSessionFactory() : sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public HibernateSavingValidator getSavingValidator() {
		return savingValidator;
	}

	public void setSavingValidator(HibernateSavingValidator savingValidator) {
		this.savingValidator = savingValidator;
	}

	/** 是否由本处理器托管事务 */
	public boolean isTransactionTrusteeship() {
		return false;
	}

	/** 是否允许后续处理器加入本处理器的事务 */
	public boolean isTakeOverNextTransaction() {
		return false;
	}

	protected Jsql initJsql(Jsql jsql) {
		return jsql;
	}

	/** 在executeCall之前执行，返回非null时不再执行executeCall */
	protected AJOutData executeCallBefor(AJInData indata, List<Processor> nexts, HibernateProcessorCallFuture thisFuture, Jsql jsql,
			Jsql slaveJsql, ProcessorCaller caller) {
		return null;
	}

	protected abstract AJOutData executeCall(AJInData indata, List<Processor> nexts, HibernateProcessorCallFuture thisFuture, Jsql jsql,
			Jsql slaveJsql, ProcessorCaller caller);

	@Override
	protected ProcessorCallFuture createFuture(ProcessorCallFuture parent, ProcessorCaller caller) {
		return new HibernateProcessorCallFuture(this, parent, caller);
	}

	@Override
	protected AJOutData execute(AJInData indata, ProcessorCallFuture future, ProcessorCaller caller) {
		HibernateProcessorCallFuture thisFuture = (HibernateProcessorCallFuture) future;
		Session session = getSessionFactory().openSession();
		Jsql jsql = new Jsql(session);
		jsql.setExecuteBefore(defaults.getExecuteBefore());
		jsql.setExecuteAfter(defaults.getExecuteAfter());
		jsql.setApplicationSession(indata);
		jsql.setSavingValidator(getSavingValidator());
		jsql = initJsql(jsql);
		thisFuture.jsql = jsql;
		try {
			if (isTransactionTrusteeship())
				jsql.beginTransaction();
			AJOutData outdata = executeCallBefor(indata, getNexts(), thisFuture, jsql, jsql, caller);
			if (outdata == null)
				outdata = executeCall(indata, getNexts(), thisFuture, jsql, jsql, caller);
			if (isTransactionTrusteeship()) {
				if (outdata != null && isSucceeded(outdata.getCode()))
					jsql.commit();
				else
					jsql.rollback();
			}
			return outdata;
		} catch (AJFrameRuntimeException e) {
			rollback(jsql);
			return indata.createAJOutData(e.getIdString());
		} catch (RuntimeException e) {
			rollback(jsql);
			F.log().e(String.format("处理器'%s'访问数据库时出现异常：%s", getProcessorId(), e), e);
			return indata.createAJOutData(Ids.Ajf.DbErrors.数据库未知错误);
		} finally {
			session.close();
		}
	}

	private static boolean isSucceeded(int code) {
		return code == Ids.Ajf.Errors.成功.getId() || code == Ids.Ajf.Errors.消息.getId() || code == Ids.Ajf.Errors.警告.getId();
	}

	private static void rollback(Jsql jsql) {
		try {
			jsql.rollback();
		} catch (RuntimeException e) {
		}
	}
}
