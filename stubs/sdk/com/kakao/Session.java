// Stand-in for the Kakao SDK 1.x Session (sign-in is not rebuilt): opening it opens at once for the
// one local account of /stand-in-account.properties.
package com.kakao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Session {
	private static Session currentSession;
	private static Properties account;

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

	/** A value of the stand-in account, read once from /stand-in-account.properties. */
	static synchronized String account(String key) {
		if (account == null) {
			account = new Properties();
			try {
				InputStream in = Session.class.getResourceAsStream("/stand-in-account.properties");
				try {
					account.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		String value = account.getProperty(key, "");
		return value.startsWith("/") ? java.util.ResourceBundle.getBundle("syrinor").getString("com.syrinor.url") + value : value;
	}
}
