// Stand-in for the Facebook SDK 3.x Session (sign-in is not rebuilt): opening for read or publish
// opens at once for the one local account of /stand-in-account.properties.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void openForRead(OpenRequest request) {
		change(SessionState.OPENED, request.permissions, request.callback);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		change(SessionState.OPENED_TOKEN_UPDATED, request.permissions, request.callback);
	}

	/** The stand-in shows no login screen, so there is no result of its own to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		permissions.clear();
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	// Grants the permissions and tells the request's callback, later on the main looper, as the
	// real sign-in does once it returns.
	private void change(final SessionState newState, final List<String> granted, final StatusCallback callback) {
		if (callback != null) {
			callbacks.add(callback);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				state = newState;
				for (String permission : granted) {
					if (!permissions.contains(permission)) {
						permissions.add(permission);
					}
				}
				if (callback != null && callbacks.remove(callback)) {
					callback.call(Session.this, state, null);
				}
			}
		});
	}

	/** A value of the stand-in account. */
	static String account(String key) {
		return standin.StandInAccount.get(key);
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = Arrays.asList(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
