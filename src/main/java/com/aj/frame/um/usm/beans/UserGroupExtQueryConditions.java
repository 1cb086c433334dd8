/*
 * Query-condition bean that binds the generic ExtQueryConditions to UserGroup.
 */
package com.aj.frame.um.usm.beans;

import com.aj.frame.beans.ExtQueryConditions;

public class UserGroupExtQueryConditions extends ExtQueryConditions<UserGroup>{

	private static final long serialVersionUID = -6132787281836398373L;
}
