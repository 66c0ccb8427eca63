/*
 * Logs each received broadcast, then passes the same intent to startService, so the intent decides
 * which service starts.
 */
package com.syrinor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import syrinor.android.ContextManager;

public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ContextManager
				.log(this.getClass(), "PackageReceiver#onReceive");
		context.startService(intent);
	}
}
