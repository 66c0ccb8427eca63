/*
 * Drives the Talk chat screen under Robolectric against the server that call reaches. Each test
 * signs up this device's user, has other users create rooms and post through call, opens Talk with
 * an intent built by Talk_, and then waits on the list's visible text or on the server's state.
 * The fields me, bo and room are filled by room or by the test body before open reads them. open
 * then sets controller and service, so controller is only usable after open. Helpers send text
 * through the message box, drag the list to its top so the screen loads older pages, and pick a
 * list dialog's item by title.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.syrinor.AppTestBase;
import com.syrinor.GCMIntentService;
import com.syrinor.GCMIntentServiceTest;
import com.syrinor.Host;
import com.syrinor.MessageView;
import com.syrinor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TalkTest extends AppTestBase {

	/**
	 * Ids of this device's user, Bo, and Bo's room with that user. room or the test body sets them
	 * before open and the assertions use them.
	 */
	private long me, bo, room;
	/**
	 * Set by open and used by tests that pause, resume or hand a new intent to the same screen
	 * instance.
	 */
	private ActivityController<Talk_> controller;
	/**
	 * Bound in open and kept so a test can pass it to GCMIntentServiceTest.push while the screen
	 * is open.
	 */
	private GCMIntentService service;

	/** This device's user and Bo; Bo opens a room with the user and says the given lines. */
	private void room(String... lines) throws Exception {
		me = signUp("Mina");
		bo = otherUser("Bo");
		// Bo's POST to User/talkrooms with the user's id as talker creates the room, and the
		// room's id comes back in the response's id field.
		room = call("Bo", "POST", "User/talkrooms", "talker", Long.toString(me)).getLong("id");
		for (String line : lines)
			call("Bo", "POST", "TalkRoom/" + room + "/messages", "message", line);
	}

	/** Bo's room, with "line 100" to "line 132": more than its first page of 30 messages. */
	private void roomOfThirtyThreeLines() throws Exception {
		String[] lines = new String[33];
		for (int i = 0; i < lines.length; i++)
			lines[i] = "line " + (i + 100);
		room(lines);
	}

	/**
	 * Opens the room screen with the intent the app builds for it, waits for the last line and
	 * then for the load that follows the room's info.
	 */
	private Talk open(Intent intent, String last) throws Exception {
		service = Host.bindService(GCMIntentService.class);
		// setup runs the activity through create, start, resume and visible, so the screen's first
		// load begins here.
		controller = Robolectric.buildActivity(Talk_.class, intent).setup();
		final Talk talk = controller.get();
		// texts yields a String, so this is a substring check. An empty last is met at once, which
		// is what tests expecting no messages rely on.
		Host.waitUntil(() -> shows(talk, last));
		settle();
		return talk;
	}

	private Talk openRoom(String last) throws Exception {
		// Only the room field goes in as the id extra, so room must already be set when this runs.
		return open(Talk_.intent(RuntimeEnvironment.getApplication()).id(room).get(), last);
	}

	private static boolean shows(Talk talk, String text) {
		// A substring test over all of the list's text, so a line also matches inside any longer
		// text that contains it.
		return texts(talk.getExpandableListView()).contains(text);
	}

	private static void send(Talk talk, String text) {
		talk.msgBox.setText(text);
		// Uses the activity's own box and button, so the send goes through the same click handler
		// as a user's tap.
		talk.btnSend.performClick();
	}

	/** The room's messages on the server, as Bo reads them. */
	private String serverMessages(long room) throws Exception {
		// Asked as Bo with talker=bo, so a line sent from this device shows up here only once the
		// server has stored it.
		return call("Bo", "GET", "TalkRoom/" + room + "/messages?talker=" + bo).toString();
	}

	/** The user drags the list to its top, where the scroll comes to rest. */
	private static void dragToTop(Talk talk) throws Exception {
		final ExpandableListView list = talk.getExpandableListView();
		// The touch state is reported first and the idle state only once the list rests at
		// position 0. That is the order a real drag produces.
		talk.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.setSelection(0);
		// setSelection may not take effect at once, so this wait keeps the idle report from
		// arriving while the list is still below the top.
		Host.waitUntil(() -> list.getFirstVisiblePosition() == 0);
		talk.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void pick(Dialog menu, String title) {
		AlertDialog list = (AlertDialog) menu;
		// Compares each item's toString with title and clicks the matching index, passing the
		// position as the id too.
		for (int i = 0; i < list.getListView().getCount(); i++)
			if (list.getListView().getAdapter().getItem(i).toString().equals(title))
				list.getListView().performItemClick(null, i, i);
	}

	@Test
	public void openedByIdShowsTheTalkerAndMessages() throws Exception {
		room("Hello Mina", "How are you?");
		Talk talk = openRoom("How are you?");
		assertTrue(shows(talk, "Hello Mina"));
		// The title is the talker's name, not the room id.
		assertEquals("Bo", talk.getTitle().toString());
	}

	@Test
	public void openedByTalkerFindsTheirRoom() throws Exception {
		room("Hello Mina");
		// Gives the talker and name instead of a room id, and the screen must still find and show
		// Bo's existing room.
		Talk talk = open(Talk_.intent(RuntimeEnvironment.getApplication()).talker(bo).talkerName("Bo").get(), "Hello Mina");
		assertEquals("Bo", talk.getTitle().toString());
	}

	@Test
	public void firstMessageToATalkerCreatesTheRoomAndBlockThenActsOnThem() throws Exception {
		me = signUp("Mina");
		bo = otherUser("Bo");
		// No room exists yet, so an empty last lets open return without waiting for any line.
		final Talk talk = open(Talk_.intent(RuntimeEnvironment.getApplication()).talker(bo).talkerName("Bo").get(), "");
		send(talk, "Hi Bo");
		// The first send must create the room on the server, so Bo's own room list ends up holding
		// the line.
		Host.waitUntil(() -> call("Bo", "GET", "User/talkrooms").toString().contains("Hi Bo"));
		// The sending marker must be gone as well, so the block below acts on a room the server
		// has confirmed.
		Host.waitUntil(() -> shows(talk, "Hi Bo") && !shows(talk, talk.getString(R.string.sending)));
		// Block, like report and add friend, still acts on the talker once the room exists.
		talk.findViewById(R.id.btn_block).performClick();
		// button1 is the confirm dialog's positive button.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// The block is read back from this device as is_block on Bo's user.
		Host.waitUntil(() -> call(DEVICE, "GET", "User/" + bo + "/block").getBoolean("is_block"));
	}

	@Test
	public void newerMessagesLoadWhenTheRoomComesBack() throws Exception {
		room("Hello Mina");
		final Talk talk = openRoom("Hello Mina");
		// Bo posts while the screen is paused, so the new line can only arrive through the load
		// that runs on resume.
		controller.pause();
		call("Bo", "POST", "TalkRoom/" + room + "/messages", "message", "Still there?");
		controller.resume();
		Host.waitUntil(() -> shows(talk, "Still there?"));
	}

	@Test
	public void olderMessagesLoadWhenScrolledToTheTop() throws Exception {
		roomOfThirtyThreeLines();
		final Talk talk = openRoom("line 132");
		assertFalse(shows(talk, "line 100"));
		dragToTop(talk);
		// The rows on top stay where they were: the older ones come in above them.
		Host.waitUntil(() -> talk.getExpandableListAdapter().getChildrenCount(0) == 33);
		assertTrue(talk.getExpandableListAdapter().getChild(0, 0).toString().contains("line 100"));
	}

	@Test
	public void olderMessagesLoadOnALaterScrollAfterAFailedOne() throws Exception {
		roomOfThirtyThreeLines();
		final Talk talk = openRoom("line 132");
		// Takes the device offline and keeps the earlier network state so it can be restored after
		// the failed drag.
		NetworkInfo online = network(null);
		dragToTop(talk);
		// Lets the failed load finish before going back online. Otherwise the second drag could
		// pass on the first load's late success.
		settle();
		network(online);
		// A fresh drag must start the load again, so reaching 33 shows that one failure does not
		// stop later loads of older pages.
		dragToTop(talk);
		Host.waitUntil(() -> talk.getExpandableListAdapter().getChildrenCount(0) == 33);
	}

	@Test
	public void tappingAnotherRoomsNotificationShowsThatRoomFromItsOwnFirstPage() throws Exception {
		roomOfThirtyThreeLines();
		otherUser("Dan");
		// Dan's room with the user is opened first, so the screen shows a room other than Bo's
		// when the push arrives.
		long dans = call("Dan", "POST", "User/talkrooms", "talker", Long.toString(me)).getLong("id");
		call("Dan", "POST", "TalkRoom/" + dans + "/messages", "message", "Are you free tonight?");
		call("Dan", "POST", "TalkRoom/" + dans + "/messages", "message", "See you at 7");
		final Talk talk = open(Talk_.intent(RuntimeEnvironment.getApplication()).id(dans).get(), "See you at 7");
		// Bo's room gets a 34th line while the screen still shows Dan's room.
		call("Bo", "POST", "TalkRoom/" + room + "/messages", "message", "Ping from Bo");
		// Bo's push posts the notification for Bo's room.
		GCMIntentServiceTest.push(service, server, room, "Bo", "Ping from Bo");
		// Unwraps the notification's pending intent to the intent a tap would deliver.
		Intent tap = shadowOf(GCMIntentServiceTest.messageNotification().contentIntent).getSavedIntent();
		// The open Talk is singleTop: Android hands it the intent between a pause and a resume.
		controller.pause().newIntent(tap).resume();
		Host.waitUntil(() -> shows(talk, "Ping from Bo") && "Bo".equals(talk.getTitle().toString()));
		settle();
		// Nothing from Dan's room may remain after the switch.
		assertFalse(shows(talk, "See you at 7"));
		assertEquals(30, talk.getExpandableListAdapter().getChildrenCount(0));
		// Exactly one header view remains after the switch.
		assertEquals(1, talk.getExpandableListView().getHeaderViewsCount());
		dragToTop(talk);
		Host.waitUntil(() -> talk.getExpandableListAdapter().getChildrenCount(0) == 34);
		assertTrue(talk.getExpandableListAdapter().getChild(0, 0).toString().contains("line 100"));
	}

	@Test
	public void aFailedSendIsShownAndResentOnTap() throws Exception {
		room("Hello Mina");
		final Talk talk = openRoom("Hello Mina");
		// Bo blocks the user, so the next send fails on the server.
		call("Bo", "POST", "User/block", "fid", Long.toString(me));
		send(talk, "Are you there?");
		final String failed = talk.getString(R.string.sending_fail);
		Host.waitUntil(() -> texts(talk.getExpandableListView()).contains(failed));
		// Unblocking before the tap lets the resend go through.
		call("Bo", "DELETE", "User/block?fid=" + me);
		View row = null;
		// Looks for the visible row that shows the failure text; if several match, the last one is
		// taken.
		for (int i = 0; i < talk.getExpandableListView().getChildCount(); i++)
			if (texts(talk.getExpandableListView().getChildAt(i)).contains(failed))
				row = talk.getExpandableListView().getChildAt(i);
		row.performClick();
		Host.waitUntil(() -> serverMessages(room).contains("Are you there?"));
		Host.waitUntil(() -> !texts(talk.getExpandableListView()).contains(failed));
	}

	@Test
	public void aTalkerWhoTakesNoMessagesClosesTheRoom() throws Exception {
		room("Hello Mina");
		// Bo refuses all messages before the screen opens. That is why an empty last is passed,
		// and the screen is expected to finish on its own.
		call("Bo", "POST", "User/block", "value", "block all");
		final Talk talk = openRoom("");
		Host.waitUntil(() -> talk.isFinishing());
	}

	@Test
	public void addFriendFromTheTopBar() throws Exception {
		room("Hello Mina");
		final Talk talk = openRoom("Hello Mina");
		View bar = talk.findViewById(R.id.layout_top);
		// The bar shows while Bo is not yet a friend. Adding the friend must hide it and clear the
		// room's unknown flag on the server.
		assertEquals(View.VISIBLE, bar.getVisibility());
		talk.findViewById(R.id.btn_add).performClick();
		Host.waitUntil(() -> bar.getVisibility() == View.GONE);
		JSONObject rooms = call(DEVICE, "GET", "User/talkrooms");
		// data[0] is the user's only room.
		assertFalse(rooms.getJSONArray("data").getJSONObject(0).getBoolean("unknown"));
	}

	@Test
	public void blockTheTalker() throws Exception {
		room("Hello Mina");
		Talk talk = openRoom("Hello Mina");
		talk.findViewById(R.id.btn_block).performClick();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> call(DEVICE, "GET", "User/" + bo + "/block").getBoolean("is_block"));
	}

	@Test
	public void reportTheTalker() throws Exception {
		room("Hello Mina");
		final Talk talk = openRoom("Hello Mina");
		talk.findViewById(R.id.btn_report).performClick();
		// Chooses the report spinner's item at index 1, and the test then expects 1 as the stored
		// report value.
		Dialog report = ShadowDialog.getLatestDialog();
		((Spinner) report.findViewById(R.id.spinner1)).setSelection(1);
		report.findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> talk.getString(R.string.report_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, call(DEVICE, "GET", "User/report").getInt("value"));
	}

	@Test
	public void leaveTheRoom() throws Exception {
		room("Hello Mina");
		final Talk talk = openRoom("Hello Mina");
		// Menu.FIRST opens the leave confirmation, whose positive button is pressed next.
		shadowOf(talk).clickMenuItem(android.view.Menu.FIRST);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitUntil(() -> talk.isFinishing());
		// After leaving, the user has no rooms on the server.
		assertEquals(0, call(DEVICE, "GET", "User/talkrooms").getJSONArray("data").length());
	}

	@Test
	public void copyAMessage() throws Exception {
		room("Copy me");
		Talk talk = openRoom("Copy me");
		View text = null;
		ExpandableListView list = talk.getExpandableListView();
		// Finds text1 in the row that shows the line, since the long press on that view opens the
		// copy menu.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains("Copy me"))
				text = list.getChildAt(i).findViewById(android.R.id.text1);
		text.performLongClick();
		pick(ShadowDialog.getLatestDialog(), talk.getString(R.string.copy));
		ClipboardManager clip = (ClipboardManager) talk.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard's first item must hold the message text and nothing else.
		assertEquals("Copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aRowWaitingForAStickerKeepsTheTextItIsReusedFor() throws Exception {
		room("Hello Mina");
		Talk talk = openRoom("Hello Mina");
		JSONObject sticker = call("Bo", "POST", "TalkRoom/" + room + "/messages", "sticker", "1201");
		JSONObject text = call("Bo", "POST", "TalkRoom/" + room + "/messages", "message", "Shall we meet?");
		// The first row waits for the sticker's address, the second (the address known) for its picture.
		for (int i = 0; i < 2; i++) {
			// Each round uses a fresh row, inflated without a parent and bound first to the
			// sticker and then at once to the text, the way a reused row would be.
			MessageView row = (MessageView) talk.getLayoutInflater().inflate(R.layout.message, null);
			row.init(sticker);
			row.init(text);
			// Lets the pending sticker work finish, which must not overwrite the text the row now
			// shows.
			settle();
			assertEquals("Shall we meet?", text(row, android.R.id.text1));
		}
	}
}
