/*
 * Replaces the set of user types linked to each user in the request with a requested set. For each
 * user, it loads the current user-type links and the requested types. Pairs that match by type id
 * are left alone. The links that remain are deleted and new links are saved for the remaining
 * types. Processing stops at the first user without an id or type without an id, and answers with
 * the matching error.
 */
package com.aj.frame.um.usm.procs.impl.manage;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.beans.PagingInfo;
import com.aj.frame.db.hibernate.HibernateProcessorAbstract;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.processor.Processor;
import com.aj.frame.um.Ids;
import com.aj.frame.um.UMObjectStates;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;
import com.aj.frame.um.usm.procs.UserSessionDetailsModelProcessorAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UsersOverrideUserTypesProcessor extends UserSessionDetailsModelProcessorAbstract {
	public UsersOverrideUserTypesProcessor(){}
	public UsersOverrideUserTypesProcessor(boolean async) {
		super(async);
	}

	public String[] supportClasses() {
		return new String[]{UserType.class.getName(),User.class.getName()};
	}
	public String[] returnClasses() {
		return nullClesses;
	}
	public String explain() {
		return "用户模型.用户-会话详情模型.更新用户所属用户类型";
	}
	@Override
	protected AJOutData executeCall(AJInData indata,
			List<Processor> nexts,
			HibernateProcessorAbstract.HibernateProcessorCallFuture thisFuture,
			Jsql jsql,Jsql slaveJsql,
			ProcessorCaller caller) {
		AJOutData outdata=null;
		List<User> users=indata.getDatas(User.class);
		List<UserType> types = indata.getDatas(UserType.class);
		// A missing or empty user list gets the invalid-bean error. Otherwise users are handled in
		// order, and any error ends the whole loop.
		if(users!=null&&users.size()>=1){
			Iterator<User> uit=users.iterator();
			while(outdata==null&&uit.hasNext()){
				User user=uit.next();
				if(user.getObjId()==null){
					outdata=indata.createAJOutData(Ids.Um.Errors.用户不存在);
					break;
				}
				// Loads the links this user has now, found by example on the user.
				List<UserTypeOfUser> utous=jsql.select().from(UserTypeOfUser.class)
						.where(new UserTypeOfUser(user)).list();
				// The requested types are those shared by every user in the call plus this user's
				// own. Querying them by example keeps only stored types, at most 1000 of them.
				List<UserType> examples=new ArrayList<>();
				examples.addAll(types);
				if(user.getUserTypes()!=null && user.getUserTypes().size()>0){
					examples.addAll(user.getUserTypes());
				}
				
				List<UserType> addTypes=jsql.select().from(UserType.class)
						.where(examples).list(new PagingInfo(1000));
				
				
				Iterator<UserTypeOfUser> utouIt= utous.iterator();
				
				// Each current link is matched to a requested type with the same id, and both are
				// removed. For example, links to 1 and 2 with requested types 2 and 3 leave link 1
				// to delete and type 3 to add.
				while(outdata==null&&utouIt.hasNext()){
					UserTypeOfUser utou=utouIt.next();
					
					Iterator<UserType> addIt= addTypes.iterator();
					while(outdata==null&&addIt.hasNext()){
						UserType type = addIt.next();
						if(type.getObjId()==null){
							outdata=indata.createAJOutData(Ids.Um.Errors.用户类型不存在);
							break;
						}
						if(type.getObjId().longValue()==utou.getUserTypeId().longValue()){
							addIt.remove();
							utouIt.remove();
							break;
						}
					}
				}
				// The breaks above leave only the inner loops, so this one ends the outer loop on
				// error.
				if(outdata!=null){
					break;
				}
				if(utous.size()>0){
					jsql.delete(UserTypeOfUser.class).where(utous).executeUpdate();
				}
				
				if(addTypes.size()>0){
					Iterator<UserType> addIt= addTypes.iterator();
					while(outdata==null&&addIt.hasNext()){
						UserType type = addIt.next();
						if(type.getObjId()==null){
							outdata=indata.createAJOutData(Ids.Um.Errors.用户类型不存在);
							break;
						}
						// New links are stored in the Normal state.
						UserTypeOfUser utou=new UserTypeOfUser(user,type);
						utou.setState(UMObjectStates.Normal);
						jsql.save(utou);
					}
				}
			}
			if(outdata==null){
				outdata=indata.createAJOutData();
			}
			
		}else{
			outdata=indata.createAJOutData(com.aj.frame.api.Ids.Ajf.ProcErrors.没有指定有效的业务Bean对象_s.format(""));
		}
		return outdata;
	}

	public boolean isTransactionTrusteeship() {
		return true;
	}
}
