/*
 * Checks the friends screen's three tabs: mutual friends, the people Mina added and the people who
 * added Mina. friends() builds those relations on the server through call(), open() reaches
 * FriendsMain through Main's title button and waits for its three tabs, and tab() switches and
 * waits for the tab's groupData before anything reads childData. names() and row() read the tab's
 * adapter data rather than its views; row() then scrolls so the matching view is laid out. The
 * last two tests feed an add_friend push to the GCM service, once while the server holds back the
 * friend news and once with the tabs built.
 */
package com.syrinor.activity;

import static com.syrinor.activity.RecommendTest.pick;
import static com.syrinor.activity.RecommendTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.syrinor.AppTestBase;
import com.syrinor.GCMIntentService;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.ProfileDialog;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

public class FriendsTest extends AppTestBase {
	/**
	 * Set by friends() or by the test itself, then used to build the server calls that follow.
	 */
	private long me, bora;

	/** Mina and Bora are friends of each other, Mina added Dan, Cara added Mina, Bora visited Mina's room. */
	private void friends() throws Exception {
		me = signUp("Mina");
		bora = otherUser("Bora");
		long dan = otherUser("Dan");
		otherUser("Cara");
		// Calls from DEVICE act as the signed-up Mina, the others as the named user.
		call(DEVICE, "POST", "User/" + bora + "/friends");
		call("Bora", "POST", "User/" + me + "/friends");
		call(DEVICE, "POST", "User/" + dan + "/friends");
		call("Cara", "POST", "User/" + me + "/friends");
		call("Bora", "GET", "User/" + me + "?is_storyroom=true");
	}

	/** Opens the friends from Main's title, as the app does. */
	private FriendsMain open() throws Exception {
		return open(launch());
	}

	private FriendsMain open(Activity main) throws Exception {
		// Presses the title button only once the session has set a user id, so the press is made
		// as a signed-in user.
		Host.waitUntil(() -> Util.userId > 0);
		main.findViewById(R.id.btn_title_left).performClick();
		// started() returns the intent Main started; checking its class makes sure the button led
		// to the friends screen and not elsewhere.
		Intent intent = started(main);
		assertEquals(FriendsMain_.class.getName(), intent.getComponent().getClassName());
		FriendsMain f = Robolectric.buildActivity(FriendsMain_.class, intent).setup().get();
		// FriendsMain adds its tabs only after its data arrives (right after setup it has none),
		// so this waits for exactly three.
		Host.waitUntil(() -> f.getTabWidget() != null && f.getTabWidget().getChildCount() == 3);
		return f;
	}

	private static Friends tab(FriendsMain f, int index) throws Exception {
		f.getTabHost().setCurrentTab(index);
		Friends friends = (Friends) f.getCurrentActivity();
		// A non-empty groupData shows the tab's reply has arrived; the extra drive lets the list
		// lay out its rows.
		Host.waitUntil(() -> !friends.groupData.isEmpty());
		Host.drive(200);
		return friends;
	}

	private static boolean badge(FriendsMain f, int index) {
		// A tab counts as badged only when its count view is VISIBLE; INVISIBLE and GONE both read
		// as no badge.
		return f.getTabWidget().getChildAt(index).findViewById(R.id.count).getVisibility() == View.VISIBLE;
	}

	private static String names(Friends friends) {
		StringBuilder b = new StringBuilder();
		// Joins every child's name over all groups, each followed by a space: one friend Bora
		// gives "Bora ", an empty tab gives "".
		for (int g = 0; g < friends.childData.size(); g++)
			for (int c = 0; c < friends.childData.get(g).size(); c++)
				b.append(friends.childData.get(g).get(c).getString("name")).append(' ');
		return b.toString();
	}

	private static View row(Friends friends, String name) throws Exception {
		ExpandableListView list = friends.getExpandableListView();
		for (int g = 0; g < friends.childData.size(); g++)
			for (int c = 0; c < friends.childData.get(g).size(); c++)
				if (friends.childData.get(g).get(c).getString("name").equals(name)) {
					// The flat position counts group headers too, so group 0, child 0 is flat 1
					// when the group is expanded; after setSelection the view sits at flat minus
					// the first visible position among the list's children.
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.setSelection(flat);
					Host.drive(100);
					return list.getChildAt(flat - list.getFirstVisiblePosition());
				}
		// No child of any group bears the name, so the test fails here rather than clicking a
		// wrong row.
		throw new AssertionError("no row " + name);
	}

	private static void waitForProfile() throws Exception {
		// Dismissing it means a later wait passes only on a newly shown profile, since this one no
		// longer reports isShowing.
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProfileDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
	}

	@Test
	public void threeTabsWithBadgesVisitorsAndRowsOpeningProfiles() throws Exception {
		friends();
		FriendsMain f = open();
		// With Bora mutual, Dan added by Mina and Cara a fan, every tab has something new, so all
		// three badges show.
		assertTrue(badge(f, 0) && badge(f, 1) && badge(f, 2));
		Friends mutual = tab(f, 0);
		assertEquals("Bora ", names(mutual));
		assertEquals("Dan ", names(tab(f, 1)));
		assertEquals("Cara ", names(tab(f, 2)));
		// Back on the mutual tab, whose layout_icon strip holds the room's visitors; Bora visited,
		// so the strip's first child is expected to open a profile.
		mutual = tab(f, 0);
		View strip = mutual.findViewById(R.id.layout_icon);
		assertTrue(texts(strip).contains("Bora"));
		((android.view.ViewGroup) strip).getChildAt(0).performClick();
		waitForProfile();
		ExpandableListView list = mutual.getExpandableListView();
		View row = row(mutual, "Bora");
		// The item click goes through the list with the row's own position, as a user's tap would.
		list.performItemClick(row, list.getPositionForView(row), 0);
		waitForProfile();
	}

	@Test
	public void theSearchFieldFiltersTheTab() throws Exception {
		friends();
		long eve = otherUser("Eve");
		call(DEVICE, "POST", "User/" + eve + "/friends");
		call("Eve", "POST", "User/" + me + "/friends");
		Friends mutual = tab(open(), 0);
		// Eve is now a friend both ways, so the mutual tab reads "Bora Eve ", which splits into
		// two names.
		assertEquals(2, names(mutual).split(" ").length);
		((EditText) mutual.findViewById(android.R.id.edit)).setText("Bo");
		Host.waitUntil(() -> names(mutual).equals("Bora "));
		// Two keys typed quickly: the older request ends first, and the newer one's reply fills the list.
		((EditText) mutual.findViewById(android.R.id.edit)).setText("E");
		((EditText) mutual.findViewById(android.R.id.edit)).append("v");
		Host.waitUntil(() -> names(mutual).equals("Eve "));
	}

	/**
	 * On a device the type extra reaches the tab through a parcel, as a string of its own; Robolectric's parcel
	 * hands back the very instance, so the tab is given a copy of the name.
	 */
	@Test
	public void theMutualTabWithItsTypeFromAParcelShowsItsVisitors() throws Exception {
		friends();
		FriendsMain f = open();
		Intent intent = Friends_.intent(f).type(new String(FriendsMain.TAB_TYPE_FRIEND_MUTUAL)).get();
		// Started under its own id, so the tab host's own mutual tab is not reused.
		f.getLocalActivityManager().startActivity("parcelled", intent);
		Friends mutual = (Friends) f.getLocalActivityManager().getActivity("parcelled");
		Host.waitUntil(() -> !mutual.groupData.isEmpty());
		Host.drive(200);
		View strip = mutual.findViewById(R.id.layout_icon);
		// The strip is looked up in the parcelled tab; a null here means that tab did not take the
		// mutual type from the copied name.
		assertTrue(strip != null && texts(strip).contains("Bora"));
	}

	@Test
	public void anEmptyGroupShowsItsMessageAndAQueryThatMatchesNobodyCanBeCleared() throws Exception {
		me = signUp("Mina");
		bora = otherUser("Bora");
		call(DEVICE, "POST", "User/" + bora + "/friends");
		call("Bora", "POST", "User/" + me + "/friends");
		FriendsMain f = open();
		Friends interests = tab(f, 1);
		// Only Bora is a friend, and mutually, so the other two tabs are empty and each shows its
		// own empty-group message.
		assertTrue(texts(interests.getExpandableListView()).contains(interests.getString(R.string.message_not_have_friends_interests)));
		Friends fans = tab(f, 2);
		assertTrue(texts(fans.getExpandableListView()).contains(fans.getString(R.string.message_not_have_friends_added_me)));
		Friends mutual = tab(f, 0);
		ExpandableListView list = mutual.getExpandableListView();
		EditText search = (EditText) mutual.findViewById(android.R.id.edit);
		// "zz" matches no name, so the list shows the no-results message; clearing the field must
		// bring Bora back.
		search.setText("zz");
		Host.waitUntil(() -> texts(list).contains(mutual.getString(R.string.message_no_results)));
		search.setText("");
		Host.waitUntil(() -> texts(list).contains("Bora"));
	}

	@Test
	public void theFansTabAddsAFriend() throws Exception {
		friends();
		Friends fans = tab(open(), 2);
		// Cara is the only fan; once added she is no longer listed there, and the server reports
		// her as Mina's friend.
		row(fans, "Cara").findViewById(R.id.btn_add).performClick();
		Host.waitUntil(() -> names(fans).isEmpty());
		assertTrue(call(DEVICE, "GET", "User/" + call("Cara", "GET", "User").getLong("id")).getBoolean("is_friend"));
	}

	@Test
	public void theContextMenuUnfriendsOrBlocks() throws Exception {
		friends();
		Friends mutual = tab(open(), 0);
		row(mutual, "Bora").performLongClick();
		pick(R.string.block);
		// button1 is the confirm dialog's positive button, which makes the block request.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> call(DEVICE, "GET", "User/" + bora + "/block").optBoolean("is_block"));
		// The block is lifted on the server so the second menu acts on Bora as an ordinary friend.
		call(DEVICE, "DELETE", "User/block?fid=" + bora);
		row(mutual, "Bora").performLongClick();
		pick(R.string.unfriend);
		Host.waitUntil(() -> !names(mutual).contains("Bora"));
		assertFalse(call(DEVICE, "GET", "User/" + bora).getBoolean("is_friend"));
	}

	/** The friend news request is held at the stand-in server while the push comes, so the tabs are not built yet. */
	@Test
	public void aFriendPushBeforeTheTabsAreBuiltLeavesTheBadgesToTheFriendNews() throws Exception {
		friends();
		Activity main = launch();
		GCMIntentService service = Host.bindService(GCMIntentService.class);
		Host.waitUntil(() -> Util.userId > 0);
		main.findViewById(R.id.btn_title_left).performClick();
		Intent intent = started(main);
		// Reflection reaches the server's private api object; per the test's doc, holding its
		// monitor keeps the friend news request waiting, so the tab widget is still empty while
		// the push is handled.
		Field api = Server.class.getDeclaredField("api");
		api.setAccessible(true);
		FriendsMain f;
		synchronized (api.get(server)) {
			f = Robolectric.buildActivity(FriendsMain_.class, intent).setup().get();
			assertEquals(0, f.getTabWidget().getChildCount());
			service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm_type", "add_friend")
					.putExtra("id", "7").putExtra("name", "Bora"));
		}
		// Once the monitor is released the reply builds the three tabs, and the badges it sets are
		// checked rather than any set by the push.
		Host.waitUntil(() -> f.getTabWidget().getChildCount() == 3);
		assertTrue(badge(f, 0) && badge(f, 1) && badge(f, 2));
	}

	@Test
	public void aFriendPushWhileOpenSetsTheTabBadge() throws Exception {
		signUp("Mina");
		Activity main = launch();
		GCMIntentService service = Host.bindService(GCMIntentService.class);
		FriendsMain f = open(main);
		// Lets the first friend news settle so the mutual tab's badge starts hidden before the
		// push.
		Host.drive(300);
		assertFalse(badge(f, 0));
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm_type", "add_friend")
				.putExtra("id", "7").putExtra("name", "Bora"));
		Host.waitUntil(() -> badge(f, 0));
		// The push lights only the mutual tab's badge; the fans tab stays unbadged.
		assertFalse(badge(f, 2));
	}
}
