/*
 * ExtQueryConditions bound to Application; adds nothing beyond its serialVersionUID.
 */
package com.aj.frame.um.asm.beans;

import com.aj.frame.beans.ExtQueryConditions;

public class ApplicationExtQueryConditions extends ExtQueryConditions<Application> {

	private static final long serialVersionUID = -5911577397136624727L;

}
