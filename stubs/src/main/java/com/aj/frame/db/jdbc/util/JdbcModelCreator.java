/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.db.jdbc.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 建模脚本的执行者：从类路径读取脚本，按分号拆分语句逐条执行。
 */
public class JdbcModelCreator {
	protected boolean createModel(String modelFile, Connection conn, ModelCreating callback) {
		String script;
		try (InputStream in = getClass().getResourceAsStream(modelFile)) {
			if (in == null)
				throw new IllegalArgumentException("找不到建模脚本");
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			if (callback != null)
				callback.onCompleted(false, String.format("读取建模脚本'%s'失败：%s", modelFile, e.getMessage()));
			return false;
		}
		List<String> statements = new ArrayList<String>();
		for (String sql : script.split(";")) {
			StringBuilder sb = new StringBuilder();
			for (String line : sql.split("\n")) {
				if (!line.trim().startsWith("--"))
					sb.append(line).append('\n');
			}
			if (sb.toString().trim().length() > 0)
				statements.add(sb.toString().trim());
		}
		boolean succeeded = true;
		for (int i = 0; i < statements.size(); i++) {
			String sql = statements.get(i);
			boolean ok = true;
			String message = sql;
			try (Statement stmt = conn.createStatement()) {
				stmt.execute(sql);
			} catch (Exception e) {
				ok = false;
				succeeded = false;
				message = String.format("执行'%s'失败：%s", sql, e.getMessage());
			}
			if (callback != null)
				callback.onExecute(ok, message, (i + 1) * 10000L / statements.size());
		}
		if (callback != null)
			callback.onCompleted(succeeded, String.format("建模脚本'%s'执行%s", modelFile, succeeded ? "成功" : "失败"));
		return succeeded;
	}
}
