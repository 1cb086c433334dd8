/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate.util;

import com.aj.frame.security.impl.Server2ServerGlobalIdBuilder;

import java.io.Serializable;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * 映射文件使用的对象标识生成器：16位数字的全局标识。
 */
public class GlobalIdGenerator implements IdentifierGenerator {
	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) {
		return Long.valueOf(Server2ServerGlobalIdBuilder.getInstance().build());
	}
}
