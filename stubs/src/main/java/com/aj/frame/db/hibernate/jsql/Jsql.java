/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate.jsql;

import com.aj.frame.AJFrameRuntimeException;
import com.aj.frame.api.Ids;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.ExtQueryConditions;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateSavingValidator;
import com.aj.frame.idstring.IdString;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.query.Query;
import org.hibernate.type.Type;

/**
 * Hibernate会话上的按样例查询：
 * 样例的非空映射属性（含objId）以“等于”相与（时间属性除外：处理器返回的是保存前读取的数据库时间，
 * 而数据库在插入时另取时间），多个样例相或；扩展查询条件的下限样例以“大于等于”相与；
 * where/and多次调用的条件相与。启用逻辑化时，查询只看逻辑化条件成立的对象，删除改为设置删除属性。
 */
public class Jsql {
	private final Session session;
	private JsqlExecuteBefore executeBefore;
	private JsqlExecuteAfter executeAfter;
	private Object executeBeanChanged;
	private Object executeCompleted;
	private AJInData applicationSession;
	private HibernateSavingValidator savingValidator;
	private String logicalProperty;
	private String logicalOperator;
	private Object logicalValue;
	private String removeProperty;
	private Object removeValue;

	public Jsql(Session session) {
		this.session = session;
	}

	public void setExecuteBefore(JsqlExecuteBefore executeBefore) {
		this.executeBefore = executeBefore;
	}

	public void setExecuteAfter(JsqlExecuteAfter executeAfter) {
		this.executeAfter = executeAfter;
	}

	public void setExecuteBeanChanged(Object executeBeanChanged) {
		this.executeBeanChanged = executeBeanChanged;
	}

	public void setExecuteCompleted(Object executeCompleted) {
		this.executeCompleted = executeCompleted;
	}

	public void setApplicationSession(AJInData applicationSession) {
		this.applicationSession = applicationSession;
	}

	public void setSavingValidator(HibernateSavingValidator savingValidator) {
		this.savingValidator = savingValidator;
	}

	/** 逻辑化条件：查询只返回满足“属性 操作符 值”的对象 */
	public Jsql setLogicalizationCondition(String property, String operator, Object value) {
		this.logicalProperty = property;
		this.logicalOperator = operator;
		this.logicalValue = value;
		return this;
	}

	/** 逻辑删除：删除时改为把属性设为该值 */
	public Jsql setRemoveProperty(String property, Object value) {
		this.removeProperty = property;
		this.removeValue = value;
		return this;
	}

	public Select createSelector() {
		return new Select();
	}

	public Delete createDeleter() {
		return new Delete();
	}

	public Select select() {
		return new Select();
	}

	/** 单个属性的投影查询，用作子查询 */
	public <R> Projection<R> select(Class<R> resultClass, String property) {
		return new Projection<R>(property);
	}

	public <T> Logic<T, T> delete(Class<T> beanClass) {
		return new Delete().delete(beanClass);
	}

	/** 批量修改：set(样例)的非空属性写入满足条件的对象 */
	public <T> Logic<T, T> update(Class<T> beanClass) {
		return new Logic<T, T>(Kind.UPDATE, beanClass, null, false);
	}

	public Serializable save(Object bean) {
		validate(bean);
		if (executeBefore != null)
			executeBefore.saveBefore(this, bean);
		return session.save(bean);
	}

	public Object merge(Object bean) {
		validate(bean);
		if (executeBefore != null)
			executeBefore.mergeBefore(this, bean);
		return session.merge(bean);
	}

	public void update(Object bean) {
		validate(bean);
		if (executeBefore != null)
			executeBefore.updateBefore(this, bean);
		session.update(bean);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> beanClass, Serializable pk) {
		if (pk == null)
			return null;
		if (executeBefore != null)
			executeBefore.getBefore(this, beanClass, pk);
		Object result = session.get(beanClass, pk);
		return (T) (executeAfter == null ? result : executeAfter.getAfter(this, result));
	}

	@SuppressWarnings("unchecked")
	public <T> T load(Class<T> beanClass, Serializable pk) {
		if (executeBefore != null)
			executeBefore.loadBefore(this, beanClass, pk);
		Object result = session.load(beanClass, pk);
		return (T) (executeAfter == null ? result : executeAfter.loadAfter(this, result));
	}

	public void beginTransaction() {
		if (!session.getTransaction().isActive())
			session.beginTransaction();
	}

	public void commit() {
		if (session.getTransaction().isActive())
			session.getTransaction().commit();
	}

	/** 回滚并清空会话中的对象 */
	public void rollback() {
		if (session.getTransaction().isActive())
			session.getTransaction().rollback();
		session.clear();
	}

	public void doWork(JsqlWork work, boolean inTransaction) {
		try {
			work.work(session);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 数据库的当前时间 */
	public Date selectSystemTime() {
		Object time = session.createNativeQuery("select localtimestamp").uniqueResult();
		if (time instanceof Date)
			return new Date(((Date) time).getTime());
		if (time instanceof LocalDateTime)
			return Date.from(((LocalDateTime) time).atZone(ZoneId.systemDefault()).toInstant());
		return new Date();
	}

	private void validate(Object bean) {
		if (savingValidator == null)
			return;
		IdString ret = savingValidator.validate(this, bean);
		if (ret != null && ret.getId() != Ids.Ajf.Errors.成功.getId())
			throw new AJFrameRuntimeException(ret);
	}

	private ClassMetadata metadata(Class<?> beanClass) {
		ClassMetadata md = session.getSessionFactory().getClassMetadata(beanClass);
		if (md == null)
			throw new IllegalArgumentException("没有映射的类：" + beanClass.getName());
		return md;
	}

	private boolean hasProperty(Class<?> beanClass, String property) {
		return property != null && Arrays.asList(metadata(beanClass).getPropertyNames()).contains(property);
	}

	/** 样例中非空的映射属性（含标识）及其值，不作为相等条件时包括时间属性 */
	private Map<String, Object> exampleValues(Class<?> beanClass, Object example, boolean withId, boolean withDates) {
		ClassMetadata md = metadata(beanClass);
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		if (withId) {
			Object id = md.getIdentifier(example, (SharedSessionContractImplementor) session);
			if (id != null)
				values.put(md.getIdentifierPropertyName(), id);
		}
		for (String name : md.getPropertyNames()) {
			Object value = md.getPropertyValue(example, name);
			if (value != null && (withDates || !(value instanceof Date)))
				values.put(name, value);
		}
		return values;
	}

	private Type propertyType(Class<?> beanClass, String property) {
		ClassMetadata md = metadata(beanClass);
		return property.equals(md.getIdentifierPropertyName()) ? md.getIdentifierType() : md.getPropertyType(property);
	}

	enum Kind {
		SELECT, DELETE, UPDATE
	}

	/** 语句的共同部分：是否启用逻辑化 */
	public class Statement {
		protected boolean enableLogicalization = true;

		public Statement setEnableLogicalization(boolean enable) {
			this.enableLogicalization = enable;
			return this;
		}
	}

	/** 查询器 */
	public class Select extends Statement {
		public Select select() {
			return this;
		}

		public <T> Logic<T, T> from(Class<T> beanClass) {
			return new Logic<T, T>(Kind.SELECT, beanClass, null, enableLogicalization);
		}
	}

	/** 投影查询器 */
	public class Projection<R> extends Statement {
		private final String property;

		Projection(String property) {
			this.property = property;
		}

		public <T> Logic<T, R> from(Class<T> beanClass) {
			return new Logic<T, R>(Kind.SELECT, beanClass, property, enableLogicalization);
		}
	}

	/** 删除器 */
	public class Delete extends Statement {
		/** 是否以逻辑删除代替物理删除 */
		public boolean isEnableLogicalization() {
			return enableLogicalization && removeProperty != null;
		}

		public <T> Logic<T, T> delete(Class<T> beanClass) {
			return new Logic<T, T>(Kind.DELETE, beanClass, null, enableLogicalization);
		}
	}

	/** 查询结果 */
	public interface Result<R> {
		List<R> list();
	}

	/** 构造HQL时的参数表 */
	private static class Context {
		final Map<String, Object[]> params = new LinkedHashMap<String, Object[]>();
		int aliases = 0;

		String param(Object value, Type type) {
			String name = "p" + params.size();
			params.put(name, new Object[] { value, type });
			return ":" + name;
		}
	}

	/** 条件语句：where/and的条件相与 */
	public class Logic<T, R> implements Result<R> {
		private final Kind kind;
		private final Class<T> beanClass;
		private final String projection;
		private final boolean logicalization;
		private final List<Object[]> clauses = new ArrayList<Object[]>();
		private Object setBean;

		Logic(Kind kind, Class<T> beanClass, String projection, boolean logicalization) {
			this.kind = kind;
			this.beanClass = beanClass;
			this.projection = projection;
			this.logicalization = logicalization;
		}

		public Condition<T, R> where(String property) {
			return new Condition<T, R>(this, property);
		}

		public Condition<T, R> and(String property) {
			return where(property);
		}

		/** 样例（可为列表）相或，扩展查询条件相与 */
		public Logic<T, R> where(Object... examples) {
			List<Object> beans = new ArrayList<Object>();
			List<ExtQueryConditions<?>> exts = new ArrayList<ExtQueryConditions<?>>();
			collect(examples, beans, exts);
			clauses.add(new Object[] { "examples", beans, exts });
			return this;
		}

		public Logic<T, R> and(Object... examples) {
			return where(examples);
		}

		private void collect(Object data, List<Object> beans, List<ExtQueryConditions<?>> exts) {
			if (data instanceof Object[]) {
				for (Object o : (Object[]) data)
					collect(o, beans, exts);
			} else if (data instanceof Collection) {
				for (Object o : (Collection<?>) data)
					collect(o, beans, exts);
			} else if (data instanceof ExtQueryConditions) {
				exts.add((ExtQueryConditions<?>) data);
			} else if (data != null) {
				beans.add(data);
			}
		}

		Logic<T, R> addClause(String property, String operator, Object value) {
			clauses.add(new Object[] { property, operator, value });
			return this;
		}

		public Logic<T, R> set(Object bean) {
			this.setBean = bean;
			return this;
		}

		private String render(Context ctx, String alias) {
			List<String> parts = new ArrayList<String>();
			if (kind == Kind.SELECT && logicalization && hasProperty(beanClass, logicalProperty))
				parts.add(alias + "." + logicalProperty + " " + logicalOperator + " "
						+ ctx.param(logicalValue, propertyType(beanClass, logicalProperty)));
			for (Object[] clause : clauses) {
				if ("examples".equals(clause[0]))
					parts.add(renderExamples(ctx, alias, clause));
				else
					parts.add(renderCondition(ctx, alias, clause));
			}
			return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
		}

		@SuppressWarnings("unchecked")
		private String renderExamples(Context ctx, String alias, Object[] clause) {
			List<Object> beans = (List<Object>) clause[1];
			List<ExtQueryConditions<?>> exts = (List<ExtQueryConditions<?>>) clause[2];
			if (beans.isEmpty() && exts.isEmpty())
				return "1=0";
			List<String> ands = new ArrayList<String>();
			if (!beans.isEmpty()) {
				List<String> ors = new ArrayList<String>();
				for (Object bean : beans)
					ors.add(renderValues(ctx, alias, exampleValues(beanClass, bean, true, false), "="));
				ands.add("(" + String.join(" or ", ors) + ")");
			}
			for (ExtQueryConditions<?> ext : exts) {
				for (Object lower : ext.getLowerLimitExamples())
					ands.add(renderValues(ctx, alias, exampleValues(beanClass, lower, true, true), ">="));
			}
			return String.join(" and ", ands);
		}

		private String renderValues(Context ctx, String alias, Map<String, Object> values, String operator) {
			if (values.isEmpty())
				return "(1=1)";
			List<String> eqs = new ArrayList<String>();
			for (Map.Entry<String, Object> en : values.entrySet())
				eqs.add(alias + "." + en.getKey() + " " + operator + " " + ctx.param(en.getValue(), propertyType(beanClass, en.getKey())));
			return "(" + String.join(" and ", eqs) + ")";
		}

		private String renderCondition(Context ctx, String alias, Object[] clause) {
			String property = (String) clause[0];
			String operator = (String) clause[1];
			String left = alias + "." + property;
			if (clause[2] instanceof Logic)
				return left + " " + operator + " (" + ((Logic<?, ?>) clause[2]).hql(ctx) + ")";
			if (clause[2] == null)
				return left + " " + operator;
			return left + " " + operator + " " + ctx.param(clause[2], propertyType(beanClass, property));
		}

		private String hql(Context ctx) {
			String alias = "a" + (ctx.aliases++);
			String head = "select " + (projection == null ? alias : alias + "." + projection) + " from " + beanClass.getName() + " " + alias;
			return head + render(ctx, alias);
		}

		private <Q> Query<Q> query(String hql, Context ctx, Class<Q> resultClass) {
			Query<Q> query = session.createQuery(hql, resultClass);
			for (Map.Entry<String, Object[]> en : ctx.params.entrySet())
				query.setParameter(en.getKey(), en.getValue()[0], (Type) en.getValue()[1]);
			return query;
		}

		@Override
		public List<R> list() {
			return list(null);
		}

		/** 按分页信息查询，并写回总数 */
		@SuppressWarnings("unchecked")
		public List<R> list(PagingInfo pagingInfo) {
			if (executeBefore != null)
				executeBefore.listBefore(Jsql.this, this, beanClass);
			Context ctx = new Context();
			String hql = hql(ctx);
			Query<Object> query;
			if (pagingInfo != null) {
				int total = count();
				pagingInfo.setTotalSize(total);
				if (pagingInfo.getOrderPropertyNames() != null && pagingInfo.getOrderPropertyNames().length > 0) {
					List<String> orders = new ArrayList<String>();
					for (String name : pagingInfo.getOrderPropertyNames())
						orders.add("a0." + name + (pagingInfo.getOrderType() == PagingInfo.OrderType.DESC ? " desc" : " asc"));
					hql += " order by " + String.join(", ", orders);
				}
				query = query(hql, ctx, Object.class);
				Integer size = pagingInfo.getPageSize();
				if (size != null && size > 0) {
					int pageNo = pagingInfo.getPageNo() == null || pagingInfo.getPageNo() < 1 ? 1 : pagingInfo.getPageNo();
					pagingInfo.setTotalPageNumber((total + size - 1) / size);
					query.setFirstResult((pageNo - 1) * size);
					query.setMaxResults(size);
				}
			} else {
				query = query(hql, ctx, Object.class);
			}
			List<R> result = (List<R>) query.list();
			if (executeAfter != null)
				executeAfter.listAfter(Jsql.this, result);
			return result;
		}

		public int count() {
			Context ctx = new Context();
			ctx.aliases = 1;
			String hql = "select count(a0) from " + beanClass.getName() + " a0" + render(ctx, "a0");
			return query(hql, ctx, Long.class).uniqueResult().intValue();
		}

		/** 执行批量删除或修改，返回影响的对象数 */
		public int executeUpdate() {
			Context ctx = new Context();
			ctx.aliases = 1;
			String hql;
			if (kind == Kind.UPDATE) {
				if (executeBefore != null)
					executeBefore.executeUpdateBefore(Jsql.this, this, beanClass, setBean);
				Map<String, Object> values = exampleValues(beanClass, setBean, false, true);
				if (values.isEmpty())
					return 0;
				List<String> sets = new ArrayList<String>();
				for (Map.Entry<String, Object> en : values.entrySet())
					sets.add("a0." + en.getKey() + " = " + ctx.param(en.getValue(), propertyType(beanClass, en.getKey())));
				hql = "update " + beanClass.getName() + " a0 set " + String.join(", ", sets);
			} else if (logicalization && hasProperty(beanClass, removeProperty)) {
				if (executeBefore != null)
					executeBefore.deleteBefore(Jsql.this, beanClass);
				hql = "update " + beanClass.getName() + " a0 set a0." + removeProperty + " = "
						+ ctx.param(removeValue, propertyType(beanClass, removeProperty));
			} else {
				if (executeBefore != null)
					executeBefore.deleteBefore(Jsql.this, beanClass);
				hql = "delete from " + beanClass.getName() + " a0";
			}
			hql += render(ctx, "a0");
			Query<?> query = session.createQuery(hql);
			for (Map.Entry<String, Object[]> en : ctx.params.entrySet())
				query.setParameter(en.getKey(), en.getValue()[0], (Type) en.getValue()[1]);
			return query.executeUpdate();
		}
	}

	/** 属性条件 */
	public class Condition<T, R> {
		private final Logic<T, R> logic;
		private final String property;

		Condition(Logic<T, R> logic, String property) {
			this.logic = logic;
			this.property = property;
		}

		public Logic<T, R> in(Logic<?, ?> sub) {
			return logic.addClause(property, "in", sub);
		}

		public Logic<T, R> inNot(Logic<?, ?> sub) {
			return logic.addClause(property, "not in", sub);
		}

		public Logic<T, R> isNull() {
			return logic.addClause(property, "is null", null);
		}

		public Logic<T, R> is(String operator, Object value) {
			return logic.addClause(property, operator, value);
		}
	}
}
