/*
 * Checks how GCMIntentService handles a chat message push, depending on which room the user has
 * open and whether the screen is on. Each test first registers three users and two rooms on the
 * stub server through call, then opens Bo's room in a Talk screen and waits for its first message,
 * so later checks can tell an in-place reload from a posted notification. push delivers the intent
 * on a separate thread and joins it, so the service has finished by the time it returns;
 * messageNotification then reads what was posted under the "message" tag. The fields hold ids and
 * objects that openBosRoom fills for the test calling it.
 */
package com.syrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syrinor.activity.MessagePopup;
import com.syrinor.activity.Talk;
import com.syrinor.activity.Talk_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

public class GCMIntentServiceTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private long me, bo, ann, boRoom, annRoom;
	private GCMIntentService service;
	private Talk talk;
	private ActivityController<Talk_> controller;

	/** Bo and Ann each have a room with this device's user; the user has Bo's room open. */
	private void openBosRoom() throws Exception {
		me = signUp("Mina");
		bo = otherUser("Bo");
		ann = otherUser("Ann");
		// Each room is made by the other user naming this device's user as talker; the response's
		// id is the room id used in pushes and intents.
		boRoom = call("Bo", "POST", "User/talkrooms", "talker", Long.toString(me)).getLong("id");
		annRoom = call("Ann", "POST", "User/talkrooms", "talker", Long.toString(me)).getLong("id");
		// A first message so the Talk screen has a text for the wait below to find.
		call("Bo", "POST", "TalkRoom/" + boRoom + "/messages", "message", "Hello Mina");
		service = Host.bindService(GCMIntentService.class);
		// Talk_.intent(...).id(boRoom) builds the intent for this room; setup runs the activity up
		// to resumed, so it is the open room.
		controller = Robolectric.buildActivity(Talk_.class, Talk_.intent(app).id(boRoom).get()).setup();
		talk = controller.get();
		// Waits until the room's messages have loaded from the server, so a later reload is not
		// mistaken for the first load.
		Host.waitUntil(() -> texts(talk.getExpandableListView()).contains("Hello Mina"));
	}

	/** The push the server sends when someone writes in a room, handled on the service's own thread. */
	public static void push(GCMIntentService service, Server server, long room, String name, String message)
			throws InterruptedException {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("gcm_type", "talkroom_message");
		push.putExtra("id", Long.toString(room));
		push.putExtra("user_name", name);
		// The icon URL points at a file on the stub server, which the service loads for the
		// notification.
		push.putExtra("user_icon", server.getUrl() + "/files/catalog/group-1.png");
		push.putExtra("message", message);
		// onHandleIntent runs on a worker thread, not the test thread, and join waits for it to
		// end, so any notification or activity start has happened before push returns.
		Thread worker = new Thread(() -> service.onHandleIntent(push));
		worker.start();
		worker.join();
	}

	/** The chat message notification on show, or null. */
	public static Notification messageNotification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Looked up by the "message" tag and the service's message id, so each new chat
		// notification takes the place of the one before.
		return shadowOf(nm).getNotification("message", GCMIntentService.NOTIFICATION_MESSAGE_ID);
	}

	@Test
	public void aPushForTheOpenRoomReloadsItAndPostsNothing() throws Exception {
		openBosRoom();
		// Posted to the server first so the reload that the push triggers finds the message.
		call("Bo", "POST", "TalkRoom/" + boRoom + "/messages", "message", "Are you there?");
		push(service, server, boRoom, "Bo", "Are you there?");
		Host.waitUntil(() -> texts(talk.getExpandableListView()).contains("Are you there?"));
		// A push for the room on screen shows up in its list only, with no notification.
		assertEquals(null, messageNotification());
	}

	@Test
	public void aPushForAnotherRoomPostsANotificationThatOpensThatRoom() throws Exception {
		openBosRoom();
		call("Ann", "POST", "TalkRoom/" + annRoom + "/messages", "message", "Hi from Ann");
		push(service, server, annRoom, "Ann", "Hi from Ann");
		Notification n = messageNotification();
		assertEquals("Hi from Ann", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Runs the main looper for 200 ms so a toast from the push gets shown.
		Host.drive(200);
		assertTrue(ShadowToast.shownToastCount() > 0);
		// The intent saved in the notification's PendingIntent opens Ann's room when used to build
		// a Talk activity.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		final Talk annTalk = Robolectric.buildActivity(Talk_.class, open).setup().get();
		Host.waitUntil(() -> texts(annTalk.getExpandableListView()).contains("Hi from Ann"));
	}

	@Test
	public void aPushWithTheScreenOffOpensThePopup() throws Exception {
		openBosRoom();
		// With the screen off the push should start MessagePopup as well as post the notification.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		push(service, server, annRoom, "Ann", "Hi from Ann");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MessagePopup.class.getName(), started.getComponent().getClassName());
		MessagePopup popup = Robolectric.buildActivity(MessagePopup.class, started).setup().get();
		assertEquals("Ann", ((TextView) popup.findViewById(R.id.name)).getText().toString());
		assertEquals("Hi from Ann", ((TextView) popup.findViewById(R.id.message)).getText().toString());
		assertTrue(messageNotification() != null);
	}

	@Test
	public void aPushForARoomLeftInTheBackgroundPostsTheNotification() throws Exception {
		openBosRoom();
		// Pausing and stopping means Bo's room is no longer on screen, so a push for it posts a
		// notification instead.
		controller.pause().stop();
		push(service, server, boRoom, "Bo", "Are you there?");
		assertTrue(messageNotification() != null);
	}

	@Test
	public void theLatestMessageNotificationOpensItsOwnRoom() throws Exception {
		openBosRoom();
		otherUser("Carl");
		long carlRoom = call("Carl", "POST", "User/talkrooms", "talker", Long.toString(me)).getLong("id");
		push(service, server, annRoom, "Ann", "Hi from Ann");
		// Two pushes for different rooms; the one notification left should open the latest, Carl's
		// room.
		push(service, server, carlRoom, "Carl", "Hi from Carl");
		Intent open = shadowOf(messageNotification().contentIntent).getSavedIntent();
		assertEquals(carlRoom, open.getLongExtra("id", 0));
	}

	@Test
	public void withPopupsOffOnlyTheNotificationIsPosted() throws Exception {
		openBosRoom();
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		// With the popup setting off and the screen off, only the notification comes; no activity
		// is started.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.key_notification_popup_in_sleep_mode), false).commit();
		push(service, server, annRoom, "Ann", "Hi from Ann");
		assertTrue(messageNotification() != null);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
