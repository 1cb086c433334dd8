package com.aj.frame.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.aj.frame.beans.AJOutData;
import com.aj.frame.um.asm.beans.Application;

import org.junit.Test;

/**
 * 帐户-会话模型：应用、帐户、会话
 */
public class AccountSessionModelTest extends UmTestBase {
	private static final int 成功 = com.aj.frame.api.Ids.Ajf.Errors.成功.getId();

	@Test
	public void registersApplicationsAndFindsOneBySn() {
		AJOutData out = call("ASM_应用注册", null, new Application("APP-A", "应用A", "a:1"), new Application("APP-B", "应用B", "b:1"));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals(2, out.getDatas(Application.class).size());
		assertNotNull(out.getDatas(Application.class).get(1).getObjId());

		out = call("ASM_查询应用信息", null, new Application("APP-B"));
		assertEquals(成功, out.getCode());
		assertEquals(1, out.getDatas(Application.class).size());
		assertEquals("应用B", out.getData(Application.class).getName());
	}

	@Test
	public void registrationWithoutApplicationIsRefused() {
		AJOutData out = call("ASM_应用注册", null);
		assertEquals(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.getId(), out.getCode());
	}
}
