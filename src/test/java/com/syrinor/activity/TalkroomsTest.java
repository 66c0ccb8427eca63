/*
 * Tests the Talkrooms list screen shown inside Main, against the server that call reaches. Each
 * test starts from openRooms, which signs up the user and has Bo create a room and post one line.
 * It then launches Main, waits until Util.userId matches the user, switches to the tab at index 4
 * and waits for the line in the list. It also sets me, bo and room, which the assertions read.
 * pickFromMenu opens the context menu for list child 1, the row the tap test treats as the room,
 * and clicks the item whose text equals the given string resource.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TalkroomsTest extends AppTestBase {

	private long me, bo, room;

	/** Bo opens a room with this device's user and says hello; Main opens on the talk rooms tab. */
	private Talkrooms openRooms() throws Exception {
		me = signUp("Mina");
		bo = otherUser("Bo");
		room = call("Bo", "POST", "User/talkrooms", "talker", Long.toString(me)).getLong("id");
		call("Bo", "POST", "TalkRoom/" + room + "/messages", "message", "Hello Mina");
		Main main = (Main) launch();
		// The tab is only switched once the signed-in id matches, so the list loads for this user.
		Host.waitUntil(() -> Util.userId == me);
		main.getTabHost().setCurrentTab(4);
		// The tab's current activity is cast to Talkrooms, so the cast fails if another screen is
		// current.
		final Talkrooms rooms = (Talkrooms) main.getCurrentActivity();
		Host.waitUntil(() -> texts(rooms.getExpandableListView()).contains("Hello Mina"));
		return rooms;
	}

	/** Long-presses the first room and picks the context menu's item with the given title. */
	private static void pickFromMenu(Talkrooms rooms, int title) {
		ExpandableListView list = rooms.getExpandableListView();
		list.showContextMenuForChild(list.getChildAt(1));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(rooms.getString(title)))
				menu.getListView().performItemClick(null, i, i);
	}

	@Test
	public void roomsListedAndATapOpensTheRoom() throws Exception {
		Talkrooms rooms = openRooms();
		ExpandableListView list = rooms.getExpandableListView();
		assertTrue(texts(list).contains("Bo"));
		// The count view reads 1, matching the single line Bo posted.
		assertEquals("1", ((TextView) list.getChildAt(1).findViewById(com.syrinor.R.id.count)).getText().toString());
		// The click must start Talk_ with the room's id in the long extra named id.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Talk_.class.getName(), started.getComponent().getClassName());
		assertEquals(room, started.getLongExtra("id", 0));
	}

	@Test
	public void longPressBlocksTheTalker() throws Exception {
		Talkrooms rooms = openRooms();
		pickFromMenu(rooms, com.syrinor.R.string.block);
		Dialog check = ShadowDialog.getLatestDialog();
		check.findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> call(DEVICE, "GET", "User/" + bo + "/block").getBoolean("is_block"));
	}

	@Test
	public void longPressLeavesTheRoom() throws Exception {
		final Talkrooms rooms = openRooms();
		pickFromMenu(rooms, com.syrinor.R.string.exit);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitUntil(() -> call(DEVICE, "GET", "User/talkrooms").getJSONArray("data").length() == 0);
		// Checked after the server has dropped the room, so the screen's list must have dropped it
		// as well.
		assertTrue(!texts(rooms.getExpandableListView()).contains("Hello Mina"));
	}
}
