/*
 * Sends log lines to Android's Log only while SyrinorApp.DEBUG is set, prefixing each with the
 * calling file, method and line from buildLogMsg. The single-letter methods use the shared TAG,
 * and the doubled-letter ones take the tag as a parameter.
 */
package com.syrinor.util;

import android.util.Log;

import com.syrinor.SyrinorApp;

public class MyLog {

	private static String TAG = "pg_oyh";
	
	public static final void e(String msg) {
		// Nothing is logged unless SyrinorApp.DEBUG is set, and the message is only built then.
		if (SyrinorApp.DEBUG) {
			Log.e(TAG, buildLogMsg(msg));
		}
	}

	public static final void w(String msg) {
		if (SyrinorApp.DEBUG) {
			Log.w(TAG, buildLogMsg(msg));
		}
	}

	public static final void i(String msg) {
		if (SyrinorApp.DEBUG) {
			Log.i(TAG, buildLogMsg(msg));
		}
	}

	public static final void d(String msg) {
		if (SyrinorApp.DEBUG) {
			Log.d(TAG, buildLogMsg(msg));
		}
	}

	public static final void v(String msg) {
		if (SyrinorApp.DEBUG) {
			Log.v(TAG, buildLogMsg(msg));
		}
	}

	//tag 파라메터로 붙이기
	public static final void ee(String tag, String msg) {
		if (SyrinorApp.DEBUG) {
			Log.e(tag, buildLogMsg(msg));
		}
	}
	public static final void ww(String tag, String msg) {
		if (SyrinorApp.DEBUG) {
			Log.w(tag, buildLogMsg(msg));
		}
	}

	public static final void ii(String tag, String msg) {
		if (SyrinorApp.DEBUG) {
			Log.i(tag, buildLogMsg(msg));
		}
	}
	public static final void dd(String tag, String msg) {
		if (SyrinorApp.DEBUG) {
			Log.d(tag, buildLogMsg(msg));
		}
	}

	public static final void vv(String tag, String msg) {
		if (SyrinorApp.DEBUG) {
			Log.v(tag, buildLogMsg(msg));
		}
	}
	
	/**
	 * The fixed stack index assumes one MyLog level method sits between this method and the code
	 * being reported, so calling buildLogMsg directly reports a frame one level further out.
	 */
	public static String buildLogMsg(String message) {
		// index 4 is the caller of the logging method
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];

		StringBuilder sb = new StringBuilder();

		sb.append("[");
		sb.append(ste.getFileName().replace(".java", ""));
		sb.append("::");
		sb.append("<");
		sb.append(ste.getMethodName());
		sb.append(" > #" + ste.getLineNumber());
		sb.append("]");
		sb.append(message);

		return sb.toString();

	}
}
