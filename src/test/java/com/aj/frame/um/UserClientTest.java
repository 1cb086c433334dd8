/*
 * Exercises the USMBC_ and USMC_ processors end to end: each test creates its own uniquely named
 * users, logs in for a real session id, calls a processor with it and checks both the answer code
 * and the rows left in the database. setUp adds the MEMBER and VIP user types and the NEWBIES
 * group, makes registration hand new users MEMBER and NEWBIES, and re-registers the processor
 * chain so those settings apply. All tests share one host and database, so a test that changes the
 * MEMBER type or the settings restores them in a finally block. Small helpers build request beans
 * and read rows back for the assertions.
 */
package com.aj.frame.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aj.frame.api.util.EventsListener;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.event.beans.Event;
import com.aj.frame.idstring.IdString;
import com.aj.frame.processor.ProcessorCallFuture;
import com.aj.frame.processor.ProcessorContainer;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.Session;
import com.aj.frame.um.example.UmHost;
import com.aj.frame.um.usm.beans.PasswordOverrideBean;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 用户登入、登出和登入用户自己的操作（USMBC_、USMC_）：经示例宿主的处理链，以真实登入的会话编号调用
 */
public class UserClientTest extends UmTestBase {
	/**
	 * Expected answer codes, read once from the error enums so assertions compare plain ints.
	 */
	private static final int 成功 = com.aj.frame.api.Ids.Ajf.Errors.成功.getId();
	private static final int 警告 = com.aj.frame.api.Ids.Ajf.Errors.警告.getId();
	private static final int 无Bean = com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.getId();
	private static final int 失效 = Ids.Um.Errors.会话已经失效_s.getId();
	private static final int 密码错误 = Ids.Um.Errors.密码错误.getId();
	/**
	 * Saved types with their objIds; member is changed in place by member(int, int), and each test
	 * that does so restores it.
	 */
	private static UserType member, vip;
	private static UserGroup newbies;

	@BeforeClass
	public static void setUp() {
		// MEMBER allows 3 sessions and is not exclusive, VIP allows 1 and is exclusive; answers
		// come in request order, so index 0 is MEMBER.
		AJOutData out = call("USMB_新增用户类型", null, type("MEMBER", 3, 0), type("VIP", 1, 1));
		member = out.getDatas(UserType.class).get(0);
		vip = out.getDatas(UserType.class).get(1);
		UserGroup g = new UserGroup("NEWBIES");
		g.setTag("T");
		g.setName("新人");
		newbies = call("USMB_新增用户组", null, g).getData(UserGroup.class);
		// 注册的新用户给MEMBER类型并加入NEWBIES组
		settings.newUserTypeSns.add("MEMBER");
		settings.newUserGroupSns.add("NEWBIES");
		// The chain is rebuilt from settings, so the two added sns take effect only after this
		// call.
		UmHost.regist(ProcessorContainer.getDefault(), sf, settings);
	}

	private static UserType type(String sn, int maxSessions, int exclusiveness) {
		UserType t = new UserType(sn);
		t.setName(sn);
		t.setMaxSessions((short) maxSessions);
		// The max-sessions test backdates a session by 3600000 ms, an hour, to push it past this
		// idle limit.
		t.setMaxIdelTime(600);
		t.setExclusiveness((byte) exclusiveness);
		return t;
	}

	/** 修改登入用户类型，再注册处理链（登入处理器把登入用户类型缓存一分钟） */
	private static void member(int maxSessions, int exclusiveness) {
		// Changing the shared static type affects every later test, so callers put it back to 3
		// sessions, not exclusive.
		member.setMaxSessions((short) maxSessions);
		member.setExclusiveness((byte) exclusiveness);
		assertEquals(成功, call("USMB_更新用户类型", null, member).getCode());
		UmHost.regist(ProcessorContainer.getDefault(), sf, settings);
	}

	private static User make(String name, UserType... types) throws Exception {
		User u = byName(name);
		// Passwords are stored from RSA-encrypted text, while login later sends the plain Password
		// text form of the same word, so "pw" works both ways.
		u.setLoginPwd(rsa(name, "pw"));
		u.setAppPwd(rsa(name, "ap"));
		// The ArrayList copy gives a resizable list, unlike the fixed-size one from Arrays.asList.
		u.setUserTypes(new ArrayList<>(Arrays.asList(types)));
		return u;
	}

	private static User create(User u) {
		AJOutData out = call("USMB_新增用户", null, u);
		assertEquals(out.getMessage(), 成功, out.getCode());
		return out.getData(User.class);
	}

	private static AJOutData login(String name, String password, String gid) {
		User u = byName(name);
		u.setLoginPwd(password);
		// The empty SessionDetails is part of the request; the login-rules test shows that leaving
		// it out answers the no-valid-bean code.
		return call("USMBC_用户登入", gid, u, new SessionDetails());
	}

	/** 登入，返回会话编号 */
	private static String login(String name) {
		AJOutData out = login(name, pwd(name, "pw"), null);
		assertEquals(out.getMessage(), 成功, out.getCode());
		// The new session id comes back in the answer's session data, not in the User bean.
		return out.getSessionData().getGid();
	}

	/** 新建MEMBER类型的用户并登入，返回会话编号 */
	private static String newMember(String name) throws Exception {
		create(make(name, member));
		return login(name);
	}

	private static User byName(String name) {
		User u = new User();
		u.setUserName(name);
		return u;
	}

	private static User row(String name) {
		// get(0) throws when the user has no row, so this is only used for users already created.
		return db(User.class, byName(name)).get(0);
	}

	private static List<SessionDetails> sds(String gid) {
		// The id string is parsed as a Long, so a non-numeric gid would throw here.
		return db(SessionDetails.class, new SessionDetails(Long.valueOf(gid)));
	}

	/** 当前用户创建用户组 */
	private static UserGroup group(String gid, String tag, String name, int newUserState) {
		AJOutData out = call("USMC_创建用户组", gid, g(tag, name, newUserState));
		assertEquals(out.getMessage(), 成功, out.getCode());
		return out.getData(UserGroup.class);
	}

	private static UserGroup g(String tag, String name, int newUserState) {
		UserGroup g = new UserGroup();
		g.setTag(tag);
		g.setName(name);
		g.setNewUserState((byte) newUserState);
		return g;
	}

	/**
	 * A bean carrying only objId, used to name an existing group.
	 */
	private static UserGroup ref(Long objId) {
		UserGroup g = new UserGroup();
		g.setObjId(objId);
		return g;
	}

	private static List<UserOfUserGroup> links(UserGroup g, String userName) {
		// Membership links between the user's row and the group; the tests expect zero or one.
		return db(UserOfUserGroup.class, new UserOfUserGroup(row(userName), g));
	}

	private static PasswordOverrideBean pob(String oldPassword, String newPassword) {
		PasswordOverrideBean b = new PasswordOverrideBean();
		b.setOldPassword(oldPassword);
		b.setNewPassword(newPassword);
		return b;
	}

	private static User find(List<User> users, String name) {
		for (User u : users)
			if (name.equals(u.getUserName()))
				return u;
		// Failing with the missing name makes an absent user show up as a test failure.
		throw new AssertionError(name);
	}

	@Test
	public void loginAnswersTheUserWithTypesAndGroupsAndA16DigitSessionId() throws Exception {
		User u = make("login1", member, vip);
		// The group map is keyed by tag, and "T" is the tag given to NEWBIES in setUp.
		u.setUserGroups(new HashMap<>());
		u.getUserGroups().put("T", new ArrayList<>(Arrays.asList(newbies)));
		u = create(u);
		AJOutData out = login("login1", pwd("login1", "pw"), null);
		assertEquals(out.getMessage(), 成功, out.getCode());
		String gid = out.getSessionData().getGid();
		assertTrue(gid, gid.matches("\\d{16}"));
		User me = out.getData(User.class);
		// The login answer strips both passwords from the returned user.
		assertNull(me.getLoginPwd());
		assertNull(me.getAppPwd());
		assertEquals(2, me.getUserTypes().size());
		assertEquals(newbies.getObjId(), me.getUserGroups().get("T").get(0).getObjId());
		SessionDetails sd = sds(gid).get(0);
		assertEquals(u.getObjId(), sd.getUserId());
		// The session records MEMBER, the login user type set in the base settings, even though
		// the user also has VIP.
		assertEquals(member.getObjId(), sd.getUserTypeId());
		assertEquals("127.0.0.1", sd.getIp());
		assertEquals(1, db(Session.class, new Session(Long.valueOf(gid))).size());
		// 带着有效的会话编号再登入：原会话登出
		String gid2 = login("login1", pwd("login1", "pw"), gid).getSessionData().getGid();
		assertTrue(sds(gid).isEmpty());
		assertEquals(1, sds(gid2).size());
	}

	@Test
	public void logoutEndsTheSessionAndSendsTheLogoutEvent() throws Exception {
		String gid = newMember("logout1");
		List<Object> clues = new ArrayList<>();
		// Records each logout event's clue; the assertion below expects the clue to be the session
		// id as a Long.
		caller.listenEvents(UMSettings.getInstance().getLogoutEventCondition(), new EventsListener() {
			@Override
			public void onEvent(Event event, ProcessorCallFuture future) {
				clues.add(event.getClue());
			}

			@Override
			public void onStopListen(List<Event> conditions, EventsListener listenCallback, IdString idString) {
			}
		});
		// 会话检查缓存了会话详情，登出事件使缓存失效
		assertEquals(成功, call("USMC_搜索用户", gid, byName("logout1")).getCode());
		assertEquals(成功, call("USMBC_用户登出", gid).getCode());
		assertTrue(clues.contains(Long.valueOf(gid)));
		assertTrue(sds(gid).isEmpty());
		assertTrue(db(Session.class, new Session(Long.valueOf(gid))).isEmpty());
		assertEquals(失效, call("USMC_搜索用户", gid, byName("logout1")).getCode());
		// 不是16位编号的会话编号什么也不改变
		String other = login("logout1");
		// Both calls answer success but leave the session alone: one drops the first digit, and
		// the other swaps it for 0, which as a number has only 15 digits.
		assertEquals(成功, call("USMBC_用户登出", other.substring(1)).getCode());
		assertEquals(成功, call("USMBC_用户登出", "0" + other.substring(1)).getCode());
		assertEquals(1, sds(other).size());
		// 启用逻辑删除时会话详情改为状态0并记下原因
		UMSettings.getInstance().setEnableLogicalization(true);
		try {
			assertEquals(成功, call("USMBC_用户登出", other).getCode());
			assertEquals(Byte.valueOf((byte) 0), sds(other).get(0).getState());
			assertEquals("用户已登出", sds(other).get(0).getDeleteCausation());
			assertEquals(失效, call("USMC_搜索用户", other, byName("logout1")).getCode());
		} finally {
			UMSettings.getInstance().setEnableLogicalization(false);
		}
	}

	@Test
	public void registerKeepsOneNewUserWithTheConfiguredTypesAndGroups() throws Exception {
		User a = make("reg1", vip), b = make("reg2");
		// Requested state 5 and level 9 are ignored; the stored row gets state 1 and level 1.
		a.setState((byte) 5);
		a.setUserLevel(9);
		// Of the two users only the first is kept, and its requested VIP type is replaced by the
		// configured MEMBER.
		AJOutData out = call("USMC_用户注册", null, a, b, new UserGroup("X"));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals(1, out.getDatas(User.class).size());
		User row = row("reg1");
		assertEquals(row.getObjId(), out.getData(User.class).getObjId());
		assertEquals(Byte.valueOf((byte) 1), row.getState());
		assertEquals(Integer.valueOf(1), row.getUserLevel());
		assertTrue(db(User.class, byName("reg2")).isEmpty());
		List<UserTypeOfUser> types = db(UserTypeOfUser.class, new UserTypeOfUser(row));
		assertEquals(1, types.size());
		assertEquals(member.getObjId(), types.get(0).getUserTypeId());
		assertEquals(newbies.getObjId(), db(UserOfUserGroup.class, new UserOfUserGroup(row)).get(0).getUserGroupId());
		assertEquals(成功, login("reg1", pwd("reg1", "pw"), null).getCode());
		// 下一个注册的答复只有他自己
		out = call("USMC_用户注册", null, make("reg3"));
		assertEquals(1, out.getDatas(User.class).size());
		assertEquals("reg3", out.getData(User.class).getUserName());
		// A User made only from the Long constructor is refused as carrying no valid bean.
		assertEquals(无Bean, call("USMC_用户注册", null, new User(1L)).getCode());
		// 未配置默认用户类型时，请求中的用户类型也不带给新用户
		settings.newUserTypeSns.clear();
		UmHost.regist(ProcessorContainer.getDefault(), sf, settings);
		try {
			assertEquals(成功, call("USMC_用户注册", null, make("reg4", vip)).getCode());
			assertTrue(db(UserTypeOfUser.class, new UserTypeOfUser(row("reg4"))).isEmpty());
		} finally {
			settings.newUserTypeSns.add("MEMBER");
			UmHost.regist(ProcessorContainer.getDefault(), sf, settings);
		}
	}

	@Test
	public void unregisterDeletesTheCurrentUserWhenHisPasswordMatches() throws Exception {
		String gid = newMember("unreg1"), other = newMember("unreg2");
		User me = new User();
		// No user name is set: the current user is taken from the session, and only the password
		// is checked.
		me.setLoginPwd(pwd("unreg1", "bad"));
		assertEquals(密码错误, call("USMC_注销当前用户", gid, me).getCode());
		me.setLoginPwd(pwd("unreg1", "pw"));
		AJOutData out = call("USMC_注销当前用户", gid, me);
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals("unreg1", out.getData(User.class).getUserName());
		assertTrue(db(User.class, byName("unreg1")).isEmpty());
		assertTrue(sds(gid).isEmpty());
		assertEquals(失效, call("USMC_搜索用户", gid, byName("unreg1")).getCode());
		// 下一个注销的答复只有他自己
		me.setLoginPwd(pwd("unreg2", "pw"));
		out = call("USMC_注销当前用户", other, me);
		assertEquals(1, out.getDatas(User.class).size());
		assertEquals("unreg2", out.getData(User.class).getUserName());
	}

	@Test
	public void searchFiltersEachUsersPrivateProperties() throws Exception {
		User a = make("srch1", member), b = make("srch2");
		a.setRealName("甲");
		a.setNick("小甲");
		a.setEmail("a@x");
		b.setRealName("乙");
		b.setNick("小乙");
		// srch1 has no privacy settings, and the answer hides its real name and email but keeps
		// its nick; srch2 makes its real name public and its nick group-only, and the two share no
		// group, so its nick is hidden.
		b.setPrivacySettings("{\"realName\":\"公开\",\"nick\":\"同组可见\"}");
		create(a);
		create(b);
		AJOutData out = call("USMC_搜索用户", login("srch1"), byName("srch1"), byName("srch2"));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals(2, out.getDatas(User.class).size());
		User ra = find(out.getDatas(User.class), "srch1"), rb = find(out.getDatas(User.class), "srch2");
		assertNull(ra.getLoginPwd());
		assertNull(ra.getAppPwd());
		assertNull(ra.getRealName());
		assertNull(ra.getEmail());
		assertNull(ra.getAccountId());
		assertEquals("小甲", ra.getNick());
		assertEquals("乙", rb.getRealName());
		assertNull(rb.getNick());
	}

	@Test
	public void propertiesOverrideKeepsPasswordsStateAndLevel() throws Exception {
		create(make("prop1", member));
		AJOutData in = login("prop1", pwd("prop1", "pw"), null);
		User me = in.getData(User.class);
		me.setNick("新昵称");
		// The new level and state are ignored and the row keeps 1, while the nick is saved and the
		// password still works.
		me.setUserLevel(9);
		me.setState((byte) 7);
		AJOutData out = call("USMC_修改当前用户信息", in.getSessionData().getGid(), me);
		assertEquals(out.getMessage(), 成功, out.getCode());
		User row = row("prop1");
		assertEquals("新昵称", row.getNick());
		assertEquals(Integer.valueOf(1), row.getUserLevel());
		assertEquals(Byte.valueOf((byte) 1), row.getState());
		assertEquals(成功, login("prop1", pwd("prop1", "pw"), null).getCode());
	}

	@Test
	public void loginPasswordOverrideNeedsTheOldPassword() throws Exception {
		String gid = newMember("lpwd1");
		String pid = "USMC_修改当前用户登入密码";
		// The old password goes in Password text form and the new one must be RSA-encrypted; the
		// next line shows a plain new password answers the format error.
		assertEquals(密码错误, call(pid, gid, pob(pwd("lpwd1", "bad"), rsa("lpwd1", "pw2"))).getCode());
		assertEquals(Ids.Um.Errors.密码格式不正确.getId(), call(pid, gid, pob(pwd("lpwd1", "pw"), pwd("lpwd1", "pw2"))).getCode());
		assertEquals(成功, call(pid, gid, pob(pwd("lpwd1", "pw"), rsa("lpwd1", "pw2"))).getCode());
		assertNotNull(row("lpwd1").getPwdUpdateTime());
		assertEquals(密码错误, login("lpwd1", pwd("lpwd1", "pw"), null).getCode());
		assertEquals(成功, login("lpwd1", pwd("lpwd1", "pw2"), null).getCode());
	}

	@Test
	public void applyPasswordOverrideNeedsTheOldApplyPassword() throws Exception {
		String gid = newMember("apwd1");
		String pid = "USMC_修改当前用户应用密码";
		// After changing ap to ap2, a second change that still gives ap as the old password fails,
		// and the login password stays untouched.
		assertEquals(成功, call(pid, gid, pob(pwd("apwd1", "ap"), rsa("apwd1", "ap2"))).getCode());
		assertEquals(密码错误, call(pid, gid, pob(pwd("apwd1", "ap"), rsa("apwd1", "ap3"))).getCode());
		assertEquals(成功, call(pid, gid, pob(pwd("apwd1", "ap2"), rsa("apwd1", "ap3"))).getCode());
		assertEquals(成功, login("apwd1", pwd("apwd1", "pw"), null).getCode());
	}

	@Test
	public void groupSearchFindsOnlyGroupsNotJoined() throws Exception {
		String gid = newMember("gs1");
		// Each group test uses its own tag (G39 to G47), so its searches do not meet groups made
		// by other tests.
		group(gid, "G39", "gs-mine", 1);
		UserGroup a = group(newMember("gs2"), "G39", "gs-a", 1);
		// gs1 owns gs-mine and so belongs to it, which leaves gs-a as the only group not joined.
		AJOutData out = call("USMC_搜索未加入用户组", gid, g("G39", "gs-a", 1), g("G39", "gs-mine", 1));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals(1, out.getDatas(UserGroup.class).size());
		assertEquals(a.getObjId(), out.getData(UserGroup.class).getObjId());
		// A search bean with a null tag is refused, so the tag is required.
		assertEquals(无Bean, call("USMC_搜索未加入用户组", gid, g(null, "gs-a", 1)).getCode());
	}

	@Test
	public void createGroupsMakesTheUserTheirOwnerAndMember() throws Exception {
		String gid = newMember("gc1");
		UserGroup b = g("G40", "gc-b", 1);
		// State 0 is requested but the stored group gets state 1, and the creator is linked to it
		// with state 1.
		b.setState((byte) 0);
		AJOutData out = call("USMC_创建用户组", gid, g("G40", "gc-a", 1), b);
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals(2, out.getDatas(UserGroup.class).size());
		for (UserGroup g : out.getDatas(UserGroup.class)) {
			UserGroup row = db(UserGroup.class, ref(g.getObjId())).get(0);
			assertEquals(row("gc1").getObjId(), row.getOwnerUserId());
			assertEquals(Byte.valueOf((byte) 1), row.getState());
			assertEquals(Byte.valueOf((byte) 1), links(g, "gc1").get(0).getState());
		}
	}

	@Test
	public void groupOverrideChangesOnlyTheUsersOwnGroups() throws Exception {
		String gid = newMember("go1");
		UserGroup a = group(gid, "G41", "go-a", 1), b = group(gid, "G41", "go-b", 1);
		UserGroup theirs = group(newMember("go2"), "G41", "go-theirs", 1);
		a.setName("go-a2");
		b.setName("go-b2");
		AJOutData out = call("USMC_修改用户组信息", gid, a, b);
		assertEquals(out.getMessage(), 成功, out.getCode());
		UserGroup row = db(UserGroup.class, ref(b.getObjId())).get(0);
		assertEquals("go-b2", row.getName());
		assertEquals(row("go1").getObjId(), row.getOwnerUserId());
		theirs.setName("go-mine");
		// Another user's group answers as if it did not exist; with its tag removed as well, it is
		// refused as no valid bean, and its name stays unchanged.
		assertEquals(Ids.Um.Errors.指定了不存在的_s.getId(), call("USMC_修改用户组信息", gid, theirs).getCode());
		theirs.setTag(null);
		assertEquals(无Bean, call("USMC_修改用户组信息", gid, theirs).getCode());
		assertEquals("go-theirs", db(UserGroup.class, ref(theirs.getObjId())).get(0).getName());
	}

	@Test
	public void dissolveRemovesOnlyTheUsersOwnGroups() throws Exception {
		String gid = newMember("gd1");
		UserGroup a = group(gid, "G42", "gd-a", 1), b = group(gid, "G42", "gd-b", 1);
		UserGroup theirs = group(newMember("gd2"), "G42", "gd-theirs", 1);
		// The whole call succeeds even though it names another user's group, which is left in
		// place.
		AJOutData out = call("USMC_解散用户组", gid, ref(a.getObjId()), ref(b.getObjId()), ref(theirs.getObjId()));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertTrue(db(UserGroup.class, ref(a.getObjId())).isEmpty());
		assertTrue(db(UserGroup.class, ref(b.getObjId())).isEmpty());
		assertTrue(links(a, "gd1").isEmpty());
		assertEquals(1, db(UserGroup.class, ref(theirs.getObjId())).size());
		// A bean with only a tag and a name, and no objId, is refused.
		assertEquals(无Bean, call("USMC_解散用户组", gid, g("G42", "gd-theirs", 1)).getCode());
	}

	@Test
	public void joinTakesTheGroupsNewUserState() throws Exception {
		String owner = newMember("gj1");
		UserGroup open = group(owner, "G43", "gj-open", 1), closed = group(owner, "G43", "gj-closed", 0);
		String gid = newMember("gj2");
		assertEquals(成功, call("USMC_加入用户组", gid, ref(open.getObjId())).getCode());
		// The closed group's new-user state 0 gives a warning and a link in state 0.
		assertEquals(警告, call("USMC_加入用户组", gid, ref(closed.getObjId())).getCode());
		assertEquals(Byte.valueOf((byte) 1), links(open, "gj2").get(0).getState());
		assertEquals(Byte.valueOf((byte) 0), links(closed, "gj2").get(0).getState());
		assertEquals(无Bean, call("USMC_加入用户组", gid, ref(1L)).getCode());
	}

	@Test
	public void leaveIsRefusedToTheOwner() throws Exception {
		String owner = newMember("gv1");
		UserGroup g = group(owner, "G44", "gv-g", 1);
		String gid = newMember("gv2");
		assertEquals(成功, call("USMC_加入用户组", gid, ref(g.getObjId())).getCode());
		assertEquals(成功, call("USMC_脱离用户组", gid, ref(g.getObjId())).getCode());
		assertTrue(links(g, "gv2").isEmpty());
		// The owner is refused with this error, and the owner's link stays.
		assertEquals(Ids.Um.Errors.您是_s的所有者不能脱离_s.getId(), call("USMC_脱离用户组", owner, ref(g.getObjId())).getCode());
		assertEquals(1, links(g, "gv1").size());
	}

	@Test
	public void invitationAdmitsAtOnceOnlyWhenTheOwnerInvites() throws Exception {
		String owner = newMember("gi1");
		UserGroup g = group(owner, "G45", "gi-g", 0);
		String gid = newMember("gi2");
		create(make("gi3"));
		create(make("gi4"));
		// The group was made closed (state 0), yet the owner's invitation links both users in
		// state 1.
		AJOutData out = call("USMC_邀请用户加入用户组", owner, ref(g.getObjId()), byName("gi2"), byName("gi3"));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals(Byte.valueOf((byte) 1), links(g, "gi2").get(0).getState());
		assertEquals(Byte.valueOf((byte) 1), links(g, "gi3").get(0).getState());
		// 成员邀请时沿用用户组的新用户状态；已在组中的用户不重复加入
		assertEquals(成功, call("USMC_邀请用户加入用户组", gid, ref(g.getObjId()), byName("gi3"), byName("gi4")).getCode());
		assertEquals(Byte.valueOf((byte) 0), links(g, "gi4").get(0).getState());
		assertEquals(1, links(g, "gi3").size());
		// A name with no user behind it makes the call answer no valid bean.
		assertEquals(无Bean, call("USMC_邀请用户加入用户组", owner, ref(g.getObjId()), byName("nobody")).getCode());
	}

	@Test
	public void toLeaveRemovesTheGivenUsersFromTheGroup() throws Exception {
		String owner = newMember("gt1");
		UserGroup g = group(owner, "G46", "gt-g", 1);
		create(make("gt2", member));
		create(make("gt3"));
		assertEquals(成功, call("USMC_邀请用户加入用户组", owner, ref(g.getObjId()), byName("gt2"), byName("gt3")).getCode());
		// 不是所有者的成员只能使自己脱离
		assertEquals(成功, call("USMC_使用户脱离用户组", login("gt2"), ref(g.getObjId()), byName("gt2"), byName("gt3")).getCode());
		assertTrue(links(g, "gt2").isEmpty());
		assertEquals(1, links(g, "gt3").size());
		AJOutData out = call("USMC_使用户脱离用户组", owner, ref(g.getObjId()), byName("gt2"), byName("gt3"));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertTrue(links(g, "gt2").isEmpty());
		assertTrue(links(g, "gt3").isEmpty());
		assertEquals(1, links(g, "gt1").size());
	}

	@Test
	public void groupListShowsMembersMoreThanOutsiders() throws Exception {
		String owner = newMember("gl1");
		User b = make("gl2");
		b.setRealName("乙");
		b.setBirthday(new Date());
		create(b);
		UserGroup g = group(owner, "G47", "gl-g", 1);
		assertEquals(成功, call("USMC_邀请用户加入用户组", owner, ref(g.getObjId()), byName("gl2")).getCode());
		// A member sees gl2's real name but not its birthday; the outsider gl3 below does not see
		// the real name.
		AJOutData out = call("USMC_获取用户组用户列表", owner, ref(g.getObjId()));
		assertEquals(out.getMessage(), 成功, out.getCode());
		assertEquals(2, out.getDatas(User.class).size());
		User rb = find(out.getDatas(User.class), "gl2");
		assertEquals("乙", rb.getRealName());
		assertNull(rb.getBirthday());
		assertNull(rb.getLoginPwd());
		rb = find(call("USMC_获取用户组用户列表", newMember("gl3"), ref(g.getObjId())).getDatas(User.class), "gl2");
		assertNull(rb.getRealName());
		// 成员取到不含自己的一页时仍是成员
		String gid = newMember("gl4");
		assertEquals(成功, call("USMC_邀请用户加入用户组", owner, ref(g.getObjId()), byName("gl4")).getCode());
		// Ordered by userName, the members are gl1, gl2 and gl4; with the page size of 1 given
		// here, page 2 holds only gl2, and seeing its real name shows gl4 still counts as a
		// member.
		PagingInfo page = new PagingInfo(1);
		page.setPageNo(2);
		page.setOrderPropertyNames(new String[] { "userName" });
		assertEquals("乙", call("USMC_获取用户组用户列表", gid, ref(g.getObjId()), page).getData(User.class).getRealName());
	}

	@Test
	public void loginComparesMd5PasswordsAndNeedsTheLoginType() throws Exception {
		create(make("rule1", member));
		create(make("rule2", vip));
		assertEquals(密码错误, login("rule1", pwd("rule1", "bad"), null).getCode());
		// An unknown user and a user without the MEMBER login type both get the same combined
		// error, while a wrong password for a MEMBER user gets the password error.
		assertEquals(Ids.Um.Errors.用户名或密码错误.getId(), login("nobody", pwd("nobody", "pw"), null).getCode());
		assertEquals(Ids.Um.Errors.用户名或密码错误.getId(), login("rule2", pwd("rule2", "pw"), null).getCode());
		assertEquals(Ids.Um.Errors.密码格式不正确.getId(), login("rule1", null, null).getCode());
		User u = byName("rule1");
		u.setLoginPwd(pwd("rule1", "pw"));
		// Without a SessionDetails bean the login is refused, and none of these failed logins left
		// session rows for rule1.
		assertEquals(无Bean, call("USMBC_用户登入", null, u).getCode());
		assertTrue(db(SessionDetails.class, new SessionDetails(row("rule1"))).isEmpty());
	}

	@Test
	public void maxSessionsLimitsTheLiveSessions() throws Exception {
		create(make("max1", member));
		try {
			// A limit of 0 sessions bans login outright.
			member(0, 0);
			assertEquals(Ids.Um.Errors.用户已被禁止登入系统.getId(), login("max1", pwd("max1", "pw"), null).getCode());
			member(2, 0);
			String first = login("max1");
			login("max1");
			// With a limit of 2, the third live session is refused.
			assertEquals(Ids.Um.Errors.同一用户重复登入的数量过多.getId(), login("max1", pwd("max1", "pw"), null).getCode());
			// 空闲超过maxIdelTime的会话不计
			SessionDetails set = new SessionDetails();
			// Backdating the first session by an hour puts it past the 600 idle limit, so it no
			// longer counts and the next login succeeds.
			set.setUpdateTime(new Date(System.currentTimeMillis() - 3600000L));
			try (org.hibernate.Session s = sf.openSession()) {
				Jsql jsql = new Jsql(s);
				jsql.beginTransaction();
				jsql.update(SessionDetails.class).set(set).where(new SessionDetails(Long.valueOf(first))).executeUpdate();
				jsql.commit();
			}
			login("max1");
		} finally {
			member(3, 0);
		}
	}

	@Test
	public void oneSessionLogsOutTheUsersOtherSessions() throws Exception {
		User u = create(make("one1", member, vip));
		// 另一个排他用户类型（VIP）的有效会话
		Session session = call("ASM_帐户登入", null, new Account(u.getAccountId()), UMSettings.getInstance().getCurrentApplication())
				.getData(Session.class);
		SessionDetails vipSd = new SessionDetails(session.getObjId());
		vipSd.setUserId(u.getObjId());
		vipSd.setUserTypeId(vip.getObjId());
		vipSd.setState((byte) 1);
		vipSd.setAppSn(u.getAppSn());
		try (org.hibernate.Session s = sf.openSession()) {
			Jsql jsql = new Jsql(s);
			jsql.beginTransaction();
			jsql.save(vipSd);
			jsql.commit();
		}
		String vipGid = session.getObjId().toString();
		try {
			// Limit 1 and not exclusive: the second login ends the first, but the VIP session
			// survives.
			member(1, 0);
			String first = login("one1");
			String second = login("one1");
			assertTrue(sds(first).isEmpty());
			assertEquals(失效, call("USMC_搜索用户", first, byName("one1")).getCode());
			assertEquals(1, sds(vipGid).size());
			// When exclusive, a new login also ends the user's sessions of other types, including
			// the VIP one.
			member(1, 1);
			String third = login("one1");
			assertTrue(sds(second).isEmpty());
			assertTrue(sds(vipGid).isEmpty());
			assertEquals(成功, call("USMC_搜索用户", third, byName("one1")).getCode());
		} finally {
			member(3, 0);
		}
	}

	@Test
	public void sessionCheckAndMissingBeansAreRefused() throws Exception {
		String gid = newMember("err1");
		// For every listed processor, a valid session with no beans answers no valid bean, and no
		// session answers expired; the first check keeps the unregister call from deleting err1.
		for (String pid : new String[] { "USMC_注销当前用户", "USMC_搜索用户", "USMC_修改当前用户信息", "USMC_修改当前用户登入密码",
				"USMC_修改当前用户应用密码", "USMC_搜索未加入用户组", "USMC_创建用户组", "USMC_修改用户组信息", "USMC_解散用户组", "USMC_加入用户组",
				"USMC_脱离用户组", "USMC_邀请用户加入用户组", "USMC_使用户脱离用户组", "USMC_获取用户组用户列表" }) {
			assertEquals(pid, 无Bean, call(pid, gid).getCode());
			assertEquals(pid, 失效, call(pid, null).getCode());
		}
		// A well-formed 16-digit id with no session behind it and a non-numeric id are both
		// treated as expired.
		assertEquals(失效, call("USMC_搜索用户", "1234567890123456", byName("err1")).getCode());
		assertEquals(失效, call("USMC_搜索用户", "abc", byName("err1")).getCode());
	}
}
