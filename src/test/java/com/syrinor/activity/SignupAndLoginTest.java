/*
 * Drives the SignupAndLogin activity under Robolectric through each social sign-in button and
 * checks what the server then holds for this device. Each test opens a fresh screen and presses a
 * button. It then either waits for the share offer dialog that follows a first sign-up, or runs
 * the flow until it exits, and reads the user back with call(DEVICE, ...). Facebook and Kakao
 * posts are seen through the static POSTED lists, so tests clear them before acting. Two tests set
 * private session fields by reflection to force a closed Kakao session or a failed Facebook login.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.NetworkInfo;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.ConnectionResult;
import com.kakao.AuthType;
import com.kakao.KakaoStoryService;
import com.syrinor.R;
import com.syrinor.Util;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SignupAndLoginTest extends AccountTestBase {

	/**
	 * setup() takes the activity through create, start and resume, so its buttons can be clicked
	 * as soon as this returns.
	 */
	private SignupAndLogin open() {
		return Robolectric.buildActivity(SignupAndLogin.class,
				new Intent(RuntimeEnvironment.getApplication(), SignupAndLogin.class)).setup().get();
	}

	/** Presses the button and waits for the share offer that follows a sign-up. */
	private Dialog signUpWith(SignupAndLogin screen, int button, int offer) throws Exception {
		// The title is resolved before the click so the wait can pick out the offer by its text
		// rather than by any dialog showing.
		String title = screen.getString(offer);
		click(screen, button);
		// Checking the text as well as isShowing stops another dialog that appears first, such as
		// a progress dialog, from ending the wait.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title));
		// The dialog is returned so a caller can answer it itself, as the declining test does with
		// button2.
		return ShadowDialog.getLatestDialog();
	}

	private JSONObject me() throws Exception {
		return call(DEVICE, "GET", "User");
	}

	@Test
	public void facebookSignUpSendsTheProfileSharesAndAddsThePoints() throws Exception {
		// POSTED is static and outlives a test, so it is cleared first; otherwise an earlier post
		// could sit at index 0 below.
		Request.POSTED.clear();
		SignupAndLogin screen = open();
		signUpWith(screen, R.id.login_facebook, R.string.share_with_facebook);
		// The test expects the run to end with 0 once the offer has been answered and the flow has
		// finished.
		assertEquals(0, runUntilExit(() -> answerDialog()));
		JSONObject me = me();
		assertEquals("Stand-in Facebook User", me.getString("name"));
		// names joins the name fields into one JSON string, so the order counts: Photography must
		// come before Travel.
		assertEquals("[\"Photography\",\"Travel\"]", SignupTest.names(me.getJSONArray("interests"), "name"));
		assertEquals("[\"Stand-in High School\",\"Stand-in Company(Designer)\"]", SignupTest.names(me.getJSONArray("resume"), "name"));
		assertTrue(me.has("profile"));
		// Accepting the offer sends a request to the me/photos graph path, and it must be the
		// first one recorded.
		assertEquals("me/photos", Request.POSTED.get(0).getGraphPath());
		// 5 points here against 0 in the declining test shows that the points come from the
		// accepted share alone.
		assertEquals(5, me.getInt("my_point"));
		// Once the registration is delivered, the session must no longer report a null token.
		deliverRegistration();
		assertFalse(call(DEVICE, "GET", "session.jsp").getBoolean("token_is_null"));
	}

	@Test
	public void kakaoTalkSignUpPostsTheShareToKakaoStoryAndAddsThePoints() throws Exception {
		// Kakao's list is static too, so it is cleared for the same reason as Request.POSTED.
		KakaoStoryService.POSTED.clear();
		SignupAndLogin screen = open();
		signUpWith(screen, R.id.login_kakaotalk, R.string.share_with_kakaostory);
		assertEquals(0, runUntilExit(() -> answerDialog()));
		JSONObject me = me();
		assertEquals("Stand-in Kakao User", me.getString("name"));
		// One accepted share must lead to exactly one story post.
		assertEquals(1, KakaoStoryService.POSTED.size());
		assertEquals(5, me.getInt("my_point"));
	}

	@Test
	public void decliningTheShareEndsWithoutPostingOrPoints() throws Exception {
		Request.POSTED.clear();
		SignupAndLogin screen = open();
		final Dialog offer = signUpWith(screen, R.id.login_facebook, R.string.share_with_facebook);
		// button2 is the dialog's negative button; declining must still let the flow exit with 0.
		assertEquals(0, runUntilExit(() -> offer.findViewById(android.R.id.button2).performClick()));
		assertTrue(Request.POSTED.isEmpty());
		assertEquals(0, me().getInt("my_point"));
	}

	@Test
	public void googlePlusSignUpRegistersWithoutAShareOffer() throws Exception {
		final SignupAndLogin screen = open();
		// Google+ sign-up shows no offer, so the click alone is run until the flow exits.
		assertEquals(0, runUntilExit(() -> click(screen, R.id.login_googleplus)));
		JSONObject me = me();
		assertEquals(Util.userId, me.getLong("id"));
		assertEquals("Stand-in Google User", me.getString("name"));
		// The country sent is the screen locale's country in upper case, for example "US" for an
		// English (US) locale.
		assertEquals(screen.getResources().getConfiguration().locale.getCountry().toUpperCase(), me.getString("country"));
		assertTrue(me.has("profile"));
	}

	@Test
	public void aKnownSocialAccountSignsInWithoutAShareOffer() throws Exception {
		// The Kakao account is registered from another device first, so the same kakaoid from this
		// device must find that account instead of creating a new one.
		long known = call("old-phone", "POST", "Register", "kakaoid", "200000001", "name", "Kakao").getLong("id");
		KakaoStoryService.POSTED.clear();
		final SignupAndLogin screen = open();
		assertEquals(0, runUntilExit(() -> click(screen, R.id.login_kakaotalk)));
		// The known id must be adopted both by the app's Util.userId and by this device's session,
		// with nothing posted to the story service.
		assertEquals(known, Util.userId);
		assertEquals(known, me().getLong("id"));
		assertTrue(KakaoStoryService.POSTED.isEmpty());
	}

	@Test
	public void theEmailButtonOpensLogin() throws Exception {
		SignupAndLogin screen = open();
		click(screen, R.id.login_email);
		// The email button must start Login_ and finish this screen.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Login_.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** Opens the screen while offline, then brings the network back. */
	private SignupAndLogin openOffline() {
		// network(null) takes the connection away and returns the previous one, which is restored
		// as soon as the screen is open.
		NetworkInfo online = network(null);
		SignupAndLogin screen = open();
		network(online);
		return screen;
	}

	@Test
	public void aScreenOpenedOfflineSignsUpWithFacebookOrGoogleOnceOnline() throws Exception {
		// Both screens are opened with no network. The first only needs to reach the Facebook
		// share offer, and the second completes a Google+ sign-up.
		signUpWith(openOffline(), R.id.login_facebook, R.string.share_with_facebook);
		final SignupAndLogin screen = openOffline();
		assertEquals(0, runUntilExit(() -> click(screen, R.id.login_googleplus)));
		assertEquals("Stand-in Google User", me().getString("name"));
	}

	@Test
	public void aGoogleResolutionThatSucceedsGoesOnToSignUp() throws Exception {
		final SignupAndLogin screen = open();
		// The failure carries a PendingIntent, so it has a resolution. Returning RESULT_OK for it
		// must go on to sign-up and leave the screen open.
		screen.onConnectionFailed(new ConnectionResult(4, PendingIntent.getActivity(screen, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)));
		assertEquals(0, runUntilExit(() -> screen.onActivityResult(0, Activity.RESULT_OK, new Intent())));
		assertFalse(screen.isFinishing());
		assertEquals("Stand-in Google User", me().getString("name"));
	}

	@Test
	public void aKakaoSessionClosedBeforeTheProfileAnswersTakesTheProgressAway() throws Exception {
		SignupAndLogin screen = open();
		com.kakao.Session.initializeSession(screen, null, AuthType.KAKAO_TALK);
		// The Kakao session's private opened flag is set by reflection, so the click takes the
		// open-session path and requests the profile.
		Field opened = com.kakao.Session.class.getDeclaredField("opened");
		opened.setAccessible(true);
		opened.set(com.kakao.Session.getCurrentSession(), true);
		click(screen, R.id.login_kakaotalk);
		// At this point the latest dialog is the progress dialog shown while the profile is
		// requested.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// the session closes before the profile request is answered
		opened.set(com.kakao.Session.getCurrentSession(), false);
		// Clearing the flag must dismiss the progress even though the profile request never
		// answered.
		until(() -> !progress.isShowing());
	}

	@Test
	public void aFailedFacebookLoginTellsTheErrorAndTheNextTapSignsUp() throws Exception {
		SignupAndLogin screen = open();
		click(screen, R.id.login_facebook);
		// the login fails: the session closes and its callback gets the error
		Field field = Session.class.getDeclaredField("callbacks");
		field.setAccessible(true);
		Session.StatusCallback callback = ((List<Session.StatusCallback>) field.get(screen.mSession)).remove(0);
		// The token is cleared first so the session's state matches the CLOSED state the callback
		// is then given.
		screen.mSession.closeAndClearTokenInformation();
		callback.call(screen.mSession, SessionState.CLOSED, new FacebookException("Login failed"));
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Login failed"));
		// Once the error dialog is dismissed, a second tap must start a fresh login that reaches
		// the share offer.
		ShadowDialog.getLatestDialog().dismiss();
		signUpWith(screen, R.id.login_facebook, R.string.share_with_facebook);
	}
}
