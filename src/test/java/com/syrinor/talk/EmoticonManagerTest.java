/*
 * Tests the sticker and emoticon pane of the Talk screen against the test server. Rooms with Bo
 * are made through the API, Talk is built with Robolectric and the pane is opened by its button. A
 * local emoticon goes into the edit text as an image span. A sticker from a group is sent as a
 * message, creating the room when Talk had only a talker. A received sticker shows its image, and
 * the store tab starts StickerStore, with the tabs reloaded when it returns.
 */
package com.syrinor.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syrinor.AppTestBase;
import com.syrinor.GCMIntentService;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.activity.StickerStore_;
import com.syrinor.activity.Talk;
import com.syrinor.activity.Talk_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class EmoticonManagerTest extends AppTestBase {

	/**
	 * Ids of the signed-up user, of Bo and of Bo's room, set by users() and room() before a pane
	 * is opened.
	 */
	private long me, bo, room;

	/** Opens the room with Bo (made with a first line), as Talkrooms does, and then the sticker pane. */
	private EmoticonManager openPane(Intent intent) throws Exception {
		Host.bindService(GCMIntentService.class);
		final Talk talk = Robolectric.buildActivity(Talk_.class, intent).setup().get();
		talk.findViewById(R.id.btn_emoticons).performClick();
		final EmoticonManager pane = (EmoticonManager) talk.findViewById(R.id.emoticonManager);
		// the local emoticons' tab, the free "Basic" set and the store
		Host.waitUntil(() -> pane.tabGroup.getRadioView().getChildCount() == 3 && pane.emoticonGrid.getChildCount() > 0);
		return pane;
	}

	private void users() throws Exception {
		me = signUp("Mina");
		bo = otherUser("Bo");
	}

	private void room(String... form) throws Exception {
		users();
		// Bo opens a room with the signed-up user and posts a first message built from the given
		// form fields, e.g. ("sticker", "201", "message", "Cat") for a sticker message.
		room = call("Bo", "POST", "User/talkrooms", "talker", Long.toString(me)).getLong("id");
		call("Bo", "POST", "TalkRoom/" + room + "/messages", form);
	}

	private static Talk talk(EmoticonManager pane) {
		return (Talk) pane.getContext();
	}

	/**
	 * Gathers the ImageSpans over the whole text; text that isn't Spanned gives an empty array
	 * instead of failing the cast.
	 */
	private static ImageSpan[] images(TextView view) {
		CharSequence text = view.getText();
		return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class) : new ImageSpan[0];
	}

	@Test
	public void aLocalEmoticonGoesIntoTheText() throws Exception {
		room("message", "Hello Mina");
		EmoticonManager pane = openPane(Talk_.intent(RuntimeEnvironment.getApplication()).id(room).get());
		Talk talk = talk(pane);
		// While the pane is open, the title's parent is hidden; the sticker test checks that it is
		// visible again after the pane closes.
		assertEquals(View.GONE, ((View) talk.findViewById(R.id.title).getParent()).getVisibility());
		// The local tab's first cell is the smile: the edit text gets the emoticon_smile string
		// with one image span, and the pane stays open.
		pane.emoticonGrid.performItemClick(pane.emoticonGrid.getChildAt(0), 0, 0);
		TextView edit = (TextView) talk.findViewById(android.R.id.edit);
		assertEquals(talk.getString(R.string.emoticon_smile), edit.getText().toString());
		assertEquals(1, images(edit).length);
		assertTrue(pane.isShown());
	}

	@Test
	public void aStickerFromAGroupIsSentCreatingTheRoom() throws Exception {
		users();
		// Talk gets only a talker and a name, no room id, so sending the sticker has to create the
		// room.
		EmoticonManager pane = openPane(Talk_.intent(RuntimeEnvironment.getApplication()).talker(bo).talkerName("Bo").get());
		// Tab 1 is the free Basic set, whose grid fills with four stickers.
		pane.tabGroup.getRadioView().getChildAt(1).performClick();
		Host.waitUntil(() -> pane.emoticonGrid.getChildCount() == 4);
		pane.emoticonGrid.performItemClick(pane.emoticonGrid.getChildAt(1), 1, 1);
		// Success is read from Bo's side: his room list mentions Wink, taken here to be the second
		// cell clicked above.
		Host.waitUntil(() -> call("Bo", "GET", "User/talkrooms").toString().contains("Wink"));
		assertTrue(!pane.isShown());
		assertEquals(View.VISIBLE, ((View) talk(pane).findViewById(R.id.title).getParent()).getVisibility());
	}

	@Test
	public void aStickerMessageShowsItsImage() throws Exception {
		// The first message carries sticker 201. Its row's text view must get one image span, and
		// a tag ending in sticker-201.png.
		room("sticker", "201", "message", "Cat");
		Host.bindService(GCMIntentService.class);
		final Talk talk = Robolectric.buildActivity(Talk_.class, Talk_.intent(RuntimeEnvironment.getApplication()).id(room).get()).setup().get();
		final ExpandableListView list = talk.getExpandableListView();
		Host.waitUntil(() -> list.findViewById(android.R.id.text1) != null
				&& images((TextView) list.findViewById(android.R.id.text1)).length == 1);
		TextView text = (TextView) list.findViewById(android.R.id.text1);
		assertTrue(text.getTag().toString().endsWith("sticker-201.png"));
	}

	@Test
	public void theStoreTabOpensTheStickerStoreAndBoughtSetsShowOnReturn() throws Exception {
		room("message", "Hello Mina");
		final EmoticonManager pane = openPane(Talk_.intent(RuntimeEnvironment.getApplication()).id(room).get());
		pane.tabGroup.getRadioView().getChildAt(2).performClick();
		// Robolectric records the started activity instead of running it; its result is fed back
		// by hand below.
		ShadowActivity.IntentForResult started = shadowOf(talk(pane)).getNextStartedActivityForResult();
		assertEquals(StickerStore_.class.getName(), started.intent.getComponent().getClassName());
		// While the store is open, points are added and set 2 is bought through the API, so there
		// is a new set to show on return.
		call(DEVICE, "POST", "User/point", "point", "5");
		call(DEVICE, "POST", "Sticker/store", "gid", "2");
		// Even a cancelled result must make the pane reload its groups, which adds a fourth tab
		// for the bought set.
		shadowOf(talk(pane)).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		Host.waitUntil(() -> pane.tabGroup.getRadioView().getChildCount() == 4);
	}
}
