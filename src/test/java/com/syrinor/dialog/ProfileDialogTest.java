/*
 * Robolectric tests of ProfileDialog. It is opened from a user's row in the Recommend tab, from
 * the commenders list, or by building it directly from a PGObject. people() seeds the server with
 * three users, one story by Bora and one commendation of it by Cara. The tests click the dialog's
 * buttons and check both the views and the server's answers through call. The host field records
 * the activity that opened the dialog so started() can look for the next intent there, then in its
 * parent, then in the application.
 */
package com.syrinor.dialog;

import static com.syrinor.activity.RecommendTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.activity.Commenders_;
import com.syrinor.activity.FriendsMain_;
import com.syrinor.activity.ManagePicture_;
import com.syrinor.activity.Media;
import com.syrinor.activity.Recommend;
import com.syrinor.activity.Storyroom_;
import com.syrinor.activity.WritingPost_;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A screen tall enough for the Recommend rows under the business row. */
@Config(qualifiers = "h1000dp")
public class ProfileDialogTest extends AppTestBase {
	/**
	 * me and bora hold server ids from signUp and otherUser; host is set by openFromRecommend and
	 * openOwn and read by started.
	 */
	private long me, bora;
	private Activity host;

	private void people() throws Exception {
		me = signUp("Mina");
		bora = otherUser("Bora");
		otherUser("Cara");
		// Bora's only story gets one commendation, from Cara, which is why tests later wait for a
		// count of "1" and expect "Cara" first in the commenders list.
		call("Bora", "POST", "User/postings", "content", "A story of Bora's");
		// Bora has posted exactly one story, so the first entry of the postings list is that
		// story.
		long pid = call("Bora", "GET", "User/" + bora + "/postings").getJSONArray("data").getJSONObject(0).getLong("id");
		call("Cara", "POST", "Post/" + pid + "/commenders");
	}

	/** Opens a user's profile from the user's Recommend row, as the app does. */
	ProfileDialog openFromRecommend(String name) throws Exception {
		TabActivity main = (TabActivity) launch();
		Recommend r = (Recommend) main.getCurrentActivity();
		host = r;
		// Waiting for the name anywhere in the window and then driving a little more lets the rows
		// finish laying out before they are searched.
		Host.waitUntil(() -> texts(r.getWindow().getDecorView()).contains(name));
		Host.drive(200);
		// Every user_info view whose text contains the name is clicked, so two matches would open
		// two dialogs; showing() returns the latest.
		for (View v : find(r.getWindow().getDecorView(), R.id.user_info, new ArrayList<View>()))
			if (texts(v).contains(name))
				v.performClick();
		return showing();
	}

	static ProfileDialog showing() throws Exception {
		// Waits until the most recent dialog is a ProfileDialog and showing; a dialog of another
		// type opened after it would keep this waiting.
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProfileDialog && ShadowDialog.getLatestDialog().isShowing());
		return (ProfileDialog) ShadowDialog.getLatestDialog();
	}

	/** The next screen the app started; requests for permissions are passed over. */
	private Intent started() {
		// The parent is checked when host is a child activity inside the tab host and its start
		// was recorded there.
		Intent i = shadowOf(host).getNextStartedActivity();
		if (i == null && host.getParent() != null)
			i = shadowOf(host.getParent()).getNextStartedActivity();
		// An intent with no component is dropped and the next one is taken from the application's
		// queue; null comes back once that queue is empty, which the writing-refused test relies
		// on.
		while (i == null || i.getComponent() == null) {
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i == null)
				return null;
		}
		return i;
	}

	private static String label(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void loadsTheProfileWithCommendersAndAddsAFriend() throws Exception {
		people();
		ProfileDialog d = openFromRecommend("Bora");
		Host.waitUntil(() -> label(d, R.id.count).equals("1"));
		d.findViewById(R.id.btn_add).performClick();
		Host.waitUntil(() -> d.findViewById(R.id.btn_add).isSelected());
		// The expected toast is the friends-limit message formatted with 499.
		assertEquals(d.getContext().getString(R.string.message_add_to_friends_limit, 499), ShadowToast.getTextOfLatestToast());
		// The friend flag is checked on the server as seen from DEVICE, not only in the button
		// state.
		assertTrue(call(DEVICE, "GET", "User/" + bora).getBoolean("is_friend"));
		d.findViewById(R.id.layout_count).performClick();
		Intent commenders = started();
		assertEquals(Commenders_.class.getName(), commenders.getComponent().getClassName());
		assertEquals(d.getContext().getString(R.string.commenders_profile), commenders.getStringExtra("title"));
		// The users extra is a serialized list; its first element must print as Cara, the only
		// commender.
		assertEquals("Cara", ((List<?>) commenders.getSerializableExtra("users")).get(0).toString());
	}

	@Test
	public void blocksAfterConfirmingAndUnblocks() throws Exception {
		people();
		ProfileDialog d = openFromRecommend("Bora");
		Host.waitUntil(() -> d.findViewById(R.id.btn_block).isEnabled());
		d.findViewById(R.id.btn_block).performClick();
		// Blocking first asks for confirmation, so the positive button of the newest dialog, the
		// confirmation, is clicked.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> label(d, R.id.label_block).equals(d.getContext().getString(R.string.status_block)));
		assertTrue(call(DEVICE, "GET", "User/" + bora + "/block").getBoolean("is_block"));
		// The second click unblocks without a confirmation, and the label returns to
		// status_connectAll.
		d.findViewById(R.id.btn_block).performClick();
		Host.waitUntil(() -> label(d, R.id.label_block).equals(d.getContext().getString(R.string.status_connectAll)));
		assertEquals(false, call(DEVICE, "GET", "User/" + bora + "/block").getBoolean("is_block"));
	}

	@Test
	public void theProfileOfAUserBlockedEarlierCanUnblock() throws Exception {
		people();
		// The block is made on the server before launch, so the dialog must learn it while
		// loading; it is built from a PGObject holding only id and name.
		call(DEVICE, "POST", "User/block", "fid", Long.toString(bora));
		TabActivity main = (TabActivity) launch();
		PGObject user = new PGObject("id", bora);
		user.put("name", "Bora");
		new ProfileDialog(main.getCurrentActivity(), user).show();
		ProfileDialog d = showing();
		Host.waitUntil(() -> label(d, R.id.label_block).equals(d.getContext().getString(R.string.status_block)));
		assertTrue(d.findViewById(R.id.btn_block).isEnabled());
	}

	@Test
	public void opensTheRoomTheWritingTheShareAndThePicture() throws Exception {
		people();
		// A core picture is uploaded for Bora first so the picture view has something to open.
		assertTrue(Media.post(server.getUrl(), "Bora", "User/" + bora + "/picture?is_core=1", "picture", "file:p.jpg").getBoolean("value"));
		ProfileDialog d = openFromRecommend("Bora");
		d.findViewById(R.id.picture).performClick();
		// Each click is followed by started() to consume its intent, so the next started() sees
		// only the following screen.
		Intent picture = started();
		assertEquals(ManagePicture_.class.getName(), picture.getComponent().getClassName());
		assertEquals(bora, picture.getLongExtra("id", 0));
		d.findViewById(R.id.btn_profile_post).performClick();
		Intent writing = started();
		assertEquals(WritingPost_.class.getName(), writing.getComponent().getClassName());
		assertEquals(bora, writing.getLongExtra("ownerId", 0));
		d.findViewById(R.id.share_profile).performClick();
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
		// The share dialog is dismissed before the story room button is clicked; opening the room
		// must also close the profile dialog.
		ShadowDialog.getLatestDialog().dismiss();
		d.findViewById(R.id.btn_storyroom).performClick();
		Intent room = started();
		assertEquals(Storyroom_.class.getName(), room.getComponent().getClassName());
		assertEquals(bora, room.getLongExtra("ownerId", 0));
		assertTrue(!d.isShowing());
	}

	@Test
	public void writingIsRefusedWhereTheOwnerTakesNoStories() throws Exception {
		people();
		// With Bora's block_msg set to "block all", the write button must give a toast naming Bora
		// and start nothing.
		call("Bora", "POST", "User/block", "value", "block all");
		ProfileDialog d = openFromRecommend("Bora");
		d.findViewById(R.id.btn_profile_post).performClick();
		assertEquals(d.getContext().getString(R.string.message_post_status_no_one, "Bora"), ShadowToast.getTextOfLatestToast());
		assertEquals(null, started());
	}

	@Test
	public void theOwnProfileSetsWhoMayPostAndListsFriends() throws Exception {
		me = signUp("Mina");
		ProfileDialog d = openOwn();
		// On one's own profile btn_block sets who may post, one click giving "just friends",
		// stored on the server as block_msg, and btn_add opens the friends screen.
		d.findViewById(R.id.btn_block).performClick();
		Host.waitUntil(() -> label(d, R.id.label_block).equals(d.getContext().getString(R.string.status_just_friends)));
		assertEquals(d.getContext().getString(R.string.message_posting_allowed_friends), ShadowToast.getTextOfLatestToast());
		assertEquals("just friends", call(DEVICE, "GET", "User/" + me).getString("block_msg"));
		d.findViewById(R.id.btn_add).performClick();
		assertEquals(FriendsMain_.class.getName(), started().getComponent().getClassName());
	}

	/** The own profile, from the list of those who commended Bora's story. */
	private ProfileDialog openOwn() throws Exception {
		bora = otherUser("Bora");
		call("Bora", "POST", "User/postings", "content", "A story of Bora's");
		long pid = call("Bora", "GET", "User/" + bora + "/postings").getJSONArray("data").getJSONObject(0).getLong("id");
		// The signed-in device commends Bora's story so the own user appears in its commenders
		// list.
		call(DEVICE, "POST", "Post/" + pid + "/commenders");
		ProfileDialog boraProfile = openFromRecommend("Bora");
		Host.waitUntil(() -> label(boraProfile, R.id.count).equals("1"));
		boraProfile.findViewById(R.id.layout_count).performClick();
		// The intent from started() is used to build the Commenders_ activity directly, because
		// Robolectric only records the start.
		Activity commenders = Robolectric.buildActivity(Commenders_.class, started()).setup().get();
		android.widget.ExpandableListView list = (android.widget.ExpandableListView) commenders.findViewById(android.R.id.list);
		Host.drive(200);
		// The row at position 1 of the expandable list is clicked; it must be the own entry for
		// showing() to return the own profile.
		View row = list.getChildAt(1);
		list.performItemClick(row, 1, 0);
		// host moves to the commenders activity so later started() calls look there.
		host = commenders;
		return showing();
	}
}
