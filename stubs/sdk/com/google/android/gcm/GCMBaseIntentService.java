// Stand-in for the GCM helper library's GCMBaseIntentService (push service is not rebuilt): hands
// the intents of the push service, as GCMRegistrar and a sent push make them, to the app's methods
// on the service's worker thread.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + Arrays.toString(senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	/** Returns true to have the registration retried; the stand-in retries nothing itself. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	protected void onDeletedMessages(Context context, int total) {
	}

	/**
	 * REGISTRATION: registration_id is stored and given to onRegistered, unregistered clears it
	 * for onUnregistered, error goes to onRecoverableError (SERVICE_NOT_AVAILABLE) or onError.
	 * RECEIVE: a deleted_messages notice goes to onDeletedMessages, any other push to onMessage.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = this;
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, unregistered);
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				onRecoverableError(context, error);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
			} else {
				onMessage(context, intent);
			}
		}
	}
}
