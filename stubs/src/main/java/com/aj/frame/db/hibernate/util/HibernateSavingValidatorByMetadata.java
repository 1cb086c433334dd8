/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate.util;

import com.aj.frame.db.hibernate.HibernateSavingValidator;

/**
 * 按映射元数据校验的校验器的类型（本模块只用它判断校验器的排列顺序）。
 */
public abstract class HibernateSavingValidatorByMetadata implements HibernateSavingValidator {
}
