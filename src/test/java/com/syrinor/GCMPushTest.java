/*
 * Checks GCMIntentService's handling of the pushes other than chat messages: the notification each
 * kind posts, which screen its content intent opens, the settings that suppress it, and what
 * happens when the sender's icon cannot be loaded or decoded. Most tests create the service alone
 * and call onHandleIntent directly on the test thread. The last two bind it through Host and run
 * Main or FriendsMain, to check the badges those screens show as the pushes arrive. Notifications
 * are read back from Robolectric's shadow of the notification manager.
 */
package com.syrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.syrinor.activity.FriendsMain;
import com.syrinor.activity.FriendsMain_;
import com.syrinor.activity.Main;
import com.syrinor.activity.Main_;
import com.syrinor.activity.PostingItem_;
import com.syrinor.activity.Storyroom_;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app's pushes other than chat messages: their notifications, settings and screens' receivers. */
public class GCMPushTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A push as GCM hands it to the service: every value a string. */
	private Intent push(String type, long id) {
		// Every push has sender Ben and an icon URL on the stub server; the id goes in as a string
		// and the tests expect it back as a long in the opened intent.
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("gcm_type", type).putExtra("id", String.valueOf(id)).putExtra("user_name", "Ben")
				.putExtra("user_icon", server.getUrl() + "/files/catalog/ben.png");
	}

	private ShadowNotificationManager manager() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private List<Notification> notifications() {
		return manager().getAllNotifications();
	}

	/**
	 * Writes a boolean setting under the preference key named by the string resource, which the
	 * service reads when a push arrives.
	 */
	private void setting(int key, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), on).commit();
	}

	private static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void eachKindPostsTheSendersNotificationThatOpensItsScreen() throws Exception {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// Each row is type, expected text, screen opened, and notification id as a string; rows
		// sharing an id still get separate notifications because each push's tag, its own id,
		// differs.
		String[][] kinds = {
				{ "posting_reply", "Ben commented on your story.", PostingItem_.class.getName(), "2" },
				{ "writing_in_my_story", "Ben wrote in your story room.", PostingItem_.class.getName(), "2" },
				{ "add_friend", "Ben and you are now friends.", Storyroom_.class.getName(), "3" },
				{ "add_following", "Ben started following you.", Storyroom_.class.getName(), "3" },
				{ "visit_my_story_room", "Ben visited your story room.", Storyroom_.class.getName(), "4" },
				{ "compliment_my_story", "Ben commended your story.", PostingItem_.class.getName(), "5" } };
		for (int i = 0; i < kinds.length; i++) {
			Intent push = push(kinds[i][0], 10 + i);
			// Only the first row names a replier, which gives the comment text; without it the
			// same type reads as a mention, as the next test shows.
			if (i == 0)
				push.putExtra("replier", "Ben");
			service.onHandleIntent(push);
			// One more notification per row: none replaces an earlier one, since tags run "10",
			// "11" and so on.
			assertEquals(kinds[i][0], i + 1, notifications().size());
			// The notification is looked up by tag and per-kind id, for example "12" and 3 for
			// add_friend.
			Notification n = manager().getNotification(String.valueOf(10 + i), Integer.parseInt(kinds[i][3]));
			assertEquals("Ben", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(kinds[i][1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertNotNull(n.getLargeIcon());
			Intent opens = opens(n);
			assertEquals(kinds[i][2], opens.getComponent().getClassName());
			// Storyroom screens take the id as ownerId, the others as id; either way it equals the
			// push's id, 10 + i.
			assertEquals(10 + i, opens.getLongExtra(kinds[i][2].endsWith("Storyroom_") ? "ownerId" : "id", 0));
		}
	}

	@Test
	public void aCommentWithoutReplierIsAMention() throws Exception {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		service.onHandleIntent(push("posting_reply", 7));
		assertEquals("Ben mentioned you in a comment.", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void eachKindIsGatedByItsSettingAndAllByTheMasterSwitch() throws Exception {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		Object[][] kinds = {
				{ "posting_reply", R.string.key_notification_comment },
				{ "writing_in_my_story", R.string.key_notification_story },
				{ "add_friend", R.string.key_notification_add_friend },
				{ "add_following", R.string.key_notification_add_friend },
				{ "visit_my_story_room", R.string.key_notification_visit_my_story_room_and_compliment_my_story },
				{ "compliment_my_story", R.string.key_notification_visit_my_story_room_and_compliment_my_story } };
		for (Object[] kind : kinds) {
			// Each kind is sent with only its own setting off, and the setting is restored at
			// once, so the zero count below shows each setting alone blocks its kind; two kinds
			// share one setting.
			setting((Integer) kind[1], false);
			service.onHandleIntent(push((String) kind[0], 5));
			setting((Integer) kind[1], true);
		}
		assertEquals(0, notifications().size());

		// With every per-kind setting back on, the master switch alone blocks all six kinds.
		setting(R.string.key_notification_use, false);
		for (Object[] kind : kinds)
			service.onHandleIntent(push((String) kind[0], 5));
		assertEquals(0, notifications().size());
	}

	@Test
	public void noNotificationWhenTheSendersIconCannotBeLoaded() throws Exception {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// The icon URL is replaced by one whose file is not on the server, and the test expects no
		// notification at all rather than one without an icon.
		service.onHandleIntent(push("add_friend", 5).putExtra("user_icon", server.getUrl() + "/files/missing.png"));
		assertEquals(0, notifications().size());
	}

	/** Real decoding, which gives no bitmap for a file that is no picture. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void noNotificationAndNoCrashWhenTheSendersIconIsNoPicture() throws Exception {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// Every kind, chat message included, gets a video file as its icon; none may post a
		// notification or throw.
		for (String type : new String[] { "talkroom_message", "posting_reply", "writing_in_my_story", "add_friend",
				"visit_my_story_room", "compliment_my_story" })
			service.onHandleIntent(push(type, 5).putExtra("user_icon", server.getUrl() + "/files/catalog/clip.mp4"));
		assertEquals(0, notifications().size());
	}

	@Test
	public void mainShowsItsBadgesForThePushesAndTheNotificationsStillCome() throws Exception {
		// Signing up before launch lets Main load as this user; the wait below holds until the app
		// has taken the user's id.
		final long me = signUp("Mina");
		GCMIntentService service = Host.bindService(GCMIntentService.class);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Main main = Robolectric.buildActivity(Main_.class, launch).setup().get();
		// Grants the permissions Main asks for at start, so it goes on loading.
		Host.allowPermissions(main);
		Host.waitUntil(() -> Util.userId == me);
		// The friend icon's own refresh answers first.
		Host.drive(2000);

		// After these three pushes three badges on Main are expected to show, and all three
		// notifications are still posted.
		service.onHandleIntent(push("writing_in_my_story", 3));
		service.onHandleIntent(push("posting_reply", 4));
		service.onHandleIntent(push("add_friend", 5));
		Host.drive(200);
		assertEquals(View.VISIBLE, main.getNewIconVisibility(2));
		assertEquals(View.VISIBLE, main.getNewIconRightThirdOfTitle().getVisibility());
		assertEquals(View.VISIBLE, main.getNewIconLeftOfTitle().getVisibility());
		assertEquals(3, notifications().size());
	}

	@Test
	public void friendsMainMarksTheMutualAndFanTabs() throws Exception {
		signUp("Mina");
		GCMIntentService service = Host.bindService(GCMIntentService.class);
		// FriendsMain_.intent builds the start intent; setup makes the tabs before any push
		// arrives.
		FriendsMain tabs = Robolectric.buildActivity(FriendsMain_.class, FriendsMain_.intent(app).get()).setup().get();
		Host.drive(200);
		service.onHandleIntent(push("add_friend", 5));
		service.onHandleIntent(push("add_following", 6));
		Host.drive(200);
		// The count views on the first and third tabs should show after the add_friend and
		// add_following pushes, and both notifications still come.
		assertEquals(View.VISIBLE, tabs.getTabWidget().getChildAt(0).findViewById(R.id.count).getVisibility());
		assertEquals(View.VISIBLE, tabs.getTabWidget().getChildAt(2).findViewById(R.id.count).getVisibility());
		assertTrue(notifications().size() == 2);
	}
}
