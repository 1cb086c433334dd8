/*
 * Encrypts User passwords on their way into the database and decrypts them on the way out, as a
 * Jsql before/after hook that can be chained to further hooks. Save, update and merge pass each
 * User through encrypt(User), which only touches a password whose Base64 form decodes to 16 bytes.
 * List, get and load detach each loaded User from the Hibernate session and then decrypt its
 * passwords in place. Encryption hashes a key derived from the user name with MD5, XORs the
 * password with that digest, and applies a block algorithm (SM4 unless configured) keyed by
 * encryptKey, giving Base64 output.
 */
package com.aj.frame.um.usm.security;

import com.aj.frame.AJFrameRuntimeException;
import com.aj.frame.api.F;
import com.aj.frame.api.util.DefaultObjectPool;
import com.aj.frame.api.util.PoolObjectFactory;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.db.hibernate.jsql.Jsql.Result;
import com.aj.frame.db.hibernate.jsql.JsqlExecuteAfter;
import com.aj.frame.db.hibernate.jsql.JsqlExecuteBefore;
import com.aj.frame.db.hibernate.jsql.JsqlWork;
import com.aj.frame.security.Encryptor;
import com.aj.frame.security.SecurityDevice;
import com.aj.frame.security.SecurityDevice.Algorithm;
import com.aj.frame.security.SecurityDevice.DeviceType;
import com.aj.frame.security.SecurityDeviceException;
import com.aj.frame.security.SecurityDeviceManager;
import com.aj.frame.um.Ids;
import com.aj.frame.um.usm.beans.User;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

public class UserPasswordSecurityJsqlExecuteX implements JsqlExecuteAfter,JsqlExecuteBefore{

	/**
	 * Each one-element array is both the lock and the lazily filled slot of a process-wide
	 * encryptor. Because the slot is static, the first instance to fill it fixes the device, PIN
	 * and path for all instances.
	 */
	private static Encryptor[] encryptor = new Encryptor[1];
	private static Encryptor[] xorEncryptor = new Encryptor[1];
	
	/**
	 * 现在采用的安全设备
	 */
	private	SecurityDevice securityDevice;
	/**
	 * 现在采用的加密算法
	 */
	private SecurityDevice.Algorithm encryptAlgorithm;
	/**
	 * 现在采用的安全设备口令
	 */
	private String securityDevicePin;
	/**
	 * 现在采用的安全设备加密密钥库
	 */
	private String securityDevicePath;
	/**
	 * 下一个扩展执行器，可以串成执行链
	 */
	private JsqlExecuteAfter nextJsqlExecuteAfter;
	private JsqlExecuteBefore nextJsqlExecuteBefore;
	/**
	 * 加密串
	 */
	private String encryptKey;
	
	/**
	 * If the XOR device lookup throws SecurityDeviceException, the slot stays null and the next
	 * call tries again.
	 */
	private Encryptor getXorEncryptor(){
		synchronized (xorEncryptor) {
			if(xorEncryptor[0]==null){
				try {
					SecurityDeviceManager sdm = new SecurityDeviceManager();
					xorEncryptor[0] = sdm.findSecurityDevice(new Algorithm[]{Algorithm.XOR}, DeviceType.JDK_SecurityDevice).open(null,null);
				} catch (SecurityDeviceException e) {
					
				}
			}
		}
		return xorEncryptor[0];
	}
	private Encryptor getEncryptor(){
		synchronized (encryptor) {
			if(encryptor[0]==null){
				try {
					// Without a configured device, any device offering both the chosen algorithm
					// and MD5 is looked up. MD5 is needed because encrypt and decrypt also hash
					// the XOR key through this encryptor.
					SecurityDevice.Algorithm alg = encryptAlgorithm==null?SecurityDevice.Algorithm.SM4:encryptAlgorithm;
					if(securityDevice==null){
						SecurityDeviceManager sdm = new SecurityDeviceManager();
						encryptor[0] = sdm.findSecurityDevice(new Algorithm[]{alg,Algorithm.MD5},DeviceType.ANY_SecurityDevice).open(securityDevicePin,securityDevicePath);
					}else{
						encryptor[0] = securityDevice.open(securityDevicePin,securityDevicePath);
					}
				} catch (SecurityDeviceException e) {}
			}
		}
		return encryptor[0];
	}
	/**
	 * Base64 encoders come from a pool sized to the processor count plus one; every encoder is
	 * accepted back, and destroying one does nothing.
	 */
	private static DefaultObjectPool<Base64.Encoder> B64EncPool = new DefaultObjectPool<Base64.Encoder>(Runtime.getRuntime().availableProcessors()+1,
			new PoolObjectFactory<Base64.Encoder>(){	
		@Override
		public Base64.Encoder newObject() throws Exception {
			return Base64.getEncoder();
		}
		@Override
		public PoolObjectFactory<Base64.Encoder> destroyObject(Base64.Encoder obj) {
			return this;
		}

		@Override
		public boolean checkFreeObject(Base64.Encoder obj) {
			return true;
		}
	});
	/**
	 * 同时采用异或和指定加密算法加密，用前者做密文根源，后者计算最终加密数据，加密数据将附在用户对象里，并完成用户输入和数据库存储时的验证，
	 * 密码验证时，验证主要是对用户输入和数据库存储两者之间的数据进行校验，不存在密码另外存的情况。
	 * @param xorKey 异或密钥的来源串
	 * @param data 待加密数据
	 * @return Base64编码的密文；失败时抛出异常，不保存未加密或为空的密码
	 */
	private String encrypt(String xorKey,String data){
		// Without encryptKey, the class name of String serves as the key bytes for the block
		// algorithm.
		String key = encryptKey==null?String.class.getName():encryptKey;
		Base64.Encoder B64Enc = null;
		SecurityDevice.Algorithm alg = encryptAlgorithm==null?SecurityDevice.Algorithm.SM4:encryptAlgorithm;
		try {
			// The XOR key is the MD5 digest of xorKey, and the data XORed is the UTF-8 bytes of
			// the password string itself, not its Base64-decoded bytes.
			byte[] kbytes = this.getEncryptor().encrypt(Algorithm.MD5, null, xorKey.getBytes("UTF-8"));
			byte[] xorbytes = this.getXorEncryptor().encrypt(Algorithm.XOR, kbytes, data.getBytes("UTF-8"));
			B64Enc = B64EncPool.getObject();
			return B64Enc.encodeToString(this.getEncryptor().encrypt(alg, key.getBytes("UTF-8"), xorbytes));
		}catch(UnsupportedEncodingException e){
			// Every failure, whatever its type, becomes 系统配置错误, so the method throws instead of
			// returning the password unencrypted.
			throw new AJFrameRuntimeException(Ids.Ajf.SysErrors.系统配置错误);
		}catch(SecurityDeviceException e){
			throw new AJFrameRuntimeException(Ids.Ajf.SysErrors.系统配置错误);
		}catch(Exception e){
			throw new AJFrameRuntimeException(Ids.Ajf.SysErrors.系统配置错误);
		}finally{
			if(B64Enc != null){
				B64EncPool.freeObject(B64Enc);
			}
		}
	}
	
	/**
	 * The login password uses the user name as XOR key source and the app password uses the user
	 * name followed by app_pwd, so two equal passwords are encrypted differently.
	 */
	private void encrypt(User user){
		String xorKey = user.getUserName();
		byte[] ebytes = null;
		Base64.Decoder B64Dec=null;
		try{
			//	如果用户基本口令是非空的，并且被标示为异或后的长度为MD5加密算法的长度（16字节）,说明这个口令未被加密，这样才进行加密
			if(user.getLoginPwd()!=null){
				B64Dec = B64DecPool.getObject();
				ebytes = B64Dec.decode(user.getLoginPwd());
			}
		}catch(Exception e){}finally{
			if(B64Dec!=null){
				B64DecPool.freeObject(B64Dec);
				B64Dec = null;
			}
		}
		// Only a value whose Base64 decoding yields exactly 16 bytes, such as a 24-character
		// Base64 MD5 digest, is treated as not yet encrypted. A value that fails to decode or
		// decodes to another length is kept unchanged.
		if(user.getLoginPwd()!=null&&ebytes!=null&&ebytes.length==16){
			user.setLoginPwd(this.encrypt(xorKey, user.getLoginPwd()));
		}
		xorKey = user.getUserName()+"app_pwd";
		ebytes = null;
		try{
			//	如果用户APP口令是非空的，并且被标示为异或后的长度为MD5加密算法的长度（16字节）,说明这个口令未被加密，这样才进行加密
			if(user.getAppPwd()!=null){
				B64Dec = B64DecPool.getObject();
				ebytes = B64Dec.decode(user.getAppPwd());
			}
		}catch(Exception e){}finally{
			if(B64Dec!=null){
				B64DecPool.freeObject(B64Dec);
			}
		}
		if(user.getAppPwd()!=null&&ebytes!=null&&ebytes.length==16){
			user.setAppPwd(this.encrypt(xorKey, user.getAppPwd()));
		}
	}
	
	private static DefaultObjectPool<Base64.Decoder> B64DecPool = new DefaultObjectPool<Base64.Decoder>(Runtime.getRuntime().availableProcessors()+1,
			new PoolObjectFactory<Base64.Decoder>(){	
		@Override
		public Base64.Decoder newObject() throws Exception {
			return Base64.getDecoder();
		}
		@Override
		public PoolObjectFactory<Base64.Decoder> destroyObject(Base64.Decoder obj) {
			return this;
		}
		@Override
		public boolean checkFreeObject(Base64.Decoder obj) {
			return true;
		}
	});
		
	/**
	 * 同时采用异或和指定加密算法加密，用前者做密文根源，后者计算最终解密数据，解密数据将附在用户对象里，并完成数据库数据的读取时的解密
	 * 密码验证时，验证主要是对用户输入和数据库存储两者之间的数据进行校验，不存在密码另外存的情况。
	 * @param xorKey 异或密钥的来源串
	 * @param data Base64编码的密文
	 * @return 解密后的明文，失败时返回null
	 */
	private String decrypt(String xorKey,String data){
		String key = encryptKey==null?String.class.getName():encryptKey;
		SecurityDevice.Algorithm alg = encryptAlgorithm==null?SecurityDevice.Algorithm.SM4:encryptAlgorithm;
		SecurityDevice.Algorithm algDoing = null;
		Base64.Decoder B64Dec=null;
		try {
			B64Dec = B64DecPool.getObject();
			byte[] ebytes = B64Dec.decode(data);
			// algDoing records the step in progress so the log line names the failing algorithm;
			// it is still null if Base64 decoding fails.
			algDoing = alg;
			byte[] xorbytes = this.getEncryptor().decrypt(alg, key.getBytes("UTF-8"), ebytes);
			algDoing = Algorithm.MD5;
			byte[] kbytes = this.getEncryptor().encrypt(Algorithm.MD5, null, xorKey.getBytes("UTF-8"));
			algDoing = Algorithm.XOR;
			byte[] bytes = this.getXorEncryptor().decrypt(Algorithm.XOR, kbytes, xorbytes);
			return new String(bytes,"UTF-8");
		}catch (Exception e){
			// Failures are logged and turned into null rather than thrown, so a read does not fail
			// on a bad stored value.
			F.log().e(String.format("%s解密错误：%s - %s",algDoing,e.getMessage(),e.getClass().getName()));
			return null;
		}finally{
			if(B64Dec != null){
				B64DecPool.freeObject(B64Dec);
			}
		}
	}
	
	/**
	 * A password that cannot be decrypted keeps its stored form, since decrypt returns null and
	 * the setter is skipped.
	 */
	private void decrypt(User user){
		String xorKey = user.getUserName();
		//	分别解密登录口令和APP口令，解密失败时保留原值
		String pwd = null;
		if(user.getLoginPwd()!=null){
			pwd = this.decrypt(xorKey, user.getLoginPwd());
			if(pwd!=null){
				user.setLoginPwd(pwd);
			}
		}
		xorKey = user.getUserName()+"app_pwd";
		if(user.getAppPwd()!=null){
			pwd = this.decrypt(xorKey, user.getAppPwd());
			if(pwd!=null){
				user.setAppPwd(pwd);
			}
		}
	}

	/**
	 * Before hooks pass the call to the next hook first and then apply their own step; after hooks
	 * apply their own step first and then pass the call on.
	 */
	public void listBefore(Jsql jsql, Result<?> results, Class<?> beanClass) {
		if(nextJsqlExecuteBefore != null){
			nextJsqlExecuteBefore.listBefore(jsql, results, beanClass);
		}
	}
	public boolean loadBefore(Jsql jsql, Class<?> targetClass,Serializable pk) {
		if(nextJsqlExecuteBefore != null){
			return nextJsqlExecuteBefore.loadBefore(jsql, targetClass, pk);
		}
		return false;
	}
	public boolean getBefore(Jsql jsql, Class<?> targetClass, Serializable pk) {
		if(nextJsqlExecuteBefore != null){
			return nextJsqlExecuteBefore.getBefore(jsql, targetClass, pk);
		}
		return false;
	}
	public void executeUpdateBefore(Jsql jsql, Result<?> results,Class<?> beanClass, Object setArgs) {
		if(nextJsqlExecuteBefore != null){
			nextJsqlExecuteBefore.executeUpdateBefore(jsql, results, beanClass, setArgs);
		}
		// A bulk update does not go through encrypt(User), and the user name is the XOR key source
		// of both passwords. A password set this way would stay unencrypted, and a changed name
		// would change the key for existing passwords, so such updates throw 不允许批量修改用户密码.
		if((beanClass.isAssignableFrom(User.class)||beanClass.equals(User.class))&&setArgs != null && setArgs instanceof User){
			if(((User) setArgs).getLoginPwd() != null || ((User) setArgs).getAppPwd() != null || ((User) setArgs).getUserName() != null){
				throw new AJFrameRuntimeException(Ids.Um.Errors.不允许批量修改用户密码);
			}
		}
	}
	/**
	 * Passwords are replaced in place before the save, so the caller's User holds the encrypted
	 * values afterwards.
	 */
	public void saveBefore(Jsql jsql, Object bean) {
		if(nextJsqlExecuteBefore != null){
			nextJsqlExecuteBefore.saveBefore(jsql, bean);
		}
		if(bean!=null&&bean instanceof User){
			User user = (User)bean;
			this.encrypt(user);
		}
	}
	public void updateBefore(Jsql jsql, Object bean) {
		if(nextJsqlExecuteBefore != null){
			nextJsqlExecuteBefore.updateBefore(jsql, bean);
		}
		if(bean!=null&&bean instanceof User){
			User user = (User)bean;
			this.encrypt(user);
		}
	}
	public void mergeBefore(Jsql jsql, Object bean) {
		if(nextJsqlExecuteBefore != null){
			nextJsqlExecuteBefore.mergeBefore(jsql, bean);
		}
		if(bean!=null&&bean instanceof User){
			User user = (User)bean;
			this.encrypt(user);
		}
	}
	public void deleteBefore(Jsql jsql, Object bean) {
		if(nextJsqlExecuteBefore != null){
			nextJsqlExecuteBefore.deleteBefore(jsql, bean);
		}
	}
	
	public void listAfter(Jsql jsql, List<?> result) {
		if(result != null){
			Iterator<?> it = result.iterator();
			while(it.hasNext()){
				Object bean = it.next();
				if(bean instanceof User){
					// Each User is evicted from the Hibernate session before its passwords are
					// decrypted in place, so dirty checking does not flush the plaintext values
					// back to the database.
					jsql.doWork(new JsqlWork(){
						public void work(Session session) throws Exception {
							session.evict(bean);
						}
					}, false);
					User user = (User)bean;
					this.decrypt(user);
				}else{
					// Iteration ends at the first element that is not a User, so only the leading
					// run of Users in a list is decrypted.
					break;
				}
			}
		}
		if(nextJsqlExecuteAfter != null){
			nextJsqlExecuteAfter.listAfter(jsql, result);
		}
	}

	public Object getAfter(Jsql jsql, Object result) {
		if(result != null && result instanceof User){
			// This is the same evict-then-decrypt step as in listAfter, applied to a single
			// result. The next hook then receives the decrypted User, and its return value becomes
			// this method's result.
			jsql.doWork(new JsqlWork(){
				public void work(Session session) throws Exception {
					session.evict(result);
				}
			}, false);
			User user = (User)result;
			this.decrypt(user);
		}
		if(nextJsqlExecuteAfter != null){
			return nextJsqlExecuteAfter.getAfter(jsql, result);
		}
		return result;
	}
	public Object loadAfter(Jsql jsql, Object result) {
		// A loaded User gets the same treatment as in getAfter.
		if(result != null && result instanceof User){
			jsql.doWork(new JsqlWork(){
				public void work(Session session) throws Exception {
					session.evict(result);
				}
			}, false);
			User user = (User)result;
			this.decrypt(user);
		}
		if(nextJsqlExecuteAfter != null){
			return nextJsqlExecuteAfter.loadAfter(jsql, result);
		}
		return result;
	}
	
}
