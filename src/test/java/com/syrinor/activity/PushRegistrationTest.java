/*
 * Checks that the app registers for push and posts the registration token to the server. The first
 * case posts it on a normal launch. The second delivers the token while the server is down and
 * brings the server back on another thread. Both read the token_is_null flag from session.jsp.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.syrinor.GCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Server;

public class PushRegistrationTest extends AccountTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aSessionWithoutATokenRegistersForPushAndPostsTheToken() throws Exception {
		signUp("Mina");
		assertTrue(call(DEVICE, "GET", "session.jsp").getBoolean("token_is_null"));
		launch();
		deliverRegistration();
		assertFalse(call(DEVICE, "GET", "session.jsp").getBoolean("token_is_null"));
	}

	@Test
	public void theTokenIsPostedAgainWhileTheServerCannotBeReached() throws Exception {
		GCMRegistrar.register(app);
		Intent registration = awaitRegistration();
		server.stop();
		// Brings the server back after 100 ms and re-creates the account, while onHandleIntent
		// below runs with the server stopped.
		Thread restart = new Thread(() -> {
			try {
				Thread.sleep(100);
				server = Server.start();
				signUp("Mina");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		restart.start();
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(registration);
		// The join makes sure the restart and the sign-up have finished before the session is
		// read.
		restart.join();
		assertFalse(call(DEVICE, "GET", "session.jsp").getBoolean("token_is_null"));
	}
}
