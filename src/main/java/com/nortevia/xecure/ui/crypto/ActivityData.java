package com.nortevia.xecure.ui.crypto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects handed to a started screen by key (callbacks, blocker results): the Intent carries the
 * key, this map holds the object.
 */
public class ActivityData {
	public static Map<String, Object> parameters = new ConcurrentHashMap<String, Object>();
}
