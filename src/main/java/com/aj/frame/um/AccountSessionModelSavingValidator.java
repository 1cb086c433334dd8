/*
 * Checks Application beans before Hibernate saves them and rejects a serial number or name that
 * another stored application already uses. validate hands every bean to
 * savingBeanUniquenessValidate, which returns null for non-Application beans and for states below
 * Normal. Otherwise applicationUniquenessValidate queries the matching rows and returns the first
 * conflict id, or success. Any exception during the check is logged and turned into the generic
 * database error id.
 */
package com.aj.frame.um;

import com.aj.frame.api.F;
import com.aj.frame.db.hibernate.HibernateSavingValidator;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.idstring.IdString;
import com.aj.frame.um.asm.beans.Application;

import java.util.ArrayList;
import java.util.List;

public class AccountSessionModelSavingValidator implements HibernateSavingValidator {

	@Override
	public IdString validate(Jsql jdao, Object savingBean) {
		return savingBeanUniquenessValidate(jdao, savingBean);
	}
	
	protected IdString savingBeanUniquenessValidate(Jsql jdao, Object bean) {
		try {
			// Only Removed (0) is below Normal, so Normal, Disabled and Creating beans are all
			// checked.
			if (!(bean instanceof Application) || ((Application)bean).getState().byteValue() < UMObjectStates.Normal)
				return null;
			return applicationUniquenessValidate(jdao, (Application)bean);
			
		} catch (Exception ex) {
			String msg = String.format("通过hibernate访问数据库时出现'%s'异常：%s", ex.getClass().getName(), ex.getMessage());
			F.log().d(msg, ex);
			return Ids.Ajf.DbErrors.数据库未知错误;
		}
	}
	
	protected IdString applicationUniquenessValidate(Jsql jdao, Application application) {
		if (application.getAppSn() == null && application.getName() == null)
			return Ids.Ajf.Errors.成功;
		
		// One example bean is added per non-null field, and the loop below re-checks each field
		// itself.
		List<Application> where = new ArrayList<Application>();
		Application temp = null;
		if (application.getAppSn() != null) {
			temp = new Application();
			temp.setAppSn(application.getAppSn());
			where.add(temp);
		}
		if (application.getName() != null) {
			temp = new Application();
			temp.setName(application.getName());
			where.add(temp);
		}
			
		List<Application> validApps = jdao.select().from(Application.class).where(where).list();
		if (validApps.size() > 0) {
			for (Application val : validApps) {
				// The bean's own row never counts as a conflict. Saving objId 7 with serial "A"
				// conflicts only with another row, such as objId 9, while a new bean with a null
				// objId conflicts with any match. The serial number is checked before the name.
				if (application.getAppSn() != null && application.getAppSn().equals(val.getAppSn()) && 
						(application.getObjId() == null || application.getObjId().longValue() != val.getObjId().longValue()) )
					return Ids.Um.Errors.应用编号与其他应用冲突;
				if (application.getName() != null && application.getName().equals(val.getName()) &&
						(application.getObjId() == null || application.getObjId().longValue() != val.getObjId().longValue()))
					return Ids.Um.Errors.应用名称与其他应用冲突;
			}
		}
		
		return Ids.Ajf.Errors.成功;
	}
}
