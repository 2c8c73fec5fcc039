/*
 * Hands out temporary integer ids from shared static counters; generate uses the time-based
 * scheme.
 */
package com.dorvira.common.download;

public class TempIdGenerator {
	
	private static int id = 0;
	private static int base = 0;

	protected static Integer generateUsingJava() {
		int temp = id + 1;
		if (temp >= Integer.MAX_VALUE) {
			id = 0;
		} else {
			id = temp;
		}
		return new Integer(temp);
	}

	protected static Integer generateUsingTime() {
		// last nine digits of the current time in milliseconds
		String t = System.currentTimeMillis()+"";
		// Nine digits stay below Integer.MAX_VALUE, e.g. a time ending in 123456789 gives
		// 123456789; the running id is then added and incremented, offsetting each call by one
		// more than the last.
		int temp = Integer.parseInt(t.substring(t.length()-9));
		if (temp + id >= Integer.MAX_VALUE) {
			temp = 0;
			id = 0;
		}
		temp = temp + id;
		id = id + 1;
		return new Integer(temp);
	}
	
	public static Integer generate() {
		return generateUsingTime();
	}
}
