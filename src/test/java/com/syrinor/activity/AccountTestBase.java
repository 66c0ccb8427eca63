package com.syrinor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syrinor.AppTestBase;
import com.syrinor.GCMIntentService;
import com.syrinor.R;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account screens end in System.exit, which the app's tasks catch as a failure: here the exit
 * is recorded where it is called, and the looper runs until it comes.
 */
abstract class AccountTestBase extends AppTestBase {
	private static volatile int exitStatus = -1;

	/** Runs the action and then the looper until the app calls System.exit; returns its status. */
	protected static int runUntilExit(Runnable action) throws Exception {
		SecurityManager before = System.getSecurityManager();
		exitStatus = -1;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("System.exit(" + status + ")");
			}

			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}
		});
		try {
			try {
				action.run();
			} catch (RuntimeException e) {
				if (exitStatus < 0)
					throw e;
			}
			until(() -> exitStatus >= 0);
			return exitStatus;
		} finally {
			System.setSecurityManager(before);
		}
	}

	/** Runs the looper until the condition holds, as Host.waitUntil, past a task that the exit ended. */
	protected static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			} catch (RuntimeException e) {
				if (exitStatus < 0)
					throw e;
			}
			if (condition.call())
				return;
			Thread.sleep(30);
		}
		throw new AssertionError("The app did not reach the awaited state");
	}

	/** Waits for the registration intent the GCM stand-in starts, as the push service answers. */
	protected static Intent awaitRegistration() throws Exception {
		final Intent[] found = new Intent[1];
		until(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
				if ("com.google.android.c2dm.intent.REGISTRATION".equals(i.getAction()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Hands the push service the registration intent, as Android does. */
	protected static void deliverRegistration() throws Exception {
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(awaitRegistration());
	}

	/** Types the values into the fields of the latest EditDialog and presses its OK button. */
	protected static Dialog answerDialog(String... values) {
		return answerDialog(ShadowDialog.getLatestDialog(), values);
	}

	protected static Dialog answerDialog(Dialog dialog, String... values) {
		LinearLayout fields = (LinearLayout) dialog.findViewById(R.id.layout_edit);
		for (int i = 0; i < values.length; i++)
			((EditText) fields.getChildAt(i + 1)).setText(values[i]);
		dialog.findViewById(android.R.id.button1).performClick();
		return dialog;
	}

	protected static void click(android.app.Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}
}
