-- User management module: user-session-details model (USM) tables, mysql dialect.
-- Loaded by com.aj.frame.um.util.UserModelCreator, one statement per table.

-- UserType
CREATE TABLE um_user_type (
	obj_id BIGINT NOT NULL PRIMARY KEY,
	state TINYINT,
	create_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	update_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	delete_time DATETIME(3),
	app_sn VARCHAR(64),
	name VARCHAR(100),
	type_sn VARCHAR(64),
	max_sessions SMALLINT,
	max_idel_time INT,
	exclusiveness TINYINT,
	new_user_state TINYINT
);

-- UserGroup
CREATE TABLE um_user_group (
	obj_id BIGINT NOT NULL PRIMARY KEY,
	state TINYINT,
	create_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	update_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	delete_time DATETIME(3),
	app_sn VARCHAR(64),
	tag VARCHAR(64),
	group_sn VARCHAR(64),
	name VARCHAR(100),
	short_name VARCHAR(50),
	explain_info VARCHAR(1000),
	parent_id BIGINT,
	owner_user_id BIGINT,
	privacy TINYINT,
	new_user_state TINYINT
);

-- User
CREATE TABLE um_user (
	obj_id BIGINT NOT NULL PRIMARY KEY,
	state TINYINT,
	create_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	update_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	delete_time DATETIME(3),
	app_sn VARCHAR(64),
	user_name VARCHAR(100),
	login_pwd VARCHAR(128),
	app_pwd VARCHAR(128),
	real_name VARCHAR(100),
	sex VARCHAR(8),
	birthday DATETIME(3),
	card_sn VARCHAR(64),
	email VARCHAR(128),
	tel VARCHAR(32),
	nick VARCHAR(100),
	account_id BIGINT,
	user_level INT,
	signature VARCHAR(500),
	photo VARCHAR(500),
	photo_sn VARCHAR(64),
	privacy_settings VARCHAR(2000),
	pwd_update_time DATETIME(3)
);

-- UserOfUserGroup
CREATE TABLE um_user_of_user_group (
	obj_id BIGINT NOT NULL PRIMARY KEY,
	state TINYINT,
	create_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	update_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	delete_time DATETIME(3),
	app_sn VARCHAR(64),
	user_group_id BIGINT,
	user_id BIGINT
);

-- UserTypeOfUser
CREATE TABLE um_user_type_of_user (
	obj_id BIGINT NOT NULL PRIMARY KEY,
	state TINYINT,
	create_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	update_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	delete_time DATETIME(3),
	app_sn VARCHAR(64),
	user_type_id BIGINT,
	user_id BIGINT
);

-- SessionDetails
CREATE TABLE um_session_details (
	obj_id BIGINT NOT NULL PRIMARY KEY,
	state TINYINT,
	create_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	update_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	delete_time DATETIME(3),
	app_sn VARCHAR(64),
	session_id BIGINT,
	user_id BIGINT,
	user_type_id BIGINT,
	ip VARCHAR(128),
	session_ip VARCHAR(128),
	delete_causation VARCHAR(500)
);
