// Stand-in for the Kakao SDK 1.x helper Logger: writes to the Android log.
package com.kakao.helper;

import android.util.Log;

public class Logger {
	private static final Logger INSTANCE = new Logger();

	public static Logger getInstance() {
		return INSTANCE;
	}

	public void d(String message) {
		Log.d("Kakao", message);
	}
}
