/*
 * Launches Main and checks what it does on start and after: the phone state permission, the
 * session setting Util.userId, the exit alerts on failure or no network, the update dialog, the
 * intro, the five tabs, the title buttons, the badges and message, and the story and user links.
 * shown() finds a showing dialog by its text, nextStarted() drains the started activities until
 * the wanted screen appears, and serverData() reaches the server's Properties by reflection to
 * change what it answers. Exits are caught with trapExit, and a test that stops the server starts
 * it again.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.syrinor.AppTestBase;
import com.syrinor.GCMIntentService;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.IntroDialog;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void asksForThePhoneStateThenTheSessionSetsTheUserId() throws Exception {
		final long me = signUp("Mina");
		Activity main = launch();
		assertEquals(Manifest.permission.READ_PHONE_STATE,
				shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		Host.waitUntil(() -> Util.userId == me);
	}

	@Test
	public void aDeniedPhoneStateStartsNoSessionAndCloses() throws Exception {
		signUp("Mina");
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Host.bindService(GCMIntentService.class);
		Activity main = Robolectric.buildActivity(Main_.class, start).setup().get();
		// The denial is fed to the activity by hand, as the system would after its permission
		// dialog.
		main.onRequestPermissionsResult(9001, new String[] { Manifest.permission.READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_DENIED });
		// The alert's negative button closes Main, and no session sets a user id.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.drive(500);
		assertTrue(main.isFinishing());
		assertEquals(0, Util.userId);
	}

	@Test
	public void aFailedSessionShowsTheExitAlert() throws Exception {
		// With the server stopped the session fails; the finally block starts a new server and
		// stores it back, so later tests have one.
		server.stop();
		try {
			launch();
			Host.waitUntil(() -> shown(R.string.exit) != null);
			assertEquals(0, trapExit(() -> shown(R.string.exit).findViewById(android.R.id.button1).performClick()));
		} finally {
			server = stubserver.Server.start();
		}
	}

	@Test
	public void aSessionWithoutTokenRegistersThePushToken() throws Exception {
		signUp("Mina");
		assertTrue(call(DEVICE, "GET", "session.jsp").getBoolean("token_is_null"));
		launch();
		Intent registration = null;
		// Up to 100 rounds of 100 ms; each drains every started service and keeps a REGISTRATION
		// intent if one came.
		for (int i = 0; i < 100 && registration == null; i++) {
			Host.drive(100);
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
				registration = "com.google.android.c2dm.intent.REGISTRATION".equals(started.getAction()) ? started : registration;
		}
		assertNotNull(registration);
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(registration);
		assertFalse(call(DEVICE, "GET", "session.jsp").getBoolean("token_is_null"));
	}

	@Test
	public void anOlderVersionGetsTheUpdateDialog() throws Exception {
		// The server now reports version code 2, newer than the app's, so the update dialog
		// appears and its OK opens the market page.
		serverData().setProperty("version.code", "2");
		Activity main = launch();
		Host.waitUntil(() -> shown(R.string.update_message) != null);
		shown(R.string.update_message).findViewById(android.R.id.button1).performClick();
		assertEquals(Uri.parse("market://details?id=com.syrinor"), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(main.isFinishing());
	}

	@Test
	public void theIntroIsShownAndGoesAfterThreeSeconds() throws Exception {
		// skipIntro is cleared so the intro shows; 3100 ms is just past its three seconds.
		Main.skipIntro = false;
		launch();
		Dialog intro = null;
		// Keeps the last IntroDialog among the dialogs shown.
		for (Dialog d : ShadowDialog.getShownDialogs())
			intro = d instanceof IntroDialog ? d : intro;
		assertTrue(intro.isShowing());
		Host.drive(3100);
		assertFalse(intro.isShowing());
	}

	@Test
	public void eachTabOpensItsScreen() throws Exception {
		final long me = signUp("Mina");
		TabActivity tabs = (TabActivity) launch();
		Host.waitUntil(() -> Util.userId == me);
		// Indexed by tab: tabs 1 and 2 both open Storyroom_ and differ only by their type extra;
		// the others carry 0.
		Class<?>[] screens = { Recommend_.class, Storyroom_.class, Storyroom_.class, More.class, Talkrooms.class };
		int[] types = { 0, Storyroom.FILTER_FRIENDS_NEWS, Storyroom.FILTER_MY_NEWS, 0, 0 };
		assertEquals(5, tabs.getTabWidget().getChildCount());
		for (int i = 4; i >= 0; i--) {
			tabs.getTabHost().setCurrentTab(i);
			Activity screen = tabs.getCurrentActivity();
			assertEquals(screens[i], screen.getClass());
			assertEquals(types[i], screen.getIntent().getIntExtra("type", 0));
		}
	}

	@Test
	public void signedOutAnyOtherTabGoesBackToRecommendAndSignup() throws Exception {
		TabActivity tabs = (TabActivity) launch();
		// Cleared so the next started activity is the one the tab switch causes.
		shadowOf(app).clearNextStartedActivities();
		tabs.getTabHost().setCurrentTab(2);
		// Signed out, choosing tab 2 falls back to tab 0 and starts the signup screen.
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertEquals(SignupAndLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theTitleButtonsOpenTheirScreens() throws Exception {
		final long me = signUp("Mina");
		Activity main = launch();
		Host.waitUntil(() -> Util.userId == me);
		shadowOf(app).clearNextStartedActivities();
		// Buttons and screens are paired by index.
		int[] buttons = { R.id.btn_title_left, R.id.btn_title_right_third, R.id.btn_title_right_second, R.id.btn_title_right_first };
		Class<?>[] screens = { FriendsMain_.class, NotificationActivity_.class, SearchMain_.class, WritingPost_.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// With the user id cleared, the same button leads to signup instead of writing.
		Util.userId = 0;
		main.findViewById(R.id.btn_title_right_first).performClick();
		assertEquals(SignupAndLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theBadgesAndTheMessageShowWhatIsNew() throws Exception {
		long me = signUp("Mina");
		otherUser("Jun");
		call("Jun", "POST", "User/" + me + "/friends");
		long room = call("Jun", "POST", "User/talkrooms", "talker", Long.toString(me)).getLong("id");
		call("Jun", "POST", "TalkRoom/" + room + "/messages", "message", "See you at noon");
		Main main = (Main) launch();
		// Waits for all four: the message dialog, the badge on tab 3, and the left and right-third
		// title badges.
		Host.waitUntil(() -> shown("See you at noon") != null && main.getNewIconVisibility(3) == View.VISIBLE
				&& main.getNewIconLeftOfTitle().getVisibility() == View.VISIBLE
				&& main.getNewIconRightThirdOfTitle().getVisibility() == View.VISIBLE);
		assertTrue(texts(shown("See you at noon").getWindow().getDecorView()).contains("Message from Jun"));
	}

	@Test
	public void nothingNewShowsNoBadgeAndNoMessage() throws Exception {
		long me = signUp("Mina");
		call(DEVICE, "GET", "Notice/" + me);
		// Cleared so the wait knows when the launch's version check has answered.
		Main.latestVersion = null;
		Main main = (Main) launch();
		Host.waitUntil(() -> Main.latestVersion != null);
		// A further second gives any badge or message time to appear before checking they did not.
		Host.drive(1000);
		assertEquals(View.GONE, main.getNewIconLeftOfTitle().getVisibility());
		assertEquals(View.GONE, main.getNewIconRightThirdOfTitle().getVisibility());
		assertEquals(View.GONE, main.getNewIconVisibility(3));
		// The message format with an empty name gives just its fixed part, found in no shown
		// dialog.
		assertEquals(null, shown(app.getString(R.string.message_msg_from, "")));
	}

	@Test
	public void aStoryLinkOpensThePosting() throws Exception {
		signUp("Mina");
		// The story link's id 42 becomes the id extra of the posting screen.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("syrinor://open?story=42")));
		Intent opened = nextStarted(PostingItem_.class);
		assertEquals(42, opened.getLongExtra("id", 0));
	}

	@Test
	public void aUserLinkOpensTheirStoryRoom() throws Exception {
		signUp("Mina");
		long jun = otherUser("Jun");
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("syrinor://open?user=" + jun)));
		Intent opened = nextStarted(Storyroom_.class);
		assertEquals(jun, opened.getLongExtra("ownerId", 0));
		assertEquals("Jun", opened.getStringExtra("ownerName"));
	}

	@Test
	public void offlineTheNotConnectedDialogExits() throws Exception {
		// With no network the not-connected dialog shows; its button exits with status 0 and
		// closes Main.
		network(null);
		Activity main = launch();
		Dialog dialog = shown(R.string.message_not_connected);
		assertEquals(0, trapExit(() -> dialog.findViewById(android.R.id.button1).performClick()));
		assertTrue(main.isFinishing());
	}

	/** The showing dialog whose texts hold the given string, or null. */
	private Dialog shown(int string) {
		return shown(app.getString(string));
	}

	private Dialog shown(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text))
				return d;
		return null;
	}

	/** Waits for the app to start the given screen; returns the intent it started it with. */
	private Intent nextStarted(Class<?> screen) throws Exception {
		Intent[] found = new Intent[1];
		Host.waitUntil(() -> {
			// Drains all started activities in each round, keeping the last one for the wanted
			// screen.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** The stand-in server's own data (its data.properties, as loaded). */
	private Properties serverData() throws Exception {
		// Reads the server's private api field and then that object's data field, the Properties
		// it answers from.
		Field api = server.getClass().getDeclaredField("api");
		api.setAccessible(true);
		Object a = api.get(server);
		Field data = a.getClass().getDeclaredField("data");
		data.setAccessible(true);
		return (Properties) data.get(a);
	}

	private static Activity launch(Intent intent) throws Exception {
		return Host.launch(intent);
	}
}
