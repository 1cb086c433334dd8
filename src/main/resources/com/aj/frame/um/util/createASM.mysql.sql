-- User management module: account-session model (ASM) tables, mysql dialect.
-- Loaded by com.aj.frame.um.util.UserModelCreator, one statement per table.

-- Application
CREATE TABLE um_application (
	obj_id BIGINT NOT NULL PRIMARY KEY,
	state TINYINT,
	create_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	delete_time DATETIME(3),
	app_sn VARCHAR(64),
	name VARCHAR(100),
	server_url VARCHAR(500),
	union_regist TINYINT
);

-- Account
CREATE TABLE um_account (
	obj_id BIGINT NOT NULL PRIMARY KEY,
	state TINYINT,
	create_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	delete_time DATETIME(3),
	app_id BIGINT
);

-- AccountReference
CREATE TABLE um_account_reference (
	obj_id BIGINT NOT NULL PRIMARY KEY,
	app_id BIGINT,
	acc_id BIGINT,
	state TINYINT,
	create_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	delete_time DATETIME(3)
);

-- Session
CREATE TABLE um_session (
	obj_id BIGINT NOT NULL PRIMARY KEY,
	state TINYINT,
	create_time DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3),
	delete_time DATETIME(3),
	app_id BIGINT,
	account_id BIGINT,
	creator_id BIGINT
);
