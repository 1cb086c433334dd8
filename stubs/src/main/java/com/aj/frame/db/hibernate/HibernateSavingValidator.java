/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate;

import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.idstring.IdString;

/**
 * 保存（save、merge、update）前的校验器：返回null或成功时允许保存。
 */
public interface HibernateSavingValidator {
	IdString validate(Jsql jsql, Object savingBean);
}
