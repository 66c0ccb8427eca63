/*
 * Tests the Setting screen and the screens it opens: posting permission, push preferences, version
 * info, the introduction page, logout from the More tab, and deleting an email or social account.
 * open copies the session id from the server into Util.userId and builds Setting. next builds
 * whatever activity Setting started from its captured intent. Rows are picked by calling
 * onChildClick with group and child positions, and dialogs are answered with the base class
 * helpers.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AccountTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	private Setting open() throws Exception {
		// Util.userId is set from the server's session before Setting is built, so the screen
		// starts with the signed-in user.
		Util.userId = call(DEVICE, "GET", "session.jsp").getLong("id");
		return Robolectric.buildActivity(Setting_.class, Setting_.intent(app).get()).setup().get();
	}

	private static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// Resolves the started component's class by name and builds it with the same intent.
			// An unknown class fails the test.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the EditDialog with the given number of fields. */
	private static void awaitEditDialog(int fields) throws Exception {
		until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The edit layout has one child more than the field count, so one field means waiting
			// for two children.
			return d != null && d.isShowing() && d.findViewById(R.id.layout_edit) != null
					&& ((LinearLayout) d.findViewById(R.id.layout_edit)).getChildCount() == fields + 1;
		});
	}

	@Test
	public void postingPermissionShowsTheServersChoiceAndSavesANewOne() throws Exception {
		signUp("Mina");
		// The server-side choice is set first so Setting shows it as checked once loaded.
		call(DEVICE, "POST", "User/block", "value", "block all");
		Setting setting = open();
		// Drives 2000 ms so the permission loaded from the server is in place before the choice
		// dialog opens.
		Host.drive(2000);
		setting.onChildClick(setting.getExpandableListView(), null, 1, 1, 1);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 is expected to be checked after the server choice. Clicking item 1 should save
		// the friends-only value and show its toast.
		assertEquals(2, choice.getListView().getCheckedItemPosition());
		shadowOf(choice).clickOnItem(1);
		until(() -> setting.getString(R.string.message_posting_allowed_friends).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("just friends", call(DEVICE, "GET", "User?fields=block_msg").getString("block_msg"));
	}

	@Test
	public void pushSettingsSwitchTheOtherPreferencesWithTheMasterSwitch() throws Exception {
		signUp("Mina");
		Setting setting = open();
		setting.onChildClick(setting.getExpandableListView(), null, 1, 0, 0);
		PushSetting push = (PushSetting) next(setting);
		String use = push.getString(R.string.key_notification_use), sound = push.getString(R.string.key_notification_sound);
		assertNotNull(push.findPreference(sound));
		// Row 0 is the master switch. One click turns the use preference off and removes the sound
		// preference, and a second click restores both.
		push.getListView().performItemClick(null, 0, 0);
		// The default passed to getBoolean is the opposite of the expected value, so a missing key
		// fails the check.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(use, true));
		assertNull(push.findPreference(sound));
		push.getListView().performItemClick(null, 0, 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(use, false));
		assertNotNull(push.findPreference(sound));
	}

	@Test
	public void versionInfoShowsTheLatestVersionAndOpensTheMarket() throws Exception {
		signUp("Mina");
		Setting setting = open();
		// Main's static version fields are overwritten for this test and restored in finally, so
		// later tests see the old values.
		boolean wasLatest = Main.isLatestVersion;
		String latest = Main.latestVersion;
		Main.isLatestVersion = false;
		Main.latestVersion = "9.9";
		try {
			setting.onChildClick(setting.getExpandableListView(), null, 0, 0, 0);
			Activity info = next(setting);
			assertEquals("v9.9", ((TextView) info.findViewById(R.id.latestVersion)).getText().toString());
			click(info, R.id.btn_update);
			assertEquals("market://details?id=com.syrinor", shadowOf(info).getNextStartedActivity().getDataString());
		} finally {
			Main.isLatestVersion = wasLatest;
			Main.latestVersion = latest;
		}
	}

	@Test
	public void theIntroductionOpensInAWebPage() throws Exception {
		signUp("Mina");
		Setting setting = open();
		setting.onChildClick(setting.getExpandableListView(), null, 0, 1, 1);
		Activity web = next(setting);
		assertTrue(texts(web.getWindow().getDecorView()).contains(web.getString(R.string.introduction)));
		// The WebView is expected to have loaded the server's address plus the introduction path.
		assertEquals(server.getUrl() + "/Notice/introduction", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void logoutFromMoreSignsOutAndReturnsToTheRecommendTab() throws Exception {
		final long me = signUp("Mina");
		// The session is opened and made active so the test can check that logout closes it and
		// clears the active session.
		Session facebook = new Session(app);
		Session.setActiveSession(facebook);
		facebook.openForRead(new Session.OpenRequest(null));
		TabActivity main = (TabActivity) launch();
		Host.waitUntil(() -> Util.userId == me && facebook.isOpened());
		// Tab 3 holds the activity whose num_6 row starts Setting; that intent is read from the
		// application.
		main.getTabHost().setCurrentTab(3);
		Activity more = main.getCurrentActivity();
		click(more, R.id.num_6);
		Intent started = shadowOf(app).getNextStartedActivity();
		Setting setting = Robolectric.buildActivity(Setting_.class, started).setup().get();
		setting.onChildClick(setting.getExpandableListView(), null, 2, 0, 0);
		answerDialog();
		Host.waitUntil(() -> setting.isFinishing());
		assertEquals(0, Util.userId);
		assertFalse(facebook.isOpened());
		assertNull(Session.getActiveSession());
		assertEquals(0, call(DEVICE, "GET", "session.jsp").getLong("id"));
		// Setting's result code is fed back to that activity, which is expected to switch Main to
		// tab 0.
		shadowOf(more).receiveResult(started, shadowOf(setting).getResultCode(), null);
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void deletingAnEmailAccountChecksThePasswordAndClearsTheDevice() throws Exception {
		signUp("Mina");
		GCMRegistrar.register(app);
		deliverRegistration();
		// isRead is stored so the test can check that deletion removes it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("isRead", 0).commit();
		Setting setting = open();
		setting.onChildClick(setting.getExpandableListView(), null, 2, 1, 1);
		answerDialog();
		awaitEditDialog(1);
		// A wrong password leaves the returned dialog open, and the right password is entered into
		// that same dialog.
		Dialog password = answerDialog("wrong12");
		until(() -> "The password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
		// The session still holds the user after the wrong password.
		assertEquals(Util.userId, call(DEVICE, "GET", "session.jsp").getLong("id"));
		answerDialog(password, "secret1");
		until(() -> setting.isFinishing());
		assertEquals(Setting.RESULT_WITHDRAW, shadowOf(setting).getResultCode());
		assertEquals(0, call(DEVICE, "GET", "session.jsp").getLong("id"));
		// Logging in with the old credentials from another device is expected to return an error
		// once the account is deleted.
		assertNotNull(call("other", "POST", "Register/login", "email", "Mina@example.com", "password", "secret1").optJSONObject("error"));
		// The device's push registration id is expected to be cleared along with the account.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("isRead"));
	}

	@Test
	public void aSocialAccountIsDeletedWithoutAPassword() throws Exception {
		// The account is registered with a social id and no password, so deletion needs only the
		// confirmation and no edit dialog.
		call(DEVICE, "POST", "Register", "kakaoid", "200000001", "name", "Kakao");
		Setting setting = open();
		setting.onChildClick(setting.getExpandableListView(), null, 2, 1, 1);
		answerDialog();
		until(() -> setting.isFinishing());
		assertEquals(Setting.RESULT_WITHDRAW, shadowOf(setting).getResultCode());
		assertEquals(0, call(DEVICE, "GET", "session.jsp").getLong("id"));
	}
}
