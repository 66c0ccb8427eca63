// Stand-in for the Kakao SDK 1.x Session (sign-in is not rebuilt): opening it opens at once for the
// one local account of /stand-in-account.properties.
package com.kakao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;


public class Session {
	private static Session currentSession;

	private SessionCallback callback;
	private boolean opened;

	/**
	 * Makes the current session, keeping an opened one, and gives it the callback. Returns true
	 * when the session still has to be opened.
	 */
	public static boolean initializeSession(Context context, SessionCallback callback, AuthType authType) {
		if (currentSession == null) {
			currentSession = new Session();
		}
		currentSession.callback = callback;
		return !currentSession.opened;
	}

	public static Session getCurrentSession() {
		return currentSession;
	}

	public boolean isOpened() {
		return opened;
	}

	public void open(AuthType authType) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				opened = true;
				if (callback != null) {
					callback.onSessionOpened();
				}
			}
		});
	}

	static boolean isCurrentOpened() {
		return currentSession != null && currentSession.opened;
	}

	/** A value of the stand-in account. */
	static String account(String key) {
		return standin.StandInAccount.get(key);
	}
}
