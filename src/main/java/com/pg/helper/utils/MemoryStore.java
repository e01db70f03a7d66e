package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys that the jobs' threads share while a policy is being scheduled.
 */
public class MemoryStore {

	/**
	 * ConcurrentHashMap throws NullPointerException for null keys or values. To clear a key, call
	 * delete instead of storing null.
	 */
	private static final Map<String, Object> STORE = new ConcurrentHashMap<>();

	public static void add(String key, Object value) {
		STORE.put(key, value);
	}

	public static Object get(String key) {
		return STORE.get(key);
	}

	public static void delete(String key) {
		STORE.remove(key);
	}
}
