/*
 * Checks, before a Hibernate save, that the user-model bean being saved does not clash with rows
 * already stored. validate passes the session and bean to savingBeanUniquenessValidate, which
 * picks a check by bean type. Groups, types and users are checked only when their state is at
 * least Normal, while the two link beans are always checked. Each check queries by example through
 * the Jsql session and returns an error id on the first clash or the success id otherwise, and a
 * query exception becomes a database error id.
 */
package com.aj.frame.um;

import com.aj.frame.api.F;
import com.aj.frame.db.hibernate.HibernateSavingValidator;
import com.aj.frame.db.hibernate.jsql.Jsql;
import com.aj.frame.idstring.IdString;
import com.aj.frame.um.usm.beans.User;
import com.aj.frame.um.usm.beans.UserGroup;
import com.aj.frame.um.usm.beans.UserOfUserGroup;
import com.aj.frame.um.usm.beans.UserType;
import com.aj.frame.um.usm.beans.UserTypeOfUser;

import java.util.List;

public class UserSessionDetailsModelSavingValidator implements HibernateSavingValidator {

	@Override
	public IdString validate(Jsql sess, Object bean) {
		return savingBeanUniquenessValidate(sess, bean);
	}

	/**
	 * Two groups in the same app and tag clash by name only when their owner is also the same, but
	 * they clash by groupSn whatever the owner.
	 */
	protected IdString userGroupUniquenessValidate(Jsql sess, UserGroup group) {
		UserGroup example4Name = new UserGroup();
		example4Name.setAppSn(group.getAppSn());
		example4Name.setTag(group.getTag());
		example4Name.setName(group.getName());
		UserGroup example4Sn = new UserGroup();
		example4Sn.setAppSn(group.getAppSn());
		example4Sn.setTag(group.getTag());
		example4Sn.setGroupSn(group.getGroupSn());
		// Both examples go to one query, so the loop below checks name and sn again for each
		// returned row.
		List<UserGroup> groups = sess.select().from(UserGroup.class).where(example4Name, example4Sn).list();
		if (groups.size() > 0) {
			Long newGroupOwnerId = group.getOwnerUserId();
			if (newGroupOwnerId == null) {
				// A null owner on both sides compares equal: a new ownerless group named "A"
				// clashes with a stored ownerless "A" (objId 5) because -1 == -1.
				newGroupOwnerId = -1l;
			}
			String newGroupName = group.getName();
			if (newGroupName == null) {
				newGroupName = "";
			}
			String newGroupSn = group.getGroupSn();
			if (newGroupSn == null) {
				newGroupSn = "";
			}
			for (UserGroup g : groups) {
				Long _oid = g.getOwnerUserId();
				if (_oid == null) {
					_oid = -1l;//OwnerId 为空时按 -1l 处理
				}
				String _n = g.getName();
				if (_n == null) {
					_n = "";
				}
				if (newGroupName.equals(_n)) {
					if(newGroupOwnerId.longValue() == _oid.longValue()){
						// A null objId means an unsaved bean, so any match clashes; otherwise the
						// match must be a different row than the bean.
						if(group.getObjId() == null || g.getObjId().longValue() != group.getObjId().longValue()){
							return Ids.Um.Errors.用户组名称已被其他用户组使用;
						}
					}
				}
				String _sn = g.getGroupSn();
				if (_sn == null) {
					_sn = "";
				}
				// An empty or null stored sn never clashes, so many groups may leave groupSn
				// blank.
				if (newGroupSn.equals(_sn) && _sn.length() > 0 && (group.getObjId() == null || g.getObjId().longValue() != group.getObjId().longValue())) {
					return Ids.Um.Errors.用户组编号已被其他用户组使用;
				}
			}
		}
		return com.aj.frame.api.Ids.Ajf.Errors.成功;
	}

	/**
	 * Same scheme as groups but scoped only by appSn, and a name clash ignores any owner.
	 */
	protected IdString userTypeUniquenessValidate(Jsql sess, UserType type) {
		UserType example4Name = new UserType();
		example4Name.setAppSn(type.getAppSn());
		example4Name.setName(type.getName());
		UserType example4Sn = new UserType();
		example4Sn.setAppSn(type.getAppSn());
		example4Sn.setTypeSn(type.getTypeSn());
		List<UserType> types = sess.select().from(UserType.class).where(example4Name, example4Sn).list();
		if (types.size() > 0) {
			String newTypeName = type.getName();
			if (newTypeName == null) {
				newTypeName = "";
			}
			String newTypeSn = type.getTypeSn();
			if (newTypeSn == null) {
				newTypeSn = "";
			}
			for (UserType g : types) {
				String _n = g.getName();
				if (_n == null) {
					_n = "";
				}
				if (newTypeName.equals(_n) && (type.getObjId() == null || type.getObjId().longValue() != g.getObjId().longValue())) {
					return Ids.Um.Errors.用户类型名称已被其他用户类型使用;
				}
				String _sn = g.getTypeSn();
				if (_sn == null) {
					_sn = "";
				}
				if (newTypeSn.equals(_sn) && _sn.length() > 0 && (type.getObjId() == null || type.getObjId().longValue() != g.getObjId().longValue())) {
					return Ids.Um.Errors.用户类型编号已被其他用户类型使用;
				}
			}
		}
		return com.aj.frame.api.Ids.Ajf.Errors.成功;
	}

	protected IdString userUniquenessValidate(Jsql sess, User user) {
		User example = new User();
		example.setAppSn(user.getAppSn());
		example.setUserName(user.getUserName());
		List<User> users = sess.select().from(User.class).where(example).list();
		// Two or more matches always clash; exactly one clashes unless it is the bean's own saved
		// row.
		if (users.size() > 1 || (users.size() == 1 && (user.getObjId() == null || users.get(0).getObjId().longValue() != user.getObjId().longValue()))) {
			return Ids.Um.Errors.用户名已被其他用户使用;
		}
		return com.aj.frame.api.Ids.Ajf.Errors.成功;
	}

	protected IdString savingBeanUniquenessValidate(Jsql sess, Object bean) {
		try {
			// Group, type and user beans with state below Normal skip their checks and fall
			// through to the final branch.
			if (bean instanceof UserGroup && ((UserGroup) bean).getState() >= UMObjectStates.Normal) {
				return userGroupUniquenessValidate(sess, (UserGroup) bean);
			} else if (bean instanceof UserType && ((UserType) bean).getState() >= UMObjectStates.Normal) {
				return userTypeUniquenessValidate(sess, (UserType) bean);
			} else if (bean instanceof User && ((User) bean).getState() >= UMObjectStates.Normal) {
				return userUniquenessValidate(sess, (User) bean);
			}else if(bean instanceof UserOfUserGroup){
				return userOfUserGroupUniquenessValidate(sess, (UserOfUserGroup) bean);
			}else if(bean instanceof UserTypeOfUser){
				return userTypeOfUserUniquenessValidate(sess, (UserTypeOfUser) bean);
			}else{
				// Returns null rather than the success id for other bean types and for skipped
				// states.
				return null;
			}
		} catch (Exception e) {
			// Any exception from a query is formatted with its class and message, passed with the
			// exception to F.log().d, and reported as the unknown database error id.
			String msg = String.format("通过hibernate访问数据库时出现'%s'异常：%s", e.getClass().getName(), e.getMessage());
			F.log().d(msg, e);
			return com.aj.frame.api.Ids.Ajf.DbErrors.数据库未知错误;
		}
	}
	
	protected IdString userTypeOfUserUniquenessValidate(Jsql sess, UserTypeOfUser bean) {
		UserTypeOfUser example = new UserTypeOfUser();
		example.setUserId(bean.getUserId());
		example.setUserTypeId(bean.getUserTypeId());
		List<UserTypeOfUser> results = sess.select().from(UserTypeOfUser.class).where(example).list();
		// Any stored row with the same user and type pair counts as a duplicate, whatever the
		// objId.
		if(results != null && results.size() > 0){
			return Ids.Um.Errors.用户与用户类型的关系重复;
		}
		return com.aj.frame.api.Ids.Ajf.Errors.成功;
	}

	protected IdString userOfUserGroupUniquenessValidate(Jsql sess, UserOfUserGroup bean) {
		UserOfUserGroup example = new UserOfUserGroup();
		example.setUserId(bean.getUserId());
		example.setUserGroupId(bean.getUserGroupId());
		List<UserOfUserGroup> results = sess.select().from(UserOfUserGroup.class).where(example).list();
		if(results != null && results.size() > 0){
			return Ids.Um.Errors.用户与用户组的关系重复;
		}
		return com.aj.frame.api.Ids.Ajf.Errors.成功;
	}

}
