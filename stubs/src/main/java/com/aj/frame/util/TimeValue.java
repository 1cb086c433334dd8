/*
 * AJ框架的替身（stand-in）：真正的AJ框架不在此处，这里只实现用户管理模块调用到的类和成员。
 */
package com.aj.frame.util;

import java.util.concurrent.TimeUnit;

/**
 * 带单位的时间值，如“10minutes”，限定在最小值与最大值之间。
 */
public class TimeValue {
	private long millis;
	private long min = 0;
	private long max = Long.MAX_VALUE;
	private String defaultUnit = "milliseconds";

	public TimeValue(Long value, String unit) {
		this.millis = toMillis(value, unit);
	}

	public TimeValue maxValue(String value) {
		this.max = parse(value);
		return this;
	}

	public TimeValue minValue(String value) {
		this.min = parse(value);
		return this;
	}

	public TimeValue defaultUnit(String unit) {
		this.defaultUnit = unit;
		return this;
	}

	/** 更新时间值，超出范围时取边界值 */
	public void update(String value) {
		millis = Math.max(min, Math.min(max, parse(value)));
	}

	public long asMillisecond() {
		return millis;
	}

	private long parse(String text) {
		String t = text.trim();
		int i = 0;
		while (i < t.length() && Character.isDigit(t.charAt(i)))
			i++;
		String unit = t.substring(i).trim();
		return toMillis(Long.parseLong(t.substring(0, i)), unit.isEmpty() ? defaultUnit : unit);
	}

	private static long toMillis(long value, String unit) {
		return TimeUnit.valueOf(unit.toUpperCase()).toMillis(value);
	}

	@Override
	public String toString() {
		return millis + "milliseconds";
	}
}
