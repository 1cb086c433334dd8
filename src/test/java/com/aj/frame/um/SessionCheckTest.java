/*
 * Tests the server-to-server session details query and user validation, and the session check
 * placed in front of USMC_搜索用户. The fixtures are users ann and ben of type MEMBER, with ann in
 * group A-GRP, all set up once in prepare and shared through static fields. Session rows are
 * written and aged directly through Hibernate to build live, dead, idle and newer-versus-older
 * cases. The last test builds a second in-memory database and container for APP-B and checks that
 * a session known only there is taken over locally through a user type mapping.
 */
package com.aj.frame.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateSavingValidator;
import com.aj.frame.db.hibernate.HibernateSavingValidatorSet;
import com.aj.frame.processor.ProcessorContainer;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.example.UmHost;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.impl.client.UserSearchProcessor;
import com.aj.frame.um.usm.procs.impl.comm.RelatedObjectsFillingFilterProcessor;
import com.aj.frame.um.usm.procs.impl.security.DefaultSessionDetailsCheckFilterProcessor;
import com.aj.frame.um.usm.security.UserPasswordSecurityJsqlExecuteX;
import com.aj.frame.um.util.UserModelCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 服务器间的会话详情查询和用户验证，会话有效性检查（USMS_会话详情查询、USMS_用户验证、两个会话检查滤镜）
 */
public class SessionCheckTest extends UmTestBase {
	private static final int 成功 = com.aj.frame.api.Ids.Ajf.Errors.成功.getId();
	/**
	 * Set once in prepare and read by newUser and dead, so prepare must assign it before it
	 * creates any user.
	 */
	private static UserType member;
	private static UserGroup groupA;

	@BeforeClass
	public static void prepare() throws Exception {
		// VIP is given to no user; it serves as the only pass type in the user type test.
		UserType vip = type("VIP");
		AJOutData out = call("USMB_新增用户类型", null, type("MEMBER"), vip);
		// The first returned type is MEMBER, the first one passed in.
		member = out.getDatas(UserType.class).get(0);
		groupA = new UserGroup("A-GRP");
		groupA.setTag("T");
		groupA.setState((byte) 1);
		// Written straight to the database; the membership row below reads its objId after this
		// write.
		put(sf, groupA);
		out = call("USMB_新增用户", null, newUser("ann", null), newUser("ben", null));
		assertEquals(out.getMessage(), 成功, out.getCode());
		put(sf, new UserOfUserGroup(groupA.getObjId(), userId("ann"), "UM-TEST", (byte) 1));
	}

	/** 恢复示例宿主的注册（个别测试以自己配置的检查重新注册了USMC_搜索用户） */
	@After
	public void restoreHost() {
		UmHost.regist(ProcessorContainer.getDefault(), sf, settings);
	}

	@Test
	public void sessionDetailsQueryGivesTheSessionWithItsUserAndType() {
		String gid = login("ann");
		AJOutData out = call("USMS_会话详情查询", null, new SessionDetails(Long.valueOf(gid)));
		assertEquals(out.getMessage(), 成功, out.getCode());
		SessionDetails sd = out.getData(SessionDetails.class);
		assertEquals(row(gid).getObjId(), sd.getObjId());
		assertEquals("ann", sd.getUser().getUserName());
		assertEquals("MEMBER", sd.getUserType().getTypeSn());
		User user = out.getData(User.class);
		assertEquals("MEMBER", user.getUserTypes().get(0).getTypeSn());
		// The user's groups are keyed by group tag, here T.
		assertEquals("A-GRP", user.getUserGroups().get("T").get(0).getGroupSn());
		assertEquals(member.getObjId(), out.getData(UserType.class).getObjId());
		RelatedObjectsFillingFilterProcessor filling = new RelatedObjectsFillingFilterProcessor();// 每个处理器只用自己的保存校验器
		HibernateSavingValidator mine = (jsql, bean) -> null;
		filling.setSavingValidator(mine);
		filling.getSavingValidator();
		// A validator set on one instance must not appear in the set that a fresh instance
		// reports.
		assertFalse(((HibernateSavingValidatorSet) new RelatedObjectsFillingFilterProcessor().getSavingValidator()).getValidators().contains(mine));
	}

	@Test
	public void sessionDetailsQueryPrefersTheLiveOneNewestFirst() {
		String gid = login("ben");
		// A dead row for the same session, created an hour in the future, is newer, yet the query
		// still returns the live row.
		SessionDetails newerDead = dead(Long.valueOf(gid), userId("ben"), 3600, "X");
		put(sf, newerDead);
		assertEquals(row(gid).getObjId(), call("USMS_会话详情查询", null, new SessionDetails(Long.valueOf(gid))).getData(SessionDetails.class).getObjId());

		// A session with only a dead row still gets an answer: that row, with state 0.
		SessionDetails onlyDead = dead(1000000000000077L, userId("ben"), 0, "X");
		put(sf, onlyDead);
		SessionDetails sd = call("USMS_会话详情查询", null, new SessionDetails(1000000000000077L)).getData(SessionDetails.class);
		assertEquals(onlyDead.getObjId(), sd.getObjId());
		assertEquals((byte) 0, (byte) sd.getState());
	}

	@Test
	public void userValidateChecksTheNameAndPassword() {
		String gid = login("ben");
		AJOutData out = call("USMS_用户验证", gid, user("ben", pwd("ben", "secret")));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals(userId("ben"), out.getData(User.class).getObjId());
	}

	@Test
	public void userValidateRefusesWrongPasswordAndUnknownUser() throws Exception {
		String gid = login("ben");
		// A wrong password and an unknown name have distinct codes.
		assertEquals(Ids.Um.Errors.密码错误.getId(), call("USMS_用户验证", gid, user("ben", pwd("ben", "wrong"))).getCode());
		assertEquals(Ids.Um.Errors.用户不存在.getId(), call("USMS_用户验证", gid, user("nobody", pwd("nobody", "secret"))).getCode());
		// 停用的用户即使密码正确也不是有效用户
		User off = newUser("off", null);
		off.setState((byte) 0);
		assertEquals(成功, call("USMB_新增用户", null, off).getCode());
		// A user stored with state 0 is reported as unknown, not as having a wrong password.
		assertEquals(Ids.Um.Errors.用户不存在.getId(), call("USMS_用户验证", gid, user("off", pwd("off", "secret"))).getCode());
	}

	/** 不带用户的用户验证给出会话的用户 */
	@Test
	public void sessionCheckLetsALiveSessionThroughAndRefreshesIt() {
		String gid = login("ann");
		SessionDetails sd = age(gid, 100);
		AJOutData out = call("USMS_用户验证", gid);
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals("ann", out.getData(User.class).getUserName());
		assertRefreshed(sd);
	}

	@Test
	public void sessionCheckTakesTheNewestDetailsAndRefusesOthers() {
		// No gid, and an unknown session id, are both refused with an empty causation.
		refused("", call("USMS_用户验证", null, user("ben", pwd("ben", "secret"))));
		refused("", call("USMS_用户验证", "1000000000000079", user("ben", pwd("ben", "secret"))));
		// For session 1000000000000080, an older live row created an hour ago sits beside a newer
		// dead row created now with causation 被踢出. The refusal carries that causation, so the
		// newest row decides.
		SessionDetails older = dead(1000000000000080L, userId("ben"), -3600, null);
		older.setState((byte) 1);
		put(sf, older, dead(1000000000000080L, userId("ben"), 0, "被踢出"));
		refused("被踢出", call("USMS_用户验证", "1000000000000080", user("ben", pwd("ben", "secret"))));
	}

	@Test
	public void checkLetsALiveSessionThroughAndRefreshesIt() {
		String gid = login("ann");
		SessionDetails sd = age(gid, 100);
		// The same idle and refresh rules hold for the check filter in front of USMC_搜索用户.
		AJOutData out = call("USMC_搜索用户", gid, user("ann", null));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals(userId("ann"), out.getData(User.class).getObjId());
		assertRefreshed(sd);
	}

	@Test
	public void checkRefusesNoGidUnknownAndIdleSessions() {
		refused("", call("USMC_搜索用户", null, user("ann", null)));
		refused("", call("USMC_搜索用户", "1000000000000081", user("ann", null)));
		String gid = login("ann");
		// 1000 seconds exceeds the 600-second idle limit, so the refusal reports the idle timeout.
		age(gid, 1000);
		refused(Ids.Um.Strings.空闲超时.getString(), call("USMC_搜索用户", gid, user("ann", null)));
	}

	@Test
	public void checkPassesOnlyThePassLoginUserTypes() {
		// Replaces the search registration with a check that lets only VIP logins through; ann is
		// MEMBER, so her call is stopped for security. The same instance stays registered, so
		// widening its list to include MEMBER takes effect on the next call.
		DefaultSessionDetailsCheckFilterProcessor check = search(new DefaultSessionDetailsCheckFilterProcessor());
		check.setPassLoginUserTypes(new ArrayList<>(Arrays.asList(new UserType("VIP"))));
		String gid = login("ann");
		assertEquals(com.aj.frame.api.Ids.Ajf.ProcErrors.业务处理因为安全原因被终止.getId(), call("USMC_搜索用户", gid, user("ann", null)).getCode());
		check.setPassLoginUserTypes(new ArrayList<>(Arrays.asList(new UserType("VIP"), new UserType("MEMBER"))));
		assertEquals(成功, call("USMC_搜索用户", gid, user("ann", null)).getCode());
	}

	@Test
	public void checkAnswersFromItsCacheUntilTheLogoutEvent() {
		String gid = login("ben");
		assertEquals(成功, call("USMC_搜索用户", gid, user("ben", null)).getCode());
		// After one successful check, aging the row past the idle limit does not refuse the next
		// call, so that answer does not come from the aged row.
		age(gid, 1000);
		assertEquals(成功, call("USMC_搜索用户", gid, user("ben", null)).getCode());
		// The logout runs with logicalization on and the flag is reset in finally; the next check
		// is then refused with 用户已登出.
		UMSettings.getInstance().setEnableLogicalization(true);
		try {
			assertEquals(成功, call("USMBC_用户登出", gid).getCode());
			refused("用户已登出", call("USMC_搜索用户", gid, user("ben", null)));
		} finally {
			UMSettings.getInstance().setEnableLogicalization(false);
		}
	}

	@Test
	public void checkTakesOverASessionThatAnotherApplicationsServerKnows() throws Exception {
		/* 另一应用的服务器：自己的数据库和注册，在其应用的serverUrl下 */
		SessionFactory sfB = UmHost.buildSessionFactory("jdbc:h2:mem:umb;MODE=MySQL;DB_CLOSE_DELAY=-1", "sa", "");
		assertTrue(new UserModelCreator(UserModelCreator.DbType.mysql) {
			boolean create() {
				setSessionFactory(sfB);
				return createModel("USM", null);
			}
		}.create());
		ProcessorContainer containerB = new ProcessorContainer();
		UmHost.regist(containerB, sfB, settings);
		Application appB = call("ASM_应用注册", null, new Application("APP-B", "应用B", "b:1")).getData(Application.class);
		// containerB is registered under b:1, the server URL of APP-B.
		ProcessorContainer.registServer(appB.getServerUrl(), containerB);
		// Two accounts for APP-B: dan gets a local user tied to the first, and eve gets none.
		List<Account> accs = call("ASM_帐户注册", null, new Application("APP-B"), new Account(), new Account()).getDatas(Account.class);
		UserType typeB = type("B-MEMBER");
		put(sfB, typeB);
		String gidDan = sessionInB(sfB, typeB, accs.get(0).getObjId(), "dan");
		String gidEve = sessionInB(sfB, typeB, accs.get(1).getObjId(), "eve");
		User dan = newUser("dan", accs.get(0).getObjId());
		assertEquals(成功, call("USMB_新增用户", null, dan).getCode());

		/* 没有类型映射时不接管 */
		refused("", call("USMC_搜索用户", gidDan, user("dan", null)));
		// The mapping turns APP-B's B-MEMBER into the local MEMBER; it is set on the registered
		// instance, so it applies to the next call.
		DefaultSessionDetailsCheckFilterProcessor check = search(new DefaultSessionDetailsCheckFilterProcessor());
		check.setUserTypeSnMapping(Collections.singletonMap("APP-B", Collections.singletonMap("B-MEMBER", "MEMBER")));

		/* 同一帐户的本地用户 */
		assertEquals(成功, call("USMC_搜索用户", gidDan, user("dan", null)).getCode());
		// The taken-over session now has a local row with dan's id, the MEMBER type and state 1.
		SessionDetails sd = row(gidDan);
		assertEquals(userId("dan"), sd.getUserId());
		assertEquals(member.getObjId(), sd.getUserTypeId());
		assertEquals((byte) 1, (byte) sd.getState());

		/* 本地没有该帐户的用户：不自动创建时拒绝；自动创建时USMB_新增用户不接受对方给出的密码（密码格式不正确），仍拒绝 */
		refused("", call("USMC_搜索用户", gidEve, user("eve", null)));
		check.setAutoCreateUser(true);
		refused("", call("USMC_搜索用户", gidEve, user("eve", null)));
		// Neither a user eve nor a details row for her session is left behind.
		assertEquals(0, db(User.class, user("eve", null)).size());
		assertEquals(0, db(SessionDetails.class, new SessionDetails(Long.valueOf(gidEve))).size());
	}

	/** 在ASM中为另一应用的帐户登入，并在该应用的数据库中保存用户（密码按该应用的方式加密）和会话详情 */
	private static String sessionInB(SessionFactory sfB, UserType type, Long accountId, String name) {
		// The login goes to the ASM of the main container for APP-B, while the user, type link and
		// details rows go to sfB only.
		Session session = call("ASM_帐户登入", null, new Application("APP-B"), new Account(accountId)).getData(Session.class);
		User user = user(name, pwd(name, "secret"));
		user.setAppSn("APP-B");
		user.setAccountId(accountId);
		user.setState((byte) 1);
		// put writes the row directly, so saveBefore is called by hand with a null Jsql first.
		new UserPasswordSecurityJsqlExecuteX().saveBefore(null, user);
		put(sfB, user);
		// dead() sets state 0 and the local MEMBER type; both are overridden here to give a live
		// row of the B type.
		SessionDetails sd = dead(session.getObjId(), user.getObjId(), 0, null);
		sd.setState((byte) 1);
		sd.setAppSn("APP-B");
		sd.setUserTypeId(type.getObjId());
		put(sfB, new UserTypeOfUser(user, type), sd);
		return session.getObjId().toString();
	}

	private static UserType type(String sn) {
		UserType type = new UserType(sn);
		type.setName(sn);
		type.setState((byte) 1);
		type.setMaxSessions((short) 100);
		// This 600 is the idle limit that aging by 100 seconds stays under and aging by 1000
		// seconds exceeds.
		type.setMaxIdelTime(600);
		return type;
	}

	private static User user(String name, String loginPwd) {
		User user = new User();
		user.setUserName(name);
		user.setLoginPwd(loginPwd);
		return user;
	}

	private static User newUser(String name, Long accountId) throws Exception {
		// Both passwords go through rsa; logins later send pwd with the same secret.
		User user = user(name, rsa(name, "secret"));
		user.setAppPwd(rsa(name, ""));
		user.setAccountId(accountId);
		user.setUserTypes(new ArrayList<>(Arrays.asList(member)));
		return user;
	}

	private static Long userId(String name) {
		// Finds the stored user by name alone.
		return db(User.class, user(name, null)).get(0).getObjId();
	}

	private static String login(String name) {
		// An empty SessionDetails goes with the credentials, and the new session's gid comes back
		// in the output's session data.
		AJOutData out = call("USMBC_用户登入", null, user(name, pwd(name, "secret")), new SessionDetails());
		assertEquals(out.getMessage(), 成功, out.getCode());
		return out.getSessionData().getGid();
	}

	private static SessionDetails row(String gid) {
		return db(SessionDetails.class, new SessionDetails(Long.valueOf(gid))).get(0);
	}

	/** 会话详情：创建于seconds秒后，已失效 */
	private static SessionDetails dead(Long sessionId, Long userId, int seconds, String causation) {
		SessionDetails sd = new SessionDetails(sessionId);
		sd.setUserId(userId);
		sd.setUserTypeId(member.getObjId());
		sd.setAppSn("UM-TEST");
		sd.setState((byte) 0);
		sd.setDeleteCausation(causation);
		// seconds * 1000L is computed as a long; 3600 puts the time 3,600,000 ms ahead, and a
		// negative count moves it into the past.
		sd.setCreateTime(new Date(System.currentTimeMillis() + seconds * 1000L));
		sd.setUpdateTime(sd.getCreateTime());
		return sd;
	}

	/** 会话详情改为seconds秒前更新，来自0.0.0.0 */
	private static SessionDetails age(String gid, int seconds) {
		SessionDetails sd = row(gid);
		sd.setSessionIp("0.0.0.0");
		// 100 gives an update time 100,000 ms ago.
		sd.setUpdateTime(new Date(System.currentTimeMillis() - seconds * 1000L));
		put(sf, sd);
		return sd;
	}

	private static void assertRefreshed(SessionDetails before) {
		SessionDetails sd = db(SessionDetails.class, new SessionDetails(before.getSessionId())).get(0);
		assertEquals("127.0.0.1", sd.getSessionIp());
		assertTrue(sd.getUpdateTime().getTime() > System.currentTimeMillis() - 10000L);
	}

	private static void refused(String causation, AJOutData out) {
		assertEquals(Ids.Um.Errors.会话已经失效_s.getId(), out.getCode());
		// The message must equal the error text formatted with the given causation, which is empty
		// when there is none.
		assertEquals(Ids.Um.Errors.会话已经失效_s.format(causation).getString(), out.getMessage());
	}

	/** 以指定的检查重新注册USMC_搜索用户 */
	private static DefaultSessionDetailsCheckFilterProcessor search(DefaultSessionDetailsCheckFilterProcessor check) {
		check.setSessionFactory(sf);
		UserSearchProcessor search = new UserSearchProcessor();
		search.setSessionFactory(sf);
		// The check is registered ahead of the search processor under the same name and returned,
		// so the caller can configure it afterwards.
		ProcessorContainer.getDefault().regist("USMC_搜索用户", check, search);
		return check;
	}

	/** 直接写入数据库（不经过执行扩展） */
	private static void put(SessionFactory f, Object... beans) {
		// Every bean is saved in one transaction that commits only after all the saves.
		try (org.hibernate.Session s = f.openSession()) {
			org.hibernate.Transaction t = s.beginTransaction();
			for (Object bean : beans)
				s.saveOrUpdate(bean);
			t.commit();
		}
	}
}
