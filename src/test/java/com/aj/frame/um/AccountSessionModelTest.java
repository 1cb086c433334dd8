/*
 * Drives the ASM processors through call and checks the stored rows through db. Covered are
 * registering, changing and unregistering applications; registering, querying and unregistering
 * accounts per application; logging in and out; and querying sessions. Error cases check the codes
 * for a missing bean and for an unknown application, account or session. The last test checks that
 * the configured current application is renamed on the first user-model call.
 */
package com.aj.frame.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aj.frame.beans.AJOutData;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.AccountReference;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.usm.beans.UserType;

import java.util.List;

import org.junit.Test;

/**
 * 帐户-会话模型：应用、帐户、会话（ASM_），当前应用的自注册，应用的唯一性
 */
public class AccountSessionModelTest extends UmTestBase {
	private static final int 成功 = com.aj.frame.api.Ids.Ajf.Errors.成功.getId();
	private static final int 没有Bean = com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.getId();
	/**
	 * Shared by every test in the class, so each app() call yields a fresh sn, name and server
	 * URL, such as APP-3, 应用3 and app3:1, and never trips the uniqueness checks.
	 */
	private static int apps = 0;

	/**
	 * The object passed in is returned rather than the output's copy, so later reads of its objId
	 * rely on the call having filled it in.
	 */
	private static Application app() {
		apps++;
		Application app = new Application("APP-" + apps, "应用" + apps, "app" + apps + ":1");
		assertEquals(成功, call("ASM_应用注册", null, app).getCode());
		return app;
	}

	/**
	 * Registers one new account under the application and returns the account from the output
	 * data.
	 */
	private static Account account(Application app) {
		return call("ASM_帐户注册", null, app, new Account()).getData(Account.class);
	}

	/**
	 * Logs in with either an Account or an existing Session and returns the new session from the
	 * output.
	 */
	private static Session login(Application app, Object accountOrSession) {
		return call("ASM_帐户登入", null, app, accountOrSession).getData(Session.class);
	}

	@Test
	public void registersApplicationsAndFindsOneBySn() {
		// Two applications go through one call and both come back; a freshly registered
		// application has state 1.
		AJOutData out = call("ASM_应用注册", null, new Application("APP-A", "应用A", "a:1"), new Application("APP-B", "应用B", "b:1"));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals(2, out.getDatas(Application.class).size());
		assertEquals(Byte.valueOf((byte) 1), db(Application.class, new Application("APP-A")).get(0).getState());

		out = call("ASM_查询应用信息", null, new Application("APP-B"));
		assertEquals(成功, out.getCode());
		assertEquals(1, out.getDatas(Application.class).size());
		assertEquals("应用B", out.getData(Application.class).getName());
	}

	@Test
	public void applicationErrorsAndUniqueness() {
		// A call with no bean, and a query with an Application that has neither sn nor id, both
		// fail with the missing-bean code. A change to an unknown application fails whether it is
		// named by sn or by objId.
		assertEquals(没有Bean, call("ASM_应用注册", null).getCode());
		assertEquals(没有Bean, call("ASM_查询应用信息", null, new Application()).getCode());
		assertEquals(Ids.Um.Errors.指定了不存在的应用.getId(), call("ASM_修改应用信息", null, new Application("APP-X")).getCode());
		assertEquals(Ids.Um.Errors.指定了不存在的应用.getId(), call("ASM_修改应用信息", null, new Application(1L)).getCode());

		Application a = app();
		Application b = app();
		// A second registration clashes on the sn alone, then on the name alone; renaming b to a's
		// name through the change call clashes too.
		assertEquals(Ids.Um.Errors.应用编号与其他应用冲突.getId(),
				call("ASM_应用注册", null, new Application(a.getAppSn(), "另一个名称", "x:1")).getCode());
		assertEquals(Ids.Um.Errors.应用名称与其他应用冲突.getId(),
				call("ASM_应用注册", null, new Application("APP-OTHER", a.getName(), "x:1")).getCode());
		b.setName(a.getName());
		assertEquals(Ids.Um.Errors.应用名称与其他应用冲突.getId(), call("ASM_修改应用信息", null, b).getCode());
	}

	@Test
	public void overridesAndUnregistersApplications() {
		Application a = app();
		Application b = app();
		a.setName("改名A");
		b.setServerUrl("new-b:2");
		// Both applications change in one call, one by name and one by server URL.
		assertEquals(成功, call("ASM_修改应用信息", null, a, b).getCode());
		assertEquals("改名A", db(Application.class, new Application(a.getObjId())).get(0).getName());
		assertEquals("new-b:2", db(Application.class, new Application(b.getObjId())).get(0).getServerUrl());

		Account acc = account(a);
		Session sess = login(a, acc);
		// Unregistering removes the applications together with a's account references, the account
		// that only a held, and that account's session.
		assertEquals(成功, call("ASM_应用注销", null, a, b).getCode());
		assertTrue(db(Application.class, new Application(a.getObjId())).isEmpty());
		assertTrue(db(Application.class, new Application(b.getObjId())).isEmpty());
		assertTrue(db(AccountReference.class, new AccountReference(a)).isEmpty());
		assertTrue(db(Account.class, new Account(acc.getObjId())).isEmpty());
		assertTrue(db(Session.class, new Session(sess.getObjId())).isEmpty());
		assertEquals(没有Bean, call("ASM_应用注销", null).getCode());
	}

	@Test
	public void registersAccounts() {
		Application a = app();
		Application b = app();
		// Each of the new accounts must carry a's id as appId and have exactly one reference to a.
		AJOutData out = call("ASM_帐户注册", null, a, new Account(), new Account());
		assertEquals(成功, out.getCode());
		List<Account> accs = out.getDatas(Account.class);
		assertEquals(2, accs.size());
		for (Account acc : accs) {
			assertEquals(a.getObjId(), db(Account.class, new Account(acc.getObjId())).get(0).getAppId());
			assertEquals(1, db(AccountReference.class, new AccountReference(a, acc)).size());
		}
		// 已存在的帐户注册到另一个应用：只建立引用
		out = call("ASM_帐户注册", null, b, new Account(accs.get(0).getObjId()));
		assertEquals(成功, out.getCode());
		assertEquals(1, db(AccountReference.class, new AccountReference(b, accs.get(0))).size());
		// a still has its two accounts, so registering to b added no account.
		assertEquals(2, db(Account.class, new Account(a)).size());

		// Without an application the call fails with the missing-bean code; an unknown application
		// sn and an account id that does not exist each get their own code.
		assertEquals(没有Bean, call("ASM_帐户注册", null, new Account()).getCode());
		assertEquals(Ids.Um.Errors.指定了不存在的应用.getId(), call("ASM_帐户注册", null, new Application("NO-SUCH")).getCode());
		assertEquals(Ids.Um.Errors.指定了不存在的帐户.getId(), call("ASM_帐户注册", null, a, new Account(1L)).getCode());
	}

	@Test
	public void unregistersAccounts() {
		Application a = app();
		Application b = app();
		Account shared = account(a);
		call("ASM_帐户注册", null, b, new Account(shared.getObjId()));
		Account own = account(a);
		Session sess = login(a, own);
		// shared is registered to both a and b, while own is registered only to a and has a live
		// session; both accounts are unregistered from a in one call.
		assertEquals(成功, call("ASM_帐户注销", null, a, new Account(shared.getObjId()), new Account(own.getObjId())).getCode());
		// 仍关联另一个应用的帐户保留，不再关联任何应用的帐户被删除，会话结束
		assertTrue(db(AccountReference.class, new AccountReference(a)).isEmpty());
		assertEquals(1, db(Account.class, new Account(shared.getObjId())).size());
		assertTrue(db(Account.class, new Account(own.getObjId())).isEmpty());
		assertTrue(db(Session.class, new Session(sess.getObjId())).isEmpty());

		assertEquals(没有Bean, call("ASM_帐户注销", null, a).getCode());
		assertEquals(Ids.Um.Errors.指定了不存在的应用.getId(), call("ASM_帐户注销", null, new Application("NO-SUCH"), new Account(1L)).getCode());

		// 启用逻辑化时注销留下状态为0的引用，再次注册时恢复该引用
		UMSettings.getInstance().setEnableLogicalization(true);
		// UMSettings is a single instance, so the finally restores the flag for the other tests.
		try {
			Account acc = account(a);
			call("ASM_帐户注册", null, b, new Account(acc.getObjId()));
			call("ASM_帐户注销", null, b, new Account(acc.getObjId()));
			assertEquals(成功, call("ASM_帐户注册", null, b, new Account(acc.getObjId())).getCode());
			List<AccountReference> refs = db(AccountReference.class, new AccountReference(b, acc));
			assertEquals(1, refs.size());
			// The restored reference is back in state 1, and no second row was added.
			assertEquals(Byte.valueOf((byte) 1), refs.get(0).getState());
		} finally {
			UMSettings.getInstance().setEnableLogicalization(false);
		}
	}

	@Test
	public void queriesAccounts() {
		Application a = app();
		Application b = app();
		Account acc = account(a);
		call("ASM_帐户注册", null, b, new Account(acc.getObjId()));
		// With an application given, the query returns the account as seen from that application:
		// appId is a's id and state is 1.
		AJOutData out = call("ASM_帐户查询", null, a, new Account(acc.getObjId()));
		assertEquals(成功, out.getCode());
		assertEquals(a.getObjId(), out.getData(Account.class).getAppId());
		assertEquals(Byte.valueOf((byte) 1), out.getData(Account.class).getState());
		// 不指定应用时返回该帐户关联的所有应用
		out = call("ASM_帐户查询", null, new Account(acc.getObjId()));
		assertEquals(2, out.getDatas(Application.class).size());

		assertEquals(没有Bean, call("ASM_帐户查询", null, a).getCode());
		// An Account without an id, and an id that does not exist, are both reported as unknown
		// accounts.
		assertEquals(Ids.Um.Errors.指定了不存在的帐户.getId(), call("ASM_帐户查询", null, a, new Account()).getCode());
		assertEquals(Ids.Um.Errors.指定了不存在的帐户.getId(), call("ASM_帐户查询", null, b, new Account(1L)).getCode());
	}

	@Test
	public void logsAccountsInAndOut() {
		Application a = app();
		Account acc = account(a);
		Session first = login(a, new Account(acc.getObjId()));
		// The session id has 16 decimal digits.
		assertEquals(16, first.getObjId().toString().length());
		assertEquals(acc.getObjId(), db(Session.class, new Session(first.getObjId())).get(0).getAccountId());
		// 以已有会话登入：新会话的creatorId为原会话
		Session second = login(a, new Session(first.getObjId()));
		assertEquals(first.getObjId(), db(Session.class, new Session(second.getObjId())).get(0).getCreatorId());

		// Logging out the first session deletes only its row; the second session, created from it,
		// stays.
		assertEquals(成功, call("ASM_帐户登出", null, a, new Session(first.getObjId())).getCode());
		assertTrue(db(Session.class, new Session(first.getObjId())).isEmpty());
		assertEquals(1, db(Session.class, new Session(second.getObjId())).size());
		assertEquals(没有Bean, call("ASM_帐户登出", null, a).getCode());
		assertEquals(Ids.Um.Errors.指定了不存在的应用.getId(), call("ASM_帐户登出", null, new Application("NO-SUCH"), second).getCode());
	}

	@Test
	public void loginErrors() {
		Application a = app();
		Account acc = account(a);
		assertEquals(没有Bean, call("ASM_帐户登入", null, a).getCode());
		// An account and a session given together count as no valid bean.
		assertEquals(没有Bean, call("ASM_帐户登入", null, a, acc, new Session(1L)).getCode());
		assertEquals(Ids.Um.Errors.指定了不存在的帐户.getId(), call("ASM_帐户登入", null, a, new Account(1L)).getCode());
		assertEquals(Ids.Um.Errors.指定了不存在的会话.getId(), call("ASM_帐户登入", null, a, new Session(1L)).getCode());
		// 被禁用的应用
		a.setState((byte) 2);
		// State 2 is stored through the change call; after that, login reports the application as
		// missing.
		call("ASM_修改应用信息", null, a);
		assertEquals(Ids.Um.Errors.指定了不存在的应用.getId(), call("ASM_帐户登入", null, a, acc).getCode());
	}

	@Test
	public void queriesSessions() {
		Application a = app();
		Account acc = account(a);
		Session sess = login(a, acc);
		// The query needs only the session id and returns the session, its account and its
		// application together.
		AJOutData out = call("ASM_会话查询", null, new Session(sess.getObjId()));
		assertEquals(成功, out.getCode());
		assertEquals(acc.getObjId(), out.getData(Session.class).getAccountId());
		assertEquals(acc.getObjId(), out.getData(Account.class).getObjId());
		assertEquals(a.getAppSn(), out.getData(Application.class).getAppSn());

		assertEquals(没有Bean, call("ASM_会话查询", null).getCode());
		assertEquals(Ids.Um.Errors.指定了不存在的会话.getId(), call("ASM_会话查询", null, new Session()).getCode());
		call("ASM_帐户登出", null, a, new Session(sess.getObjId()));
		// After logout the same id is unknown.
		assertEquals(Ids.Um.Errors.指定了不存在的会话.getId(), call("ASM_会话查询", null, new Session(sess.getObjId())).getCode());
	}

	@Test
	public void currentApplicationIsOverriddenOnTheFirstCall() {
		// 配置中的名称与已注册的当前应用不同：第一次调用用户模型处理器时修改应用信息
		assertNull(UMSettings.getInstance().getCurrentApplication());
		settings.application.setName("改名后的测试应用");
		// A USM processor call triggers the override; querying a type named NONE serves only as
		// that trigger.
		assertEquals(成功, call("USMB_查询用户类型", null, new UserType("NONE")).getCode());
		Application stored = db(Application.class, new Application("UM-TEST")).get(0);
		assertEquals("改名后的测试应用", stored.getName());
		assertNotNull(UMSettings.getInstance().getCurrentApplication());
	}
}
