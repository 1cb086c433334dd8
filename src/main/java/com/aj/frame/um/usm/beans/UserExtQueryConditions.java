/*
 * Query-condition bean that binds the generic ExtQueryConditions to User.
 */
package com.aj.frame.um.usm.beans;

import com.aj.frame.beans.ExtQueryConditions;

public class UserExtQueryConditions extends ExtQueryConditions<User>{

	private static final long serialVersionUID = 2905150381176308346L;
}
