/*
 * Builds the user management model through UserModelCreator on in-memory H2 databases in MySQL and
 * Oracle modes, then reads back what was created. creator wires a creator to a session factory
 * from UmHost.start with application UM-MODEL and two default types. createAndCheck adds default
 * groups and users, supplies their passwords through a line-at-a-time System.in, runs createUM,
 * checks the rows, and then checks two failure paths. Step failures reported through ModelCreating
 * collect in failures. A third test shows createUSM creating no defaults when the application
 * serial is already registered by another application.
 */
package com.aj.frame.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.db.jdbc.util.ModelCreating;
import com.aj.frame.um.asm.beans.Account;
import com.aj.frame.um.asm.beans.AccountReference;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.example.UmHost;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.security.UserPasswordSecurityJsqlExecuteX;
import com.aj.frame.um.util.DefaultUser;
import com.aj.frame.um.util.DefaultUserGroup;
import com.aj.frame.um.util.Password;
import com.aj.frame.um.util.UserModelCreator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;

/**
 * 建模（UserModelCreator）：建表、注册本应用、创建默认的用户类型、用户组和用户
 */
public class UserModelCreatorTest {
	/**
	 * Messages from failed onExecute steps. JUnit 4 makes a new instance for each test, so the
	 * list starts empty every time.
	 */
	private final List<String> failures = new ArrayList<>();

	@Test
	public void createsTheModelOnMysqlScripts() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the sessions opened one
		// after another.
		createAndCheck(UserModelCreator.DbType.mysql, "jdbc:h2:mem:model_mysql;MODE=MySQL;DB_CLOSE_DELAY=-1");
	}

	@Test
	public void createsTheModelOnOracleScripts() {
		createAndCheck(UserModelCreator.DbType.oracle, "jdbc:h2:mem:model_oracle;MODE=Oracle;DB_CLOSE_DELAY=-1");
	}

	/** 本应用注册失败时不创建默认的用户类型、用户组和用户 */
	@Test
	public void createsNoDefaultsWhenTheApplicationIsNotRegistered() {
		UserModelCreator creator = creator(UserModelCreator.DbType.mysql, "jdbc:h2:mem:model_unregistered;MODE=MySQL;DB_CLOSE_DELAY=-1");
		// Tables are created before the conflicting application registration below.
		assertTrue(creator.createASM());
		// 应用编号已被另一个应用使用
		assertEquals(0, new ProcessorCaller().callWait(new AJInData("ASM_应用注册", new Application("UM-MODEL", "另一个应用", "x:1"))).getCode());
		// createUSM reports failure and creates no types, as the count below shows.
		assertFalse(creator.createUSM());
		try (Session session = creator.getSessionFactory().openSession()) {
			assertEquals(0, new Jsql(session).select().from(UserType.class).where(new UserType()).count());
		}
		creator.getSessionFactory().close();
	}

	/**
	 * Each test passes its own database URL, so the shared serial UM-MODEL does not collide across
	 * tests. Processor ids are taken from the enum names.
	 */
	private static UserModelCreator creator(UserModelCreator.DbType dbType, String url) {
		UmHost.Settings settings = new UmHost.Settings();
		settings.jdbcUrl = url;
		settings.jdbcUser = "sa";
		settings.jdbcPassword = "";
		settings.application = new Application("UM-MODEL", "建模测试", "localhost:9002");
		UserModelCreator creator = new UserModelCreator(dbType);
		creator.setSessionFactory(UmHost.start(settings));
		creator.setThisApplication(settings.application);
		creator.setAppRegProcId(Ids.Um.DefaultProcessorIds.ASM_应用注册.name());
		creator.setAccRegProcId(Ids.Um.DefaultProcessorIds.ASM_帐户注册.name());
		creator.setDefaultUserTypes(List.of(new UserType("ADMIN"), new UserType("MEMBER")));
		return creator;
	}

	private void createAndCheck(UserModelCreator.DbType dbType, String url) {
		UserModelCreator creator = creator(dbType, url);
		SessionFactory sf = creator.getSessionFactory();
		DefaultUserGroup hq = new DefaultUserGroup();
		hq.setGroupSn("HQ");
		hq.setName("总部");
		DefaultUserGroup it = new DefaultUserGroup();
		it.setGroupSn("HQ-IT");
		it.setName("信息部");
		// it is nested under hq, so its row gets hq's id as parentId.
		hq.setSubs(List.of(it));
		creator.setDefaultUserGroups(List.of(hq));
		creator.setDefaultUsers(List.of(defaultUser("admin", "HQ", "ADMIN"), defaultUser("bob", "HQ-IT", "MEMBER")));
		creator.setDefaultModelCreating(new ModelCreating() {
			@Override
			public void onExecute(boolean succeeded, String message, long progress) {
				if (!succeeded)
					failures.add(message);
			}

			@Override
			public void onCompleted(boolean succeeded, String message) {
			}
		});
		InputStream stdin = System.in;
		// createUM reads one password per default user in order: pw-admin for admin, then pw-bob
		// for bob, as the decryption checks confirm. The original stream is restored in finally.
		System.setIn(new Terminal("pw-admin\npw-bob\n"));
		try {
			assertTrue(creator.createUM());
		} finally {
			System.setIn(stdin);
		}
		// No step reported a failure.
		assertEquals(new ArrayList<String>(), failures);

		try (Session session = sf.openSession()) {
			Jsql jsql = new Jsql(session);
			assertEquals(1, jsql.select().from(Application.class).where(new Application("UM-MODEL")).count());
			assertEquals(2, jsql.select().from(UserType.class).where(new UserType()).count());
			UserGroup parent = jsql.select().from(UserGroup.class).where(new UserGroup("HQ")).list().get(0);
			UserGroup sub = jsql.select().from(UserGroup.class).where(new UserGroup("HQ-IT")).list().get(0);
			assertEquals(parent.getObjId(), sub.getParentId());
			Long ownerId = null;
			for (String name : new String[] { "admin", "bob" }) {
				User example = new User();
				example.setUserName(name);
				User user = jsql.select().from(User.class).where(example).list().get(0);
				// 密码加密存储，读出时解密
				assertNotEquals(new Password(name, "pw-" + name).toString(), user.getLoginPwd());
				// The row was read without the hook, so getAfter is applied by hand to decrypt it
				// in place.
				new UserPasswordSecurityJsqlExecuteX().getAfter(jsql, user);
				assertEquals(new Password(name, "pw-" + name).toString(), user.getLoginPwd());
				// With no app password given, it is built from an empty string.
				assertEquals(new Password(name, "").toString(), user.getAppPwd());
				assertNotNull(jsql.get(Account.class, user.getAccountId()));
				assertEquals(1, jsql.select().from(AccountReference.class).where(new AccountReference(new Account(user.getAccountId()))).count());
				assertEquals(1, jsql.select().from(UserOfUserGroup.class).where(new UserOfUserGroup(user)).count());
				assertEquals(1, jsql.select().from(UserTypeOfUser.class).where(new UserTypeOfUser(user)).count());
				// Keeps the first user's id, admin's. HQ's owner must be admin because admin's
				// owner group serial is HQ.
				ownerId = ownerId == null ? user.getObjId() : ownerId;
			}
			assertEquals(ownerId, parent.getOwnerUserId());
		}

		// 再次建模时建表语句失败，经ModelCreating报告
		assertFalse(creator.createASM());
		// The second createASM reports its failed table statements through the same callback.
		assertFalse(failures.isEmpty());
		sf.close();
		// 无法打开数据库会话时建模失败
		assertFalse(creator.createASM());
	}

	/**
	 * The same serial names both the group the user joins and the group the user owns.
	 */
	private static DefaultUser defaultUser(String name, String groupSn, String typeSn) {
		DefaultUser defUser = new DefaultUser();
		User user = new User();
		user.setUserName(name);
		defUser.setUser(user);
		defUser.setUserGroupsSn(List.of(groupSn));
		defUser.setOwnerUserGroupsSn(List.of(groupSn));
		defUser.setUserTypesSn(List.of(typeSn));
		return defUser;
	}

	/** 像终端一样每次读取只给出一行 */
	private static class Terminal extends ByteArrayInputStream {
		Terminal(String lines) {
			super(lines.getBytes());
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) {
			// Copies bytes up to and including the first newline, or until len or the data runs
			// out, and returns -1 only when nothing is left. "pw-admin\npw-bob\n" gives 9 bytes,
			// then 7, then -1.
			int n = 0;
			while (n < len && pos < count) {
				b[off + n++] = buf[pos++];
				if (b[off + n - 1] == '\n')
					break;
			}
			return n == 0 ? -1 : n;
		}

		@Override
		public synchronized int available() {
			// Reporting nothing ready keeps readers that check available from pulling the next
			// line early.
			return 0;
		}
	}
}
