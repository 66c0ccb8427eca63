/*
 * Drives the Login screen with the helpers of AccountTestBase. A right login ends the app with
 * System.exit(0), which runUntilExit records; the push registration is then handed to the GCM
 * service and the server's session is checked for the user and a token. A wrong password shows the
 * server's error and leaves no session, and forgot password, answered through its dialog, makes
 * the old password fail.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import com.syrinor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AccountTestBase {

	private Login open() {
		return Robolectric.buildActivity(Login_.class, new Intent(RuntimeEnvironment.getApplication(), Login_.class)).setup().get();
	}

	private void typeLogin(Login login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
	}

	@Test
	public void loginRegistersPushAndTheRestartedSessionAnswersTheUser() throws Exception {
		long mina = otherUser("mina");
		final Login login = open();
		typeLogin(login, "mina@example.com", "secret1");
		// Status 0 is the exit the app makes after a successful login.
		assertEquals(0, runUntilExit(() -> click(login, R.id.login)));
		deliverRegistration();
		JSONObject session = call(DEVICE, "GET", "session.jsp");
		assertEquals(mina, session.getLong("id"));
		// The token is set only after deliverRegistration hands the push service its registration.
		assertFalse(session.getBoolean("token_is_null"));
	}

	@Test
	public void aWrongPasswordShowsTheServersErrorAndStays() throws Exception {
		otherUser("mina");
		Login login = open();
		typeLogin(login, "mina@example.com", "wrong12");
		click(login, R.id.login);
		until(() -> "The e-mail address or the password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
		// Id 0 means no user is signed in on this device.
		assertEquals(0, call(DEVICE, "GET", "session.jsp").getLong("id"));
	}

	@Test
	public void forgotPasswordResetsThePasswordOfTheAddress() throws Exception {
		otherUser("mina");
		Login login = open();
		click(login, R.id.forgot_password);
		answerDialog("mina@example.com");
		String sent = login.getString(R.string.message_send_temp_pw_to, "mina@example.com");
		until(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		// secret1 is the password that worked in the first test; after the reset the server
		// answers it with an error object.
		JSONObject old = call(DEVICE, "POST", "Register/login", "email", "mina@example.com", "password", "secret1");
		assertNotNull(old.optJSONObject("error"));
	}
}
