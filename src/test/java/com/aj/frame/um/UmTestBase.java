/*
 * Starts one shared user-management host per JVM on an in-memory H2 database in MySQL mode, builds
 * the user model in it, and gives subclasses helpers to call processors and read tables directly.
 * startHost makes an RSA key pair, hands the private key to the host settings and runs the model
 * creator; rsa encrypts with the matching public key so the host can decrypt what tests send.
 * Every helper needs startHost to have run first, because all of them use the static factory, keys
 * or caller.
 */
package com.aj.frame.um;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.um.asm.beans.Application;
import com.aj.frame.um.example.UmHost;
import com.aj.frame.um.util.Password;
import com.aj.frame.um.util.UserModelCreator;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.BeforeClass;

/**
 * 测试的宿主：H2内存数据库（MODE=MySQL，由mysql建模脚本建表），经示例宿主注册所有处理器。
 * 每个测试类在自己的JVM中运行（UMSettings是静态的）。
 */
public abstract class UmTestBase {
	protected static SessionFactory sf;
	protected static UmHost.Settings settings;
	protected static KeyPair keys;
	protected static final ProcessorCaller caller = new ProcessorCaller();

	@BeforeClass
	public static void startHost() throws Exception {
		// A non-null factory means the host already started in this JVM; returning here avoids a
		// second start and a second model build on the same named database.
		if (sf != null)
			return;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		keys = kpg.generateKeyPair();
		settings = new UmHost.Settings();
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so
		// sessions opened later in db() see the tables built here.
		settings.jdbcUrl = "jdbc:h2:mem:um;MODE=MySQL;DB_CLOSE_DELAY=-1";
		settings.jdbcUser = "sa";
		settings.jdbcPassword = "";
		settings.application = new Application("UM-TEST", "用户管理测试", "localhost:9001");
		// Only the private half goes to the host; the public half stays in keys for rsa().
		settings.rsaPrivateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
		settings.loginUserTypeSn = "MEMBER";
		sf = UmHost.start(settings);
		UserModelCreator creator = new UserModelCreator(UserModelCreator.DbType.mysql);
		creator.setSessionFactory(sf);
		creator.setThisApplication(settings.application);
		creator.setAppRegProcId(Ids.Um.DefaultProcessorIds.ASM_应用注册.name());
		creator.setAccRegProcId(Ids.Um.DefaultProcessorIds.ASM_帐户注册.name());
		// createUM reports failure by returning false, so this throw stops the whole class instead
		// of letting it run against a partial model.
		if (!creator.createUM())
			throw new IllegalStateException("建模失败");
	}

	protected static AJOutData call(String processorId, String gid, Object... beans) {
		AJInData indata = new AJInData(processorId, beans);
		// gid is the session id the processors check; passing null sends a call with no session.
		indata.getSessionData().setGid(gid);
		indata.getSessionData().setCi("127.0.0.1");
		return caller.callWait(indata);
	}

	protected static int code(AJOutData outdata) {
		return outdata.getCode();
	}

	/** 客户端传输的密码：Password文字形式 */
	protected static String pwd(String userName, String plain) {
		return new Password(userName, plain).toString();
	}

	/** 以本系统公钥加密的密码 */
	protected static String rsa(String userName, String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
		// The encrypted text is the Password text form from pwd, UTF-8 encoded; a 1024-bit key
		// with PKCS#1 padding takes at most 117 bytes of input.
		return Base64.getEncoder().encodeToString(cipher.doFinal(pwd(userName, plain).getBytes(StandardCharsets.UTF_8)));
	}

	/** 直接查询数据库（不经过执行扩展） */
	protected static <T> List<T> db(Class<T> cls, Object example) {
		// The session closes when this returns, so the listed entities come back detached and
		// later changes to them are not written.
		try (Session session = sf.openSession()) {
			return new Jsql(session).select().from(cls).where(example).list();
		}
	}
}
