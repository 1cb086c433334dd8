/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.hibernate;

import com.aj.frame.api.Ids;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.idstring.IdString;

import java.util.List;

/**
 * 校验器集合：依次校验，返回第一个失败的结果。
 */
public class HibernateSavingValidatorSet implements HibernateSavingValidator {
	private List<HibernateSavingValidator> validators;

	public List<HibernateSavingValidator> getValidators() {
		return validators;
	}

	public void setValidators(List<HibernateSavingValidator> validators) {
		this.validators = validators;
	}

	@Override
	public IdString validate(Jsql jsql, Object savingBean) {
		for (HibernateSavingValidator validator : validators) {
			IdString ret = validator.validate(jsql, savingBean);
			if (ret != null && ret.getId() != Ids.Ajf.Errors.成功.getId())
				return ret;
		}
		return null;
	}
}
