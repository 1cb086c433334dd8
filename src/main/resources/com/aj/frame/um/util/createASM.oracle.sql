-- User management module: account-session model (ASM) tables, oracle dialect.
-- Loaded by com.aj.frame.um.util.UserModelCreator, one statement per table.

-- Application
CREATE TABLE um_application (
	obj_id NUMBER(19) NOT NULL PRIMARY KEY,
	state NUMBER(3),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	delete_time TIMESTAMP,
	app_sn VARCHAR2(64),
	name VARCHAR2(100),
	server_url VARCHAR2(500),
	union_regist NUMBER(3)
);

-- Account
CREATE TABLE um_account (
	obj_id NUMBER(19) NOT NULL PRIMARY KEY,
	state NUMBER(3),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	delete_time TIMESTAMP,
	app_id NUMBER(19)
);

-- AccountReference
CREATE TABLE um_account_reference (
	obj_id NUMBER(19) NOT NULL PRIMARY KEY,
	app_id NUMBER(19),
	acc_id NUMBER(19),
	state NUMBER(3),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	delete_time TIMESTAMP
);

-- Session
CREATE TABLE um_session (
	obj_id NUMBER(19) NOT NULL PRIMARY KEY,
	state NUMBER(3),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	delete_time TIMESTAMP,
	app_id NUMBER(19),
	account_id NUMBER(19),
	creator_id NUMBER(19)
);
