/*
 * Runs each user management processor (ids starting USMB_) through the inherited call helper and
 * checks both the returned AJOutData code and the rows left in the database. The static helpers
 * come in two kinds: type, group and user save through the processors and assert success, while
 * newGroup, newUser, gid and byName only build unsaved beans or query examples. ok and err judge
 * outcomes by code. row and db read stored rows as they are, while read decrypts passwords through
 * UserPasswordSecurityJsqlExecuteX. 逻辑删除 switches the global logicalization setting on and
 * restores it in a finally block.
 */
package com.aj.frame.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aj.frame.AJFrameRuntimeException;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateSavingValidator;
import com.aj.frame.db.hibernate.HibernateSavingValidatorSet;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.idstring.IdString;
import com.aj.frame.processor.ProcessorContainer;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.AccountReference;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.impl.manage.UserCreateProcessor;
import com.aj.frame.um.usm.security.UserPasswordSecurityJsqlExecuteX;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Session;
import org.junit.Test;

/**
 * 用户管理（USMB_）：用户、用户组、用户类型的管理作业，以及密码加密存储、唯一性校验和逻辑删除
 */
public class UserManagementTest extends UmTestBase {
	/**
	 * Numeric code of the framework's success id; ok compares every successful call against it.
	 */
	private static final int 成功 = Ids.Ajf.Errors.成功.getId();

	/**
	 * On a wrong code the processor's own message becomes the assertion text. The same output is
	 * returned so callers can chain getData or getDatas.
	 */
	private static AJOutData ok(AJOutData out) {
		assertEquals(out.getMessage(), 成功, out.getCode());
		return out;
	}

	/**
	 * Passes only when the call failed with exactly the expected id, not merely any failure.
	 */
	private static void err(IdString expected, AJOutData out) {
		assertEquals(out.getMessage(), expected.getId(), out.getCode());
	}

	/** 新增用户类型 */
	private static UserType type(String sn) {
		// The constructor string becomes the type serial (type("QU-T") later reads back getTypeSn
		// "QU-T"). The name is derived from it as "类型" plus the serial, so types with different
		// serials also get different names.
		UserType t = new UserType(sn);
		t.setName("类型" + sn);
		// The saved type comes back with its objId, which the link and query examples below need.
		return ok(call("USMB_新增用户类型", null, t)).getData(UserType.class);
	}

	/**
	 * Builds the bean without saving it. The owner is referred to only by objId, so the owner must
	 * already be saved; a null owner leaves the group without one.
	 */
	private static UserGroup newGroup(String tag, String name, User owner) {
		UserGroup g = new UserGroup();
		g.setTag(tag);
		g.setName(name);
		g.setOwnerUserId(owner == null ? null : owner.getObjId());
		return g;
	}

	/** 新增用户组 */
	private static UserGroup group(String tag, String name, User owner) {
		// Saving with an owner also links the owner into the group, as 新增用户组 checks.
		return ok(call("USMB_新增用户组", null, newGroup(tag, name, owner))).getData(UserGroup.class);
	}

	/** 新用户（登入密码“p”，应用密码“a”），所属用户类型和用户组 */
	private static User newUser(String name, List<UserType> types, UserGroup... groups) throws Exception {
		// Passwords go in through rsa, the only form the create processor accepts; a pwd value is
		// rejected with 密码格式不正确 in 错误的输入. The ArrayList copy means the user does not hold the
		// caller's list.
		User u = new User();
		u.setUserName(name);
		u.setLoginPwd(rsa(name, "p"));
		u.setAppPwd(rsa(name, "a"));
		u.setUserTypes(new ArrayList<>(types));
		u.setUserGroups(new HashMap<>());
		for (UserGroup g : groups)
			u.getUserGroups().computeIfAbsent(g.getTag(), k -> new ArrayList<>()).add(g);
		return u;
	}

	/**
	 * A user made through the varargs overload below has types but no groups.
	 */
	private static User user(String name, List<UserType> types, UserGroup... groups) throws Exception {
		return ok(call("USMB_新增用户", null, newUser(name, types, groups))).getData(User.class);
	}

	private static User user(String name, UserType... types) throws Exception {
		return user(name, Arrays.asList(types));
	}

	/**
	 * Example that carries only objId, so queries and deletes match by id and not by tag or name.
	 */
	private static UserGroup gid(UserGroup g) {
		UserGroup e = new UserGroup();
		e.setObjId(g.getObjId());
		return e;
	}

	/**
	 * User example that matches by user name only.
	 */
	private static User byName(String name) {
		User e = new User();
		e.setUserName(name);
		return e;
	}

	/**
	 * User-group relation example, used with db to count link rows.
	 */
	private static UserOfUserGroup link(User u, UserGroup g) {
		return new UserOfUserGroup(u, g);
	}

	/** 经由密码安全扩展读出用户（密码已解密） */
	private static User read(Long id) {
		// Opens its own session, which try-with-resources closes. The execute-after hook returns
		// plain password values, so tests compare read(...) with pwd(...), while the stored values
		// from row(...) must differ.
		try (Session s = sf.openSession()) {
			Jsql jsql = new Jsql(s);
			jsql.setExecuteAfter(new UserPasswordSecurityJsqlExecuteX());
			return jsql.get(User.class, id);
		}
	}

	/**
	 * Gives null when no row has the id, which the deletion tests rely on; otherwise only the
	 * first match is returned.
	 */
	private static User row(Long id) {
		List<User> rows = db(User.class, new User(id));
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Test
	public void 新增用户() throws Exception {
		UserType t = type("CR-T");
		UserGroup g = group("部门", "CR-G", null);
		// One call creates two users. The first has a type and a group, the second only the type.
		// Both come back in input order, since index 1 is checked against the second.
		AJOutData out = ok(call("USMB_新增用户", null, newUser("cr1", Arrays.asList(t), g), newUser("cr2", Arrays.asList(t))));
		assertEquals(2, out.getDatas(User.class).size());
		User u = out.getDatas(User.class).get(0);
		// The returned user carries no login password.
		assertNull(u.getLoginPwd());
		User stored = row(u.getObjId());
		// newUser sets neither the app serial nor the state, so the create path fills both in.
		assertEquals("UM-TEST", stored.getAppSn());
		assertEquals(1, stored.getState().intValue());
		// Stored passwords differ from the plain values, but read gives them back decrypted.
		assertNotEquals(pwd("cr1", "p"), stored.getLoginPwd());
		assertNotEquals(pwd("cr1", "a"), stored.getAppPwd());
		assertEquals(pwd("cr1", "p"), read(u.getObjId()).getLoginPwd());
		assertEquals(pwd("cr1", "a"), read(u.getObjId()).getAppPwd());
		// Creating a user also registers one account and one account reference to it.
		assertEquals(1, db(Account.class, new Account(stored.getAccountId())).size());
		assertEquals(1, db(AccountReference.class, new AccountReference(null, stored.getAccountId())).size());
		assertEquals(1, db(UserTypeOfUser.class, new UserTypeOfUser(u, t)).size());
		assertEquals(1, db(UserOfUserGroup.class, link(u, g)).size());
		assertEquals(1, db(UserTypeOfUser.class, new UserTypeOfUser(out.getDatas(User.class).get(1), t)).size());
		User bad = newUser("cr3", Arrays.asList(t));// 失败时返回的用户不带密码
		// A login password not in the rsa form makes the whole create fail with 密码格式不正确.
		bad.setLoginPwd("不是密文");
		out = call("USMB_新增用户", null, bad);
		err(Ids.Um.Errors.密码格式不正确, out);
		assertNull(out.getData(User.class).getAppPwd());
		UserCreateProcessor p = new UserCreateProcessor();// 为新用户新建的用户组：用户带回保存后的用户组
		// A separately built processor needs the session factory before it is registered.
		p.setSessionFactory(sf);
		// Template groups are created for each new user. State 1 is set on the template itself.
		p.setNewGroupsForNewUser(Arrays.asList(newGroup("自建", "CR-OWN", null)));
		p.getNewGroupsForNewUser().get(0).setState((byte) 1);
		// Registering under a new id lets call reach this configured instance and leaves the
		// default USMB_新增用户 untouched.
		ProcessorContainer.getDefault().regist("USMB_新增用户(自建用户组)", p);
		User u4 = ok(call("USMB_新增用户(自建用户组)", null, newUser("cr4", Arrays.asList(t)))).getData(User.class);
		// The created group is owned by the new user and comes back in the user's group map under
		// its tag 自建.
		assertEquals(u4.getObjId(), u4.getUserGroups().get("自建").get(0).getOwnerUserId());
		HibernateSavingValidator mine = (jsql, bean) -> null;// 每个处理器只用自己的保存校验器
		p.setSavingValidator(mine);
		p.getSavingValidator();
		// A fresh processor's validator set must not contain the validator given to p. This shows
		// the set is not shared through a common instance between processors.
		assertFalse(((HibernateSavingValidatorSet) new UserCreateProcessor().getSavingValidator()).getValidators().contains(mine));
	}

	@Test
	public void 删除用户() throws Exception {
		UserType t = type("DU-T");
		// Only d1 has a type. None of the three users belongs to a group yet.
		User d1 = user("du1", t), d2 = user("du2"), other = user("du3");
		UserGroup own = group("兴趣", "DU-OWN", d1), others = group("兴趣", "DU-OTHER", other);
		// d1 and d2 join the group owned by other, and other joins the group owned by d1.
		ok(call("USMB_将用户加入用户组", null, d1, d2, gid(others)));
		ok(call("USMB_将用户加入用户组", null, other, gid(own)));
		// Within one call, users can be named by objId or by user name.
		AJOutData out = ok(call("USMB_删除用户", null, new User(d1.getObjId()), byName("du2")));
		assertEquals(2, out.getDatas(User.class).size());
		for (User d : Arrays.asList(d1, d2)) {
			// Without logicalization the delete is physical. The user row, account, account
			// references and both kinds of links are all gone.
			assertNull(row(d.getObjId()));
			assertEquals(0, db(Account.class, new Account(d.getAccountId())).size());
			assertEquals(0, db(AccountReference.class, new AccountReference(null, d.getAccountId())).size());
			assertEquals(0, db(UserOfUserGroup.class, new UserOfUserGroup(d)).size());
			assertEquals(0, db(UserTypeOfUser.class, new UserTypeOfUser(d)).size());
		}
		// The group d1 owned is deleted with all its links, including other's membership, while
		// other itself survives.
		assertEquals(0, db(UserGroup.class, gid(own)).size());
		assertEquals(0, db(UserOfUserGroup.class, new UserOfUserGroup(own)).size());
		assertEquals(1, db(UserOfUserGroup.class, new UserOfUserGroup(others)).size());// 只余所有者
		assertNotNull(row(other.getObjId()));
	}

	@Test
	public void 查询用户() throws Exception {
		UserType t = type("QU-T");
		UserGroup g1 = group("部门", "QU-G1", null), g2 = group("兴趣", "QU-G2", null);
		user("qu1", Arrays.asList(t), g1, g2);
		user("qu2", t);
		// Two name examples in one call; the test accepts the results in either order.
		AJOutData out = ok(call("USMB_查询用户", null, byName("qu1"), byName("qu2")));
		List<User> users = out.getDatas(User.class);
		assertEquals(2, users.size());
		boolean first = "qu1".equals(users.get(0).getUserName());
		User q1 = users.get(first ? 0 : 1), q2 = users.get(first ? 1 : 0);
		// Queries never return the login password.
		assertNull(q1.getLoginPwd());
		// Groups come back grouped by tag and types as a list, each with names and serials filled
		// in.
		assertEquals("QU-G1", q1.getUserGroups().get("部门").get(0).getName());
		assertEquals("QU-G2", q1.getUserGroups().get("兴趣").get(0).getName());
		assertEquals("QU-T", q1.getUserTypes().get(0).getTypeSn());
		assertEquals(1, q2.getUserTypes().size());
		// A user without groups yields an empty map, not null.
		assertTrue(q2.getUserGroups().isEmpty());
	}

	@Test
	public void 查询用户的用户组和用户类型() throws Exception {
		UserType t1 = type("TG-T1"), t2 = type("TG-T2");
		UserGroup g1 = group("部门", "TG-G1", null), g2 = group("兴趣", "TG-G2", null);
		User u = user("tg1", Arrays.asList(t1, t2), g1, g2);
		// Groups and types come back as two separate data lists, two of each here.
		AJOutData out = ok(call("USMB_查询用户的用户组和用户类型", null, new User(u.getObjId())));
		assertEquals(2, out.getDatas(UserGroup.class).size());
		assertEquals(2, out.getDatas(UserType.class).size());
	}

	@Test
	public void 将用户加入用户组() throws Exception {
		User j1 = user("jo1"), j2 = user("jo2");
		UserGroup g1 = newGroup("部门", "JO-G1", null);
		// A group's newUserState becomes the state of each new link into it; g2 keeps the default.
		g1.setNewUserState((byte) 2);
		g1 = ok(call("USMB_新增用户组", null, g1)).getData(UserGroup.class);
		UserGroup g2 = group("部门", "JO-G2", null);
		// Users come first, then groups, and every user joins every group: 2 users by 2 groups
		// gives 4 links.
		ok(call("USMB_将用户加入用户组", null, j1, j2, g1, g2));
		for (User u : Arrays.asList(j1, j2)) {
			assertEquals(2, db(UserOfUserGroup.class, link(u, g1)).get(0).getState().intValue());
			assertEquals(1, db(UserOfUserGroup.class, link(u, g2)).size());
		}
	}

	@Test
	public void 将用户脱离用户组() throws Exception {
		UserGroup g1 = group("部门", "LV-G1", null), g2 = group("部门", "LV-G2", null);
		User l1 = user("lv1", new ArrayList<>(), g1, g2), l2 = user("lv2", new ArrayList<>(), g1, g2);
		// Only the links to the group given by id are removed; membership in g2 stays.
		ok(call("USMB_将用户脱离用户组", null, new User(l1.getObjId()), new User(l2.getObjId()), gid(g1)));
		assertEquals(0, db(UserOfUserGroup.class, new UserOfUserGroup(g1)).size());
		assertEquals(2, db(UserOfUserGroup.class, new UserOfUserGroup(g2)).size());
	}

	@Test
	public void 更换用户所属用户组() throws Exception {
		UserGroup g1 = group("部门", "CH-G1", null), g2 = group("部门", "CH-G2", null);
		User c1 = user("ch1", new ArrayList<>(), g1), c2 = user("ch2", new ArrayList<>(), g1);
		// The first group is the source and the second the target, followed by the users. Both
		// users move from g1 to g2.
		ok(call("USMB_更换用户所属用户组", null, g1, g2, c1, c2));
		assertEquals(0, db(UserOfUserGroup.class, new UserOfUserGroup(g1)).size());
		assertEquals(2, db(UserOfUserGroup.class, new UserOfUserGroup(g2)).size());
	}

	@Test
	public void 更新用户所属用户类型() throws Exception {
		UserType a = type("OT-A"), b = type("OT-B"), c = type("OT-C");
		User o1 = user("ot1", a, b), o2 = user("ot2", a);
		// The types, given by serial only, replace each user's whole type set. o1 goes from A,B to
		// B,C and o2 from A to B,C, so each ends with two links and none to A.
		ok(call("USMB_更新用户所属用户类型", null, new User(o1.getObjId()), new User(o2.getObjId()), new UserType("OT-B"), new UserType("OT-C")));
		for (User o : Arrays.asList(o1, o2)) {
			assertEquals(2, db(UserTypeOfUser.class, new UserTypeOfUser(o)).size());
			assertEquals(0, db(UserTypeOfUser.class, new UserTypeOfUser(o, a)).size());
			assertEquals(1, db(UserTypeOfUser.class, new UserTypeOfUser(o, c)).size());
		}
	}

	@Test
	public void 更新用户信息() throws Exception {
		User u1 = user("po1"), u2 = user("po2");
		u1.setRealName("张三");
		// The new login password is given in the rsa form.
		u1.setLoginPwd(rsa("po1", "new"));
		u2.setRealName("李四");
		// State 0 is sent, but the stored state stays 1 below, so this processor does not change
		// state.
		u2.setState((byte) 0);
		ok(call("USMB_更新用户信息", null, u1, u2));
		assertEquals("张三", row(u1.getObjId()).getRealName());
		// Changing a password stamps pwdUpdateTime.
		assertNotNull(row(u1.getObjId()).getPwdUpdateTime());
		assertEquals(pwd("po1", "new"), read(u1.getObjId()).getLoginPwd());
		assertEquals(pwd("po1", "a"), read(u1.getObjId()).getAppPwd());
		assertEquals("李四", row(u2.getObjId()).getRealName());
		assertEquals(1, row(u2.getObjId()).getState().intValue());
		// u2 sent no new password, and its stored login password is kept.
		assertEquals(pwd("po2", "p"), read(u2.getObjId()).getLoginPwd());
	}

	@Test
	public void 重置用户密码() throws Exception {
		User u1 = user("rs1"), u2 = user("rs2");
		User r1 = new User(u1.getObjId()), r2 = new User(u2.getObjId());
		// Each bean sets only one password, and the other keeps its earlier value.
		r1.setLoginPwd(rsa("rs1", "new"));
		r2.setAppPwd(rsa("rs2", "new"));
		ok(call("USMB_重置用户密码", null, r1, r2));
		assertEquals(pwd("rs1", "new"), read(u1.getObjId()).getLoginPwd());
		assertEquals(pwd("rs1", "a"), read(u1.getObjId()).getAppPwd());
		assertEquals(pwd("rs2", "p"), read(u2.getObjId()).getLoginPwd());
		assertEquals(pwd("rs2", "new"), read(u2.getObjId()).getAppPwd());
		// The reset value is stored encrypted, not in plain form.
		assertNotEquals(pwd("rs1", "new"), row(u1.getObjId()).getLoginPwd());
	}

	@Test
	public void 查询用户组() throws Exception {
		User o1 = user("qg1"), o2 = user("qg2");
		group("QG", "QG-G1", o1);
		group("QG", "QG-G2", o2);
		// Examples match by tag and name. Each result comes with its owner user filled in, which
		// the loop checks by name.
		List<UserGroup> groups = ok(call("USMB_查询用户组", null, newGroup("QG", "QG-G1", null), newGroup("QG", "QG-G2", null))).getDatas(UserGroup.class);
		assertEquals(2, groups.size());
		for (UserGroup g : groups)
			assertEquals(g.getName().equals("QG-G1") ? "qg1" : "qg2", g.getOwnerUser().getUserName());
	}

	@Test
	public void 查询下级用户组() throws Exception {
		UserGroup p = group("SG", "SG-P", null);
		for (String name : new String[] { "SG-C1", "SG-C2" }) {
			UserGroup c = newGroup("SG", name, null);
			// Children point to their parent through parentId.
			c.setParentId(p.getObjId());
			ok(call("USMB_新增用户组", null, c));
		}
		List<UserGroup> subs = ok(call("USMB_查询下级用户组", null, gid(p))).getDatas(UserGroup.class);
		assertEquals(2, subs.size());
		assertEquals(p.getObjId(), subs.get(0).getParentId());
		// Unlike the processors listed in 错误的输入, this one accepts a call with no bean; the result
		// then includes the parentless SG-P.
		assertTrue(ok(call("USMB_查询下级用户组", null)).getDatas(UserGroup.class).stream().anyMatch(g -> "SG-P".equals(g.getName())));
	}

	@Test
	public void 新增用户组() throws Exception {
		User owner = user("ng1");
		UserGroup a = newGroup("NG", "NG-A", owner), b = newGroup("NG", "NG-B", null);
		// Only b gets an explicit serial.
		b.setGroupSn("NG-SN-B");
		List<UserGroup> groups = ok(call("USMB_新增用户组", null, a, b)).getDatas(UserGroup.class);
		UserGroup sa = db(UserGroup.class, gid(groups.get(0))).get(0);
		// The missing serial is generated, the app serial and newUserState 1 are filled in, and
		// the owner gets a link.
		assertNotNull(sa.getGroupSn());
		assertEquals("UM-TEST", sa.getAppSn());
		assertEquals(1, sa.getNewUserState().intValue());
		assertEquals(1, db(UserOfUserGroup.class, link(owner, sa)).size());
		// An explicit serial is kept as given.
		assertEquals("NG-SN-B", db(UserGroup.class, gid(groups.get(1))).get(0).getGroupSn());
	}

	@Test
	public void 删除用户组() throws Exception {
		UserGroup g1 = group("部门", "DG-G1", null), g2 = group("部门", "DG-G2", null);
		user("dg1", new ArrayList<>(), g1, g2);
		ok(call("USMB_删除用户组", null, gid(g1), gid(g2)));
		for (UserGroup g : Arrays.asList(g1, g2)) {
			assertEquals(0, db(UserGroup.class, gid(g)).size());
			// Deleting a group also removes every link into it.
			assertEquals(0, db(UserOfUserGroup.class, new UserOfUserGroup(g)).size());
		}
	}

	@Test
	public void 更新用户组信息() throws Exception {
		UserGroup g1 = group("部门", "OG-G1", null), g2 = group("部门", "OG-G2", null);
		g1.setName("OG-G1改");
		// A null state is not written; the stored state stays 1.
		g1.setState(null);
		g2.setName("OG-G2改");
		ok(call("USMB_更新用户组信息", null, g1, g2));
		UserGroup s1 = db(UserGroup.class, gid(g1)).get(0);
		assertEquals("OG-G1改", s1.getName());
		assertEquals(1, s1.getState().intValue());
		assertEquals("OG-G2改", db(UserGroup.class, gid(g2)).get(0).getName());
	}

	@Test
	public void 合并用户组() throws Exception {
		UserGroup g1 = group("部门", "MG-G1", null), g2 = group("部门", "MG-G2", null);
		User m1 = user("mg1", new ArrayList<>(), g1), m2 = user("mg2", new ArrayList<>(), g2);
		// The first bean describes the new group, owned by m1; the groups given by id after it are
		// merged in and then deleted.
		UserGroup merged = ok(call("USMB_合并用户组", null, newGroup("部门", "MG-N", m1), gid(g1), gid(g2))).getData(UserGroup.class);
		// The count is 2, not 3, although m1 is both the owner and a former member of g1.
		assertEquals(2, db(UserOfUserGroup.class, new UserOfUserGroup(merged)).size());
		assertEquals(1, db(UserOfUserGroup.class, link(m2, merged)).size());
		for (UserGroup g : Arrays.asList(g1, g2)) {
			assertEquals(0, db(UserGroup.class, gid(g)).size());
			assertEquals(0, db(UserOfUserGroup.class, new UserOfUserGroup(g)).size());
		}
	}

	@Test
	public void 查询用户类型() {
		type("QT-1");
		type("QT-2");
		// Examples match by type serial.
		assertEquals(2, ok(call("USMB_查询用户类型", null, new UserType("QT-1"), new UserType("QT-2"))).getDatas(UserType.class).size());
	}

	@Test
	public void 新增用户类型() {
		// b has no serial.
		UserType a = new UserType("NT-A"), b = new UserType();
		a.setName("NT-A");
		b.setName("NT-B");
		List<UserType> types = ok(call("USMB_新增用户类型", null, a, b)).getDatas(UserType.class);
		UserType sa = db(UserType.class, new UserType(types.get(0).getObjId())).get(0);
		assertEquals("UM-TEST", sa.getAppSn());
		assertEquals(1, sa.getNewUserState().intValue());
		// A type without a serial gets one generated, and newUserState defaults to 1.
		assertNotNull(db(UserType.class, new UserType(types.get(1).getObjId())).get(0).getTypeSn());
	}

	@Test
	public void 删除用户类型() throws Exception {
		UserType a = type("DT-A"), b = type("DT-B");
		User u = user("dt1", a, b);
		ok(call("USMB_删除用户类型", null, new UserType(a.getObjId()), new UserType(b.getObjId())));
		assertEquals(0, db(UserType.class, new UserType(a.getObjId())).size());
		assertEquals(0, db(UserType.class, new UserType(b.getObjId())).size());
		// Deleting types also removes their links to users; the user row itself is not checked.
		assertEquals(0, db(UserTypeOfUser.class, new UserTypeOfUser(u)).size());
	}

	@Test
	public void 更新用户类型() {
		UserType a = type("UT-A"), b = type("UT-B");
		a.setName("UT-A改");
		// A null state is left as stored, as with groups.
		a.setState(null);
		b.setName("UT-B改");
		ok(call("USMB_更新用户类型", null, a, b));
		UserType sa = db(UserType.class, new UserType(a.getObjId())).get(0);
		assertEquals("UT-A改", sa.getName());
		assertEquals(1, sa.getState().intValue());
		assertEquals("UT-B改", db(UserType.class, new UserType(b.getObjId())).get(0).getName());
	}

	/** 密码加密存储：批量修改用户时不允许设置密码或用户名，其他属性可以；不是Base64文字的密码保存时保持原样 */
	@Test
	public void 批量修改用户密码被拒绝() throws Exception {
		User u = user("bu1");
		try (Session s = sf.openSession()) {
			Jsql jsql = new Jsql(s);
			// The password hook runs on a raw Jsql here, outside any processor.
			jsql.setExecuteBefore(new UserPasswordSecurityJsqlExecuteX());
			User set = new User();
			set.setLoginPwd(pwd("bu1", "x"));
			try {
				// A bulk update whose set bean carries a password is refused by the hook with
				// 不允许批量修改用户密码.
				jsql.update(User.class).set(set).where(new User(u.getObjId())).executeUpdate();
				fail();
			} catch (AJFrameRuntimeException e) {
				assertEquals(Ids.Um.Errors.不允许批量修改用户密码, e.getIdString());
			}
			set = new User();
			set.setRealName("王五");
			s.beginTransaction();
			// A bulk update of other fields goes through and changes exactly one row.
			assertEquals(1, jsql.update(User.class).set(set).where(new User(u.getObjId())).executeUpdate());
			s.getTransaction().commit();
		}
		assertEquals("王五", row(u.getObjId()).getRealName());
		// The stored password is untouched by either bulk update.
		assertEquals(pwd("bu1", "p"), read(u.getObjId()).getLoginPwd());
		User plain = byName("bu2");
		plain.setLoginPwd("不是密文");
		plain.setAppPwd("不是密文");
		// Called directly with a null Jsql.
		new UserPasswordSecurityJsqlExecuteX().saveBefore(null, plain);
		assertEquals("不是密文", plain.getLoginPwd());
	}

	/** 唯一性：用户名、用户组名称（同一所有者）和编号（同一标签）、用户类型名称和编号、用户与用户组及用户类型的关系唯一 */
	@Test
	public void 唯一性校验() throws Exception {
		User u = user("un1");
		// Account count is taken before the duplicate create so that a leaked account would show.
		int accounts = db(Account.class, new Account()).size();
		err(Ids.Um.Errors.用户名已被其他用户使用, call("USMB_新增用户", null, newUser("un1", new ArrayList<>())));
		// The failed create registers no account and adds no second user row.
		assertEquals(accounts, db(Account.class, new Account()).size());
		assertEquals(1, db(User.class, byName("un1")).size());

		UserGroup g = group("UN", "UN-G", u);
		// The same name under the same owner is refused.
		err(Ids.Um.Errors.用户组名称已被其他用户组使用, call("USMB_新增用户组", null, newGroup("UN", "UN-G", u)));
		// The same tag and name without an owner is accepted, so the name must be unique only per
		// owner.
		group("UN", "UN-G", null);
		UserGroup sameSn = newGroup("UN", "UN-G2", null);
		// Reusing a serial under the same tag is refused.
		sameSn.setGroupSn(g.getGroupSn());
		err(Ids.Um.Errors.用户组编号已被其他用户组使用, call("USMB_新增用户组", null, sameSn));

		UserType t = type("UN-T");
		UserType sameName = new UserType("UN-T2");
		sameName.setName(t.getName());
		err(Ids.Um.Errors.用户类型名称已被其他用户类型使用, call("USMB_新增用户类型", null, sameName));
		UserType sameTypeSn = new UserType("UN-T");
		sameTypeSn.setName("UN-T3");
		err(Ids.Um.Errors.用户类型编号已被其他用户类型使用, call("USMB_新增用户类型", null, sameTypeSn));
		UserType noSn1 = type("UN-T4"), noSn2 = type("UN-T5");
		noSn1.setTypeSn(null);
		noSn2.setTypeSn(null);
		// Both types are updated in one call with null serials, and no serial clash is reported.
		ok(call("USMB_更新用户类型", null, noSn1, noSn2));

		// u already belongs to g as its owner, so joining again is a duplicate relation.
		err(Ids.Um.Errors.用户与用户组的关系重复, call("USMB_将用户加入用户组", null, u, g));
		// The same type twice in one new user is refused, and no user row is left.
		err(Ids.Um.Errors.用户与用户类型的关系重复, call("USMB_新增用户", null, newUser("un2", Arrays.asList(t, t))));
		assertEquals(0, db(User.class, byName("un2")).size());
	}

	/** 逻辑删除：启用逻辑化时，查询只看状态>=1的对象，删除用户、用户组、用户类型及其关系改为将状态置0 */
	@Test
	public void 逻辑删除() throws Exception {
		// This setting is global, so the finally block switches it back off for the other tests.
		UMSettings.getInstance().setEnableLogicalization(true);
		try {
			UserType t = type("LD-T");
			UserGroup g = group("LD", "LD-G", null);
			User u = user("ld1", Arrays.asList(t), g), v = user("ld2", Arrays.asList(t), g);
			ok(call("USMB_删除用户", null, new User(u.getObjId())));
			// The user row stays with state 0, and so do its group and type links.
			assertEquals(0, row(u.getObjId()).getState().intValue());
			assertEquals(0, db(UserOfUserGroup.class, link(u, g)).get(0).getState().intValue());
			assertEquals(0, db(UserTypeOfUser.class, new UserTypeOfUser(u, t)).get(0).getState().intValue());
			// Queries skip objects with state 0.
			assertEquals(0, ok(call("USMB_查询用户", null, byName("ld1"))).getDatas(User.class).size());
			ok(call("USMB_删除用户组", null, gid(g)));
			assertEquals(0, db(UserGroup.class, gid(g)).get(0).getState().intValue());
			// Deleting the group also sets v's link to it to 0.
			assertEquals(0, db(UserOfUserGroup.class, link(v, g)).get(0).getState().intValue());
			ok(call("USMB_删除用户类型", null, new UserType(t.getObjId())));
			assertEquals(0, db(UserType.class, new UserType(t.getObjId())).get(0).getState().intValue());
			assertEquals(0, db(UserTypeOfUser.class, new UserTypeOfUser(v, t)).get(0).getState().intValue());
			assertEquals(0, ok(call("USMB_查询用户类型", null, new UserType("LD-T"))).getDatas(UserType.class).size());
			// v's only type is now logically deleted, so v comes back with no types.
			assertTrue(ok(call("USMB_查询用户", null, byName("ld2"))).getData(User.class).getUserTypes().isEmpty());
		} finally {
			UMSettings.getInstance().setEnableLogicalization(false);
		}
	}

	/** 没有业务Bean、用户不存在、用户组不存在、密码格式不正确 */
	@Test
	public void 错误的输入() throws Exception {
		// Every listed processor, called with no bean at all, answers 没有指定有效的业务Bean对象_s.
		for (String pid : new String[] { "USMB_新增用户", "USMB_删除用户", "USMB_查询用户", "USMB_查询用户的用户组和用户类型", "USMB_将用户加入用户组",
				"USMB_将用户脱离用户组", "USMB_更换用户所属用户组", "USMB_更新用户所属用户类型", "USMB_更新用户信息", "USMB_重置用户密码", "USMB_查询用户组",
				"USMB_新增用户组", "USMB_删除用户组", "USMB_更新用户组信息", "USMB_合并用户组", "USMB_新增用户类型", "USMB_删除用户类型", "USMB_更新用户类型" })
			assertEquals(pid, Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.getId(), call(pid, null).getCode());
		// A group example without a tag also counts as no valid bean for query and delete.
		err(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s, call("USMB_查询用户组", null, newGroup(null, "E-G", null)));
		err(Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s, call("USMB_删除用户组", null, newGroup(null, "E-G", null)));

		User u = user("er1");
		UserGroup g = group("ER", "ER-G", null), nowhere = newGroup("ER", "ER-X", null);
		// The tests below expect no stored user or group with id 1.
		nowhere.setObjId(1L);
		err(Ids.Um.Errors.用户不存在, call("USMB_查询用户的用户组和用户类型", null, new User(1L)));
		err(Ids.Um.Errors.用户不存在, call("USMB_更新用户信息", null, new User(1L)));
		// An existing name without an objId still gives 用户不存在, so these processors look the user
		// up by objId.
		err(Ids.Um.Errors.用户不存在, call("USMB_重置用户密码", null, byName("er1")));
		err(Ids.Um.Errors.用户不存在, call("USMB_将用户加入用户组", null, byName("er1"), g));
		err(Ids.Um.Errors.用户不存在, call("USMB_将用户脱离用户组", null, byName("er1"), g));
		err(Ids.Um.Errors.用户不存在, call("USMB_更换用户所属用户组", null, byName("er1"), g, g));
		err(Ids.Um.Errors.用户不存在, call("USMB_更新用户所属用户类型", null, byName("er1")));
		// A group without a tag or with an unknown id gives 用户组不存在. A tag with an unknown name
		// gives 指定了不存在的_s instead.
		err(Ids.Um.Errors.用户组不存在, call("USMB_将用户加入用户组", null, u, newGroup(null, "ER-X", null)));
		err(Ids.Um.Errors.用户组不存在, call("USMB_将用户加入用户组", null, u, gid(nowhere)));
		err(Ids.Um.Errors.指定了不存在的_s, call("USMB_将用户加入用户组", null, u, newGroup("ER", "ER-X", null)));
		err(Ids.Um.Errors.用户组不存在, call("USMB_将用户脱离用户组", null, u, newGroup(null, "ER-X", null)));
		err(Ids.Um.Errors.指定了不存在的_s, call("USMB_更新用户组信息", null, nowhere));
		// None of the failed joins left a link behind.
		assertEquals(0, db(UserOfUserGroup.class, new UserOfUserGroup(u)).size());

		User bad = newUser("er2", new ArrayList<>());
		// A plain pwd value is not the accepted form.
		bad.setLoginPwd(pwd("er2", "p"));
		err(Ids.Um.Errors.密码格式不正确, call("USMB_新增用户", null, bad));
		assertEquals(0, db(User.class, byName("er2")).size());
		// Both beans name the same user. The second bean's bad app password fails the whole call,
		// and the first bean's new login password is not applied either.
		User r1 = new User(u.getObjId()), r2 = new User(u.getObjId());
		r1.setLoginPwd(rsa("er1", "new"));
		r2.setAppPwd("不是密文");
		err(Ids.Um.Errors.密码格式不正确, call("USMB_重置用户密码", null, r1, r2));
		assertEquals(pwd("er1", "p"), read(u.getObjId()).getLoginPwd());
		u.setLoginPwd("不是密文");
		err(Ids.Um.Errors.密码格式不正确, call("USMB_更新用户信息", null, u));
	}
}
