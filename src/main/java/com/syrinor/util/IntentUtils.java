/*
 * Reads Intent extras without failing on a null Intent: each helper returns the caller's default,
 * or null, in that case.
 */
package com.syrinor.util;

import android.content.Intent;
import android.os.Bundle;

public class IntentUtils {

	/**
	 * Falls back to defaultValue both for a null Intent and for an extra that is absent or null,
	 * since getStringExtra returns null in either case.
	 */
	public static String getString(Intent intent, String name, String defaultValue) {
		String string = intent != null ? intent.getStringExtra(name) : null;

		if (string != null) {
			return string;
		} else {
			return defaultValue;
		}
	}
	
	public static String[] getStringArray(Intent intent, String name) {
		return intent != null ? intent.getStringArrayExtra(name) : null;
	}
	
	public static int getInt(Intent intent, String name, int defaultValue) {
		return intent != null ? intent.getIntExtra(name, defaultValue) : defaultValue;
	}
	
	public static long getLong(Intent intent, String name, long defaultValue) {
		return intent != null ? intent.getLongExtra(name, defaultValue) : defaultValue;
	}
	
	/**
	 * Goes through the extras Bundle so an extra of any type can be read; the result is null if
	 * the Intent, its extras or the key is absent.
	 */
	public static Object getObject(Intent intent, String name) {
		Object obj = null; 
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null)
				obj = b.get(name);
		}
		return obj;
	}
}
