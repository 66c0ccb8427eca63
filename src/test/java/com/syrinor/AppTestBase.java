package com.syrinor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Permission;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.Server;

/**
 * Runs each test against a fresh stand-in server, with this device's stored id fixed, so that
 * other users and this device's account can be made through the server as a test's setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The id this device sends in its imei header (the app keeps it in its preferences). */
	protected static final String DEVICE = "this-device";

	protected Server server;

	@Before
	public void startServer() throws Exception {
		Util.userId = 0;
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("imei", DEVICE).commit();
		server = Server.start();
	}

	@After
	public void stopServer() throws Exception {
		// Requests still running end here, not in the next test.
		settle();
		server.stop();
	}

	/** Runs the main looper until no request is running or waiting. */
	protected static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 3 && i < 100; i++) {
			Host.drive(100);
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		}
	}

	/** Signs this device up as a user with an e-mail account; returns the user's id. */
	protected long signUp(String name) throws Exception {
		return call(DEVICE, "POST", "Register", "name", name, "email", name + "@example.com",
				"password", "secret1", "interests", "music").getLong("id");
	}

	/** Makes another user, on another device; returns the id. */
	protected long otherUser(String name) throws Exception {
		return call(name, "POST", "Register", "name", name, "email", name + "@example.com",
				"password", "secret1", "interests", "music").getLong("id");
	}

	/** Calls the stand-in server as the given device, with form fields in name, value pairs. */
	protected JSONObject call(String device, String method, String path, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("imei", device);
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2)
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		in.close();
		return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("value", text);
	}

	/** All the texts the view and its visible children show, joined by new lines. */
	protected static String texts(View view) {
		StringBuilder b = new StringBuilder();
		collect(view, b);
		return b.toString();
	}

	/** The text of the TextView with the id under root. */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with the id on the activity's screen. */
	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Gives the device this network (null takes it away) and returns the one it had. */
	protected static NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = cm.getActiveNetworkInfo();
		Shadows.shadowOf(cm).setActiveNetworkInfo(info);
		return before;
	}

	/** The app's string with the id. */
	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void collect(View view, StringBuilder b) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			b.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), b);
	}

	/** Thrown instead of ending the process where the app calls System.exit. */
	public static class Exit extends SecurityException {
		public final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	/** Runs the action with System.exit trapped; returns the status it was called with, or -1. */
	protected static int trapExit(Runnable action) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}
		});
		try {
			action.run();
			return -1;
		} catch (Exit e) {
			return e.status;
		} finally {
			System.setSecurityManager(before);
		}
	}

	protected static Activity launch() throws Exception {
		return Host.launch(null);
	}
}
