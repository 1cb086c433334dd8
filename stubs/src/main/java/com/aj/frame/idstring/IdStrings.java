/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.idstring;

/**
 * 字符串标识的文字表：标识名中的_s、_d依次由格式化参数替换。
 */
public class IdStrings {
	public String getString(IdString id) {
		Object[] args = id.getFormatArgs();
		String name = id.getName();
		StringBuilder sb = new StringBuilder();
		int argIndex = 0;
		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) == '_' && i + 1 < name.length() && "sd".indexOf(name.charAt(i + 1)) >= 0) {
				Object arg = args != null && argIndex < args.length ? args[argIndex] : null;
				argIndex++;
				sb.append(arg == null ? "" : arg instanceof IdString ? ((IdString) arg).getString() : arg.toString());
				i++;
			} else {
				sb.append(name.charAt(i));
			}
		}
		return sb.toString();
	}
}
