-- User management module: user-session-details model (USM) tables, oracle dialect.
-- Loaded by com.aj.frame.um.util.UserModelCreator, one statement per table.

-- UserType
CREATE TABLE um_user_type (
	obj_id NUMBER(19) NOT NULL PRIMARY KEY,
	state NUMBER(3),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	delete_time TIMESTAMP,
	app_sn VARCHAR2(64),
	name VARCHAR2(100),
	type_sn VARCHAR2(64),
	max_sessions NUMBER(5),
	max_idel_time NUMBER(10),
	exclusiveness NUMBER(3),
	new_user_state NUMBER(3)
);

-- UserGroup
CREATE TABLE um_user_group (
	obj_id NUMBER(19) NOT NULL PRIMARY KEY,
	state NUMBER(3),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	delete_time TIMESTAMP,
	app_sn VARCHAR2(64),
	tag VARCHAR2(64),
	group_sn VARCHAR2(64),
	name VARCHAR2(100),
	short_name VARCHAR2(50),
	explain_info VARCHAR2(1000),
	parent_id NUMBER(19),
	owner_user_id NUMBER(19),
	privacy NUMBER(3),
	new_user_state NUMBER(3)
);

-- User
CREATE TABLE um_user (
	obj_id NUMBER(19) NOT NULL PRIMARY KEY,
	state NUMBER(3),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	delete_time TIMESTAMP,
	app_sn VARCHAR2(64),
	user_name VARCHAR2(100),
	login_pwd VARCHAR2(128),
	app_pwd VARCHAR2(128),
	real_name VARCHAR2(100),
	sex VARCHAR2(8),
	birthday TIMESTAMP,
	card_sn VARCHAR2(64),
	email VARCHAR2(128),
	tel VARCHAR2(32),
	nick VARCHAR2(100),
	account_id NUMBER(19),
	user_level NUMBER(10),
	signature VARCHAR2(500),
	photo VARCHAR2(500),
	photo_sn VARCHAR2(64),
	privacy_settings VARCHAR2(2000),
	pwd_update_time TIMESTAMP
);

-- UserOfUserGroup
CREATE TABLE um_user_of_user_group (
	obj_id NUMBER(19) NOT NULL PRIMARY KEY,
	state NUMBER(3),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	delete_time TIMESTAMP,
	app_sn VARCHAR2(64),
	user_group_id NUMBER(19),
	user_id NUMBER(19)
);

-- UserTypeOfUser
CREATE TABLE um_user_type_of_user (
	obj_id NUMBER(19) NOT NULL PRIMARY KEY,
	state NUMBER(3),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	delete_time TIMESTAMP,
	app_sn VARCHAR2(64),
	user_type_id NUMBER(19),
	user_id NUMBER(19)
);

-- SessionDetails
CREATE TABLE um_session_details (
	obj_id NUMBER(19) NOT NULL PRIMARY KEY,
	state NUMBER(3),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	delete_time TIMESTAMP,
	app_sn VARCHAR2(64),
	session_id NUMBER(19),
	user_id NUMBER(19),
	user_type_id NUMBER(19),
	ip VARCHAR2(128),
	session_ip VARCHAR2(128),
	delete_causation VARCHAR2(500)
);
