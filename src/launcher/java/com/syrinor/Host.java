package com.syrinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The part Android plays for the app under Robolectric: it starts the manifest's launcher
 * activity, hands bound clients the push service's binder and drives the main looper while the
 * app's background tasks run on their own threads.
 */
public class Host {

	/** Starts the launcher activity, with the intent's data if one is given. */
	public static Activity launch(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (intent != null)
			launch.setData(intent.getData());
		bindService(GCMIntentService.class);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		allowPermissions(activity);
		return activity;
	}

	/** Answers the activity's last permission request as a user who allows it. */
	public static void allowPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null)
			return;
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		// The permission dialog has answered: its start leaves the activity's record.
		ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
		if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction()))
			shadowOf(activity).getNextStartedActivityForResult();
		Intent started = shadowOf(activity.getApplication()).peekNextStartedActivity();
		if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()))
			shadowOf(activity.getApplication()).getNextStartedActivity();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** Creates the service and answers bindService calls for it with the binder it returns. */
	public static <T extends android.app.Service> T bindService(Class<T> service) {
		Application app = RuntimeEnvironment.getApplication();
		T created = Robolectric.buildService(service).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
				created.onBind(new Intent(app, service)));
		return created;
	}

	/** Runs the main looper, a tenth of a second of its clock at a time, for the given time. */
	public static void drive(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Runs the main looper until the condition holds; fails after ten seconds of waiting. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			Thread.sleep(30);
		}
		throw new AssertionError("The app did not reach the awaited state");
	}
}
