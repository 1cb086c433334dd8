/*
 * Adds state-based conditions to queries for query processors built on
 * HibernateQueryProcessorAbstract, and only when UMSettings enables logicalization. It also fixes
 * isTakeOverNextTransaction to false for every subclass.
 */
package com.aj.frame.um.procs;

import com.aj.frame.db.hibernate.HibernateQueryProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.UMSettings;

/**
 * 持久化处理器
 * 
 *
 */
public abstract class UserModelProcessorAbstract extends HibernateQueryProcessorAbstract {
	
	public UserModelProcessorAbstract(){
		super();
	}
	
	public UserModelProcessorAbstract (boolean async){
		super(async);
	}

	@Override
	protected Jsql initJsql(Jsql jsql) {
		
		// The setting is read on each call, so without logicalization the Jsql passes through
		// untouched.
		if(UMSettings.getInstance().isEnableLogicalization()){
			// Both setters chain on the Jsql: rows must have state >= UMObjectStates.Normal, and
			// the state/Removed pair is handed to setRemoveProperty.
			return jsql.setLogicalizationCondition("state", ">=", UMObjectStates.Normal).setRemoveProperty("state", UMObjectStates.Removed);
		}
		
		return jsql;
	}

	@Override
	public boolean isTakeOverNextTransaction() {
		return false;
	}

}
