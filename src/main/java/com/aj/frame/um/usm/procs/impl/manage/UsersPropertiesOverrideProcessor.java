/*
 * Overwrites stored users with the incoming user objects and keeps the stored passwords where none
 * are given. Each user must exist by id. A login or app password that is given is RSA-decrypted
 * with the processor's private key before saving. A state change may be reverted or copied to the
 * user's session details. The first missing user or bad password stops the loop with an error
 * carrying that user, and users before it are already merged.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.util.Date;
import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.SessionDetails;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;
import com.aj.frame.um.util.Password;
import com.aj.frame.um.util.RsaPassword;

import java.util.Iterator;
import java.util.List;

public class UsersPropertiesOverrideProcessor extends UserSessionDetailsModelProcessorAbstract {

	public UsersPropertiesOverrideProcessor() {
	}

	public UsersPropertiesOverrideProcessor(boolean async) {
		super(async);
	}

	public String[] supportClasses() {
		return new String[]{User.class.getName()};
	}

	public String[] returnClasses() {
		return nullClesses;
	}
	
	public String explain() {
		return "用户模型.用户-会话详情模型.更新用户信息";
	}

	@Override
	protected AJOutData executeCall(AJInData indata, List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture, Jsql jsql, Jsql slaveJsql,
			ProcessorCaller caller) {
		AJOutData outdata = null;
		List<User> users = indata.getDatas(User.class);
		if(users!=null&&users.size()>=1){
			Iterator<User> it = users.iterator();
			while(it.hasNext()){
				User user = it.next();
				if(user.getObjId()==null){
					outdata = indata.createAJOutData(Ids.Um.Errors.用户不存在);
					outdata.putData(user);
					break;
				}
				// The stored user is only used to check that the user exists and to supply the old
				// passwords and state. The incoming object itself is merged, so its other fields
				// replace the stored ones.
				User oldUser = jsql.get(User.class, user.getObjId());
				if(oldUser==null){
					outdata = indata.createAJOutData(Ids.Um.Errors.用户不存在);
					outdata.putData(user);
					break;
				}
				if(user.getLoginPwd()!=null){
					Password pwdForSave = new RsaPassword()
							.load(user.getLoginPwd())
							.decrypt(getPrivateKey());
					if(pwdForSave==null){
						outdata=indata.createAJOutData(Ids.Um.Errors.密码格式不正确);
						outdata.putData(user);
						break;
					}
					user.setLoginPwd(pwdForSave.toString());
					// Only a new login password updates the password time. Keeping the old
					// password leaves the incoming value of that field as it is.
					user.setPwdUpdateTime(new Date());
				}else{
					user.setLoginPwd(oldUser.getLoginPwd());
				}
				
				if(user.getAppPwd()!=null){
					Password pwdForSave = new RsaPassword()
							.load(user.getAppPwd())
							.decrypt(getPrivateKey());
					if(pwdForSave==null){
						outdata=indata.createAJOutData(Ids.Um.Errors.密码格式不正确);
						outdata.putData(user);
						break;
					}
					user.setAppPwd(pwdForSave.toString());
				}else{
					user.setAppPwd(oldUser.getAppPwd());
				}
				
				// A new state below Normal is refused by restoring the stored state. A state above
				// Normal is also written to every session details row with this user's id. A
				// change back to Normal touches no sessions.
				if(user.getState().byteValue()!=oldUser.getState().byteValue()){
					if(user.getState()<UMObjectStates.Normal){
						user.setState(oldUser.getState());
					}else if(user.getState().byteValue()>UMObjectStates.Normal){
						SessionDetails setval = new SessionDetails();
						//同步该用户会话的状态
						setval.setState(user.getState());
						SessionDetails example = new SessionDetails();
						example.setUserId(user.getObjId());
						jsql.update(SessionDetails.class)
							.set(setval)
							.where(example)
							.executeUpdate();
					}
				}
				// Both password fields now hold decrypted or stored values, never the encrypted
				// input.
				jsql.merge(user);
			}
			if(outdata==null){
				outdata=indata.createAJOutData();
			}
			
		}else{
			outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}
		return outdata;
	}

	@Override
	public boolean isTransactionTrusteeship() {
		return true;
	}
	
}
