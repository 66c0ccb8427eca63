// Stand-in for the GCM helper library's GCMRegistrar (push service is not rebuilt): register makes a
// registration id on this device and delivers it to the app's GCMIntentService as the push service
// does, a service intent com.google.android.c2dm.intent.REGISTRATION for the app's package.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Every device here can take pushes. */
	public static void checkDevice(Context context) {
	}

	/** The manifest is not checked. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
	}

	/** Clears the stored id and tells the app's service that it was unregistered. */
	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		setRegistrationId(context, "");
		deliver(context, EXTRA_UNREGISTERED, regId);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = preferences(context).edit().putString(PROPERTY_REG_ID, regId);
		if (regId.length() == 0) {
			editor.remove(PROPERTY_ON_SERVER);
		}
		editor.commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	// Starts the registration intent later on the main looper, as the answer of the push service
	// comes back after the call.
	private static void deliver(Context context, String extra, String value) {
		final Context app = context.getApplicationContext();
		final Intent intent = new Intent(ACTION_REGISTRATION).setPackage(app.getPackageName())
				.putExtra(extra, value);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				app.startService(intent);
			}
		});
	}
}
