/*
 * Tests Main's More tab under Robolectric: its badges, the screens its rows open, and logout and
 * account deletion in settings. Most tests sign up, launch Main, wait until Util.userId names the
 * new user, switch to tab 3 and take that tab's activity as More. Screens opened from the tab are
 * read from Main's shadow, skipping the permission request that the launch answered. A started
 * screen's result goes back to More through its shadow's receiveResult, together with the intent
 * that started it.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.analytics.Tracker;
import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;

import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MoreTest extends AppTestBase {

	/**
	 * The launched activity group, whose tab host and started intents the tests read.
	 */
	private Main main;
	/**
	 * The More tab's activity, taken from the group after switching tabs.
	 */
	private More more;

	/** Signs up, starts the app and opens the More tab. */
	private long openMore() throws Exception {
		final long me = signUp("Mina");
		main = (Main) launch();
		// Sign-in finishes asynchronously after the launch, so the test waits until the id is set.
		Host.waitUntil(() -> Util.userId == me);
		main.getTabHost().setCurrentTab(3);
		more = (More) main.getCurrentActivity();
		return me;
	}

	@Test
	public void badgesShowTheUnreadNoticeAndTheNewStickersAndTheScreenIsTracked() throws Exception {
		openMore();
		// A fresh user has an unread notice and new stickers, so both badges show.
		Host.waitUntil(() -> more.findViewById(R.id.ic_new3).getVisibility() == View.VISIBLE
				&& more.findViewById(R.id.ic_new4).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, more.findViewById(R.id.ic_new6).getVisibility());
		// Main's own badge on tab 3 follows the tab's badges.
		assertEquals(View.VISIBLE, main.getNewIconVisibility(3));
		// The most recent tracker hit must name the More screen in its "&cd" field.
		Map<String, String> hit = Tracker.HITS.get(Tracker.HITS.size() - 1);
		assertEquals("/More", hit.get("&cd"));
	}

	@Test
	public void editProfileOpensSignupWithTheUserAndReloadsTheProfile() throws Exception {
		long me = openMore();
		// The num_2 row opens profile editing.
		more.onClick(more.findViewById(R.id.num_2));
		// A one-element array lets the lambda store the intent it found while waiting.
		Intent[] started = new Intent[1];
		Host.waitUntil(() -> (started[0] = startedForResult()) != null);
		Intent intent = started[0];
		assertEquals(Signup_.class.getName(), intent.getComponent().getClassName());
		// Signup receives the current user, checked by id.
		assertEquals(me, ((PGObject) intent.getSerializableExtra("user")).getLong("id"));

		Signup signup = Robolectric.buildActivity(Signup_.class, intent).setup().get();
		((EditText) signup.findViewById(R.id.name)).setText("Mina Park");
		// button1 saves the edited name and finishes the screen.
		signup.onClick(signup.findViewById(android.R.id.button1));
		Host.waitUntil(signup::isFinishing);
		shadowOf(more).receiveResult(intent, shadowOf(signup).getResultCode(), shadowOf(signup).getResultIntent());
		// After the result, Main reloads the user and shows the new name.
		Host.waitUntil(() -> "Mina Park".equals(main.user.getString("name")));
	}

	@Test
	public void readNoticeAndSeenStoreHideTheirBadges() throws Exception {
		long me = signUp("Mina");
		// Reading the notice and clearing the sticker notification before launch leaves nothing
		// new to badge.
		call(DEVICE, "GET", "Notice/" + me);
		call(DEVICE, "POST", "Sticker/notification");
		main = (Main) launch();
		Host.waitUntil(() -> Util.userId == me);
		main.getTabHost().setCurrentTab(3);
		more = (More) main.getCurrentActivity();
		// An absent badge cannot be waited for, so the looper runs for a fixed 1000 ms to let the
		// loads finish.
		Host.drive(1000);
		assertEquals(View.GONE, more.findViewById(R.id.ic_new3).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.ic_new4).getVisibility());
		assertEquals(View.GONE, main.getNewIconVisibility(3));
	}

	@Test
	public void noticeOpensMyNoticePageAndReadingItHidesTheBadge() throws Exception {
		long me = openMore();
		Host.waitUntil(() -> more.findViewById(R.id.ic_new3).getVisibility() == View.VISIBLE);
		// The num_3 row opens the notice page in a WebActivity.
		more.onClick(more.findViewById(R.id.num_3));
		Intent intent = started();
		WebActivity web = Robolectric.buildActivity(WebActivity_.class, intent).setup().get();
		String page = shadowOf(web.webView).getLastLoadedUrl();
		assertEquals(server.getUrl() + "/Notice/" + me, page);
		// The web view loads the page with none of the app's headers.
		new URL(page).openStream().close();
		// Back from the notice page: the app's screen pauses and resumes.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		// Resuming reloads the badges, which now show the notice as read.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		Host.waitUntil(() -> more.findViewById(R.id.ic_new3).getVisibility() == View.GONE);
	}

	@Test
	public void privacyPolicyOpensInTheBrowser() throws Exception {
		openMore();
		// The num_7 row opens the privacy policy as a VIEW intent.
		more.onClick(more.findViewById(R.id.num_7));
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(server.getUrl() + "/Register/privacy_policy", intent.getDataString());
	}

	@Test
	public void logoutInSettingsReturnsToTheFirstTab() throws Exception {
		openMore();
		Setting setting = openSetting();
		// Group 2, child 0 in the settings list is logout.
		setting.onChildClick(null, null, 2, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(setting::isFinishing);
		returnFrom(setting);
		// After logout the group returns to the first tab and the user id is reset to 0.
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals(0, Util.userId);
	}

	@Test
	public void deletingTheAccountInSettingsClosesTheTab() throws Exception {
		openMore();
		Setting setting = openSetting();
		// Group 2, child 1 is account deletion, which asks for the password after confirming.
		setting.onChildClick(null, null, 2, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// Waits until the password dialog is laid out, with its EditText as the second child of
		// layout_edit.
		Host.waitUntil(() -> ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_edit)).getChildAt(1) instanceof EditText);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) password.findViewById(R.id.layout_edit)).getChildAt(1)).setText("secret1");
		password.findViewById(android.R.id.button1).performClick();
		Host.waitUntil(setting::isFinishing);
		returnFrom(setting);
		// Once the account is deleted, the More tab finishes.
		assertTrue(more.isFinishing());
	}

	private Setting openSetting() {
		more.onClick(more.findViewById(R.id.num_6));
		// The intent is kept so that returnFrom can return the result under the same intent.
		settingIntent = startedForResult();
		return Robolectric.buildActivity(Setting_.class, settingIntent).setup().get();
	}

	private Intent settingIntent;

	/** The next screen the app started, past the permission request that the launch answered. */
	private Intent started() {
		// Skips the permission-request intent; returns null when nothing more was started.
		Intent next;
		do
			next = shadowOf((Activity) main).getNextStartedActivity();
		while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
		return next;
	}

	/**
	 * Same as started but for results; the null it returns when none is pending lets callers poll
	 * in waitUntil.
	 */
	private Intent startedForResult() {
		ShadowActivity.IntentForResult next;
		do
			next = shadowOf((Activity) main).getNextStartedActivityForResult();
		while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()));
		return next == null ? null : next.intent;
	}

	private void returnFrom(Activity setting) {
		shadowOf(more).receiveResult(settingIntent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
	}
}
