/*
 * Checks that a current application set in UMSettings but not yet in the database is registered on
 * the first USM processor call. It must be stored with its configured name, and its sn must become
 * the current application sn.
 */
package com.aj.frame.um;

import static org.junit.Assert.assertEquals;

import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.usm.beans.UserType;

import org.junit.Test;

/**
 * 当前应用的自注册（UMSettings.getCurrentApplication）：尚未注册的当前应用在第一次调用用户模型处理器时注册
 */
public class CurrentApplicationRegistTest extends UmTestBase {
	@Test
	public void registersTheCurrentApplicationOnTheFirstCall() {
		UMSettings.getInstance().setCurrentApplication(new Application("UM-NEW", "新应用", "new:1"));
		// Nothing with sn UM-NEW is stored before the call.
		assertEquals(0, db(Application.class, new Application("UM-NEW")).size());
		assertEquals(0, call("USMB_查询用户类型", null, new UserType("NONE")).getCode());
		assertEquals("新应用", db(Application.class, new Application("UM-NEW")).get(0).getName());
		assertEquals("UM-NEW", UMSettings.getInstance().getCurrentApplicationSn());
	}
}
