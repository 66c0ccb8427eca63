/*
 * Exercises Storyroom, the story list shown in Main's tabs and as a room for a single owner. Tests
 * seed posts, friendships, commendations and blocks through call as different devices, then open
 * the room. They wait for the adapter and the empty panel before checking rows, badges, header
 * text, started intents or toasts. Helpers imitate input: pull sends raw touch events to the decor
 * view, scrollToEnd reports a scroll that shows the last three rows, and contextItem long-presses
 * a row and picks a menu item by its title.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.ProfileDialog;
import com.syrinor.posting.Story;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StoryroomTest extends AppTestBase {

	private long post(String device, String content) throws Exception {
		// The new story's id is read from the server's answer.
		return call(device, "POST", "User/postings", "content", content).getLong("id");
	}

	/** Launches Main as the signed-up user and opens the tab. */
	private Storyroom tab(final long me, int index) throws Exception {
		Activity main = launch();
		// The tab's new icon is made visible before the tab opens, so tests can check that opening
		// the tab hides it again.
		Host.waitUntil(() -> Util.userId == me);
		((Main) main).setNewIconVisibility(index, View.VISIBLE);
		((TabActivity) main).getTabHost().setCurrentTab(index);
		// Each tab's content is an activity inside Main's ActivityGroup, so the current activity
		// is the room.
		return (Storyroom) ((ActivityGroup) main).getCurrentActivity();
	}

	private static View badge(Storyroom room, int index) {
		// The badge is the count view inside the tab widget's child at the same index as the tab.
		return ((TabActivity) room.getParent()).getTabWidget().getChildAt(index).findViewById(R.id.count);
	}

	private static List<String> contents(Storyroom room) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < room.getListAdapter().getCount(); i++)
			list.add(((Story) room.getListAdapter().getItem(i)).content);
		return list;
	}

	private static void waitForRows(final Storyroom room, final int count) throws Exception {
		// Child 1 of the empty ViewAnimator marks a finished load, so both the count and that
		// child are needed before the rows are read.
		Host.waitUntil(() -> room.getListAdapter().getCount() == count
				&& ((ViewAnimator) room.findViewById(android.R.id.empty)).getDisplayedChild() == 1);
	}

	/** The empty panel's first line, once the panel shows. */
	private static String emptyPanel(final Storyroom room) throws Exception {
		final ViewAnimator empty = (ViewAnimator) room.findViewById(android.R.id.empty);
		// Waiting for the footer to be visible as well makes sure the message read is the settled
		// one.
		Host.waitUntil(() -> empty.getDisplayedChild() == 1 && empty.findViewWithTag("footer").getVisibility() == View.VISIBLE);
		return ((TextView) empty.findViewById(android.R.id.text1)).getText().toString();
	}

	/** Scrolls the list to its end the way a finger does. */
	private static void scrollToEnd(Storyroom room) {
		ListView list = room.getListView();
		// The touch-scroll state is set first, as a finger would set it. With 10 rows the call
		// reports first visible 7 and 3 visible, which ends on row 9, the last.
		room.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		int total = list.getAdapter().getCount();
		room.onScroll(list, total - 3, 3, total);
	}

	/** Pulls the screen down from its top past the list's header and lets go, as a finger does. */
	private static void pull(Storyroom room) {
		View screen = room.getWindow().getDecorView();
		// All four events share one time. The drag moves from y=10 down to y=600 and then to
		// y=1200 before the up event lets go.
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1200, 0));
	}

	@Test
	public void friendsNewsShowsFriendsStoriesFiltersAndClearsTheBadge() throws Exception {
		long me = signUp("Mina");
		long ana = otherUser("Ana");
		// Only Mina adds Ana, so Ana's story is friends' news while the mutual filter stays empty.
		call(DEVICE, "POST", "User/" + ana + "/friends");
		post("Ana", "Ana went hiking in the hills today");
		// Mina's own story must not show among friends' news.
		post(DEVICE, "Mina's own story is not friends' news");

		Storyroom room = tab(me, 1);
		waitForRows(room, 1);
		assertEquals("[Ana went hiking in the hills today]", contents(room).toString());
		// Opening the tab must hide the badge that tab() made visible.
		assertEquals(View.GONE, badge(room, 1).getVisibility());

		// Ana has not added Mina back, so the mutual filter has nothing.
		room.findViewById(R.id.filter_right).performClick();
		assertEquals(string(R.string.message_no_friends_news), emptyPanel(room));
		room.findViewById(R.id.filter_left).performClick();
		waitForRows(room, 1);
	}

	@Test
	public void aPullOnTheEmptyFriendsNewsShowsAFriendsNewStory() throws Exception {
		long me = signUp("Mina");
		long ana = otherUser("Ana");
		call(DEVICE, "POST", "User/" + ana + "/friends");
		Storyroom room = tab(me, 1);
		assertEquals(string(R.string.message_no_friends_news), emptyPanel(room));
		post("Ana", "Ana went hiking in the hills today");
		// A pull on the empty panel must reload and pick up the story that Ana posted afterward.
		pull(room);
		waitForRows(room, 1);
		assertEquals("[Ana went hiking in the hills today]", contents(room).toString());
	}

	@Test
	public void myNewsShowsMyStoriesTheHeaderAndCollectionsAndRefreshesOnPull() throws Exception {
		long me = signUp("Mina");
		otherUser("Ana");
		long anas = post("Ana", "Ana went hiking in the hills today");
		// Mina commends Ana's story, which puts it in Mina's storage box.
		call(DEVICE, "POST", "Post/" + anas + "/commenders");
		// Ana writes on Mina's room, so the room shows a story from another writer.
		call("Ana", "POST", "User/" + me + "/postings", "content", "Ana wrote on the room of Mina", "visibility", "connect all");
		post(DEVICE, "Mina wrote her first story here");

		Storyroom room = tab(me, 2);
		waitForRows(room, 2);
		assertEquals(View.GONE, badge(room, 2).getVisibility());
		Host.waitUntil(() -> ((TextView) room.findViewById(R.id.count_story)).getText().toString().equals("2"));

		post(DEVICE, "Mina wrote a second story later on");
		pull(room);
		waitForRows(room, 3);
		// Rows are newest first, with Ana's post on the room shown alongside Mina's own.
		assertEquals("[Mina wrote a second story later on, Mina wrote her first story here, Ana wrote on the room of Mina]",
				contents(room).toString());
		Host.waitUntil(() -> ((TextView) room.findViewById(R.id.count_story)).getText().toString().equals("3"));

		// "My story" leaves out what others wrote on the room.
		room.findViewById(R.id.filter_right).performClick();
		Host.waitUntil(() -> contents(room).toString().equals("[Mina wrote a second story later on, Mina wrote her first story here]"));

		// The storage box holds the stories Mina commended.
		room.findViewById(R.id.filter_center).performClick();
		Host.waitUntil(() -> contents(room).toString().equals("[Ana went hiking in the hills today]"));
		assertEquals(16L, ((Story) room.getListAdapter().getItem(0)).type);
	}

	@Test
	public void scrollingToTheEndLoadsOlderStoriesUntilTheLastPage() throws Exception {
		long me = signUp("Mina");
		// Twelve stories make a first page of 10 and a second page of 2.
		for (int i = 1; i <= 12; i++)
			post(DEVICE, "Mina's story number " + i + " of twelve");

		Storyroom room = tab(me, 2);
		waitForRows(room, 10);
		assertEquals("Mina's story number 12 of twelve", contents(room).get(0));

		scrollToEnd(room);
		waitForRows(room, 12);
		assertEquals("Mina's story number 1 of twelve", contents(room).get(11));

		// A third scroll finds no more stories, so it must show the last-page toast and keep 12
		// rows.
		scrollToEnd(room);
		Host.waitUntil(() -> string(R.string.message_last_page).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, room.getListAdapter().getCount());
	}

	/** Opens a story room the way ProfileDialog and Recommend do. */
	private static Storyroom room(long ownerId, String ownerName) {
		Intent intent = Storyroom_.intent(RuntimeEnvironment.getApplication()).ownerId(ownerId).ownerName(ownerName).get();
		return Robolectric.buildActivity(Storyroom_.class, intent).setup().get();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Long-presses the row and picks the context menu item with the title. */
	private static void contextItem(Storyroom room, int position, int title) throws Exception {
		ListView list = room.getListView();
		// List positions include the header views, so the adapter position is shifted by their
		// count, and the child index is then counted from the first visible position.
		list.setSelection(list.getHeaderViewsCount() + position);
		Host.drive(200);
		View row = list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(row);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			// The item is picked by its title. The menu is dismissed and the selection is passed
			// to the room directly, and an AssertionError is thrown when no title matches.
			if (item.getTitle().toString().equals(string(title))) {
				menu.dismiss();
				room.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + string(title));
	}

	@Test
	public void aStoryRoomShowsItsHeaderAndTogglesTheFriendship() throws Exception {
		signUp("Mina");
		long ana = otherUser("Ana");
		post("Ana", "Ana went hiking in the hills today");

		Storyroom room = room(ana, "Ana");
		waitForRows(room, 1);
		Host.waitUntil(() -> text(room, R.id.count_story).equals("1"));
		// The header shows the owner's interests, which are expected to include "music".
		assertTrue(text(room, R.id.interest).contains("music"));
		assertEquals(string(R.string.add_friend), text(room, android.R.id.button1));

		// button1 toggles the friendship, and its label follows the server's is_friend flag.
		room.findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> text(room, android.R.id.button1).equals(string(R.string.unfriend)));
		assertTrue(call(DEVICE, "GET", "User/" + ana).getBoolean("is_friend"));

		room.findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> text(room, android.R.id.button1).equals(string(R.string.add_friend)));
		assertFalse(call(DEVICE, "GET", "User/" + ana).getBoolean("is_friend"));
	}

	@Test
	public void writingOnAStoryRoomOpensTheEditorForItsOwner() throws Exception {
		signUp("Mina");
		long ana = otherUser("Ana");

		Storyroom room = room(ana, "Ana");
		assertEquals(string(R.string.message_no_stories), emptyPanel(room));
		room.findViewById(R.id.btn_title_right_first).performClick();
		Host.waitUntil(() -> shadowOf(room).peekNextStartedActivityForResult() != null);
		Intent writing = shadowOf(room).getNextStartedActivityForResult().intent;
		assertEquals(WritingPost_.class.getName(), writing.getComponent().getClassName());
		// The editor must be started for the room's owner, with ownerId and ownerName passed
		// along.
		assertEquals(ana, writing.getLongExtra("ownerId", 0));
		assertEquals("Ana", writing.getStringExtra("ownerName"));

		// The story the editor wrote shows when it comes back.
		call(DEVICE, "POST", "User/" + ana + "/postings", "content", "Mina wrote on the room of Ana");
		// Returning RESULT_OK with the write button's id as the request code must reload the room
		// and show the story posted just before.
		room.onActivityResult(R.id.btn_title_right_first, Activity.RESULT_OK, null);
		waitForRows(room, 1);
	}

	@Test
	public void aWriterWithoutTagsIsAskedToCompleteTheProfileFirst() throws Exception {
		// The account is registered without tags, so writing must first offer the dialog whose
		// button1 opens Signup.
		call(DEVICE, "POST", "Register", "name", "Mina", "email", "mina@example.com", "password", "secret1");
		long ana = otherUser("Ana");

		Storyroom room = room(ana, "Ana");
		room.findViewById(R.id.btn_title_right_first).performClick();
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(Signup_.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void writingIsRefusedWhereTheOwnerTakesNoStoriesFromTheWriter() throws Exception {
		signUp("Mina");
		long ana = otherUser("Ana");
		// Under "just friends" Mina is refused because she is not Ana's friend; after "block all"
		// the toast changes and no editor is ever started.
		call("Ana", "POST", "User/block", "value", "just friends");

		Storyroom room = room(ana, "Ana");
		room.findViewById(R.id.btn_title_right_first).performClick();
		Host.waitUntil(() -> room.getString(R.string.message_post_status_friends, "Ana").equals(ShadowToast.getTextOfLatestToast()));

		call("Ana", "POST", "User/block", "value", "block all");
		room.findViewById(R.id.btn_title_right_first).performClick();
		Host.waitUntil(() -> room.getString(R.string.message_post_status_no_one, "Ana").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(room).getNextStartedActivityForResult());
	}

	@Test
	public void aRowOpensThePostingAndItsIconTheWritersProfile() throws Exception {
		signUp("Mina");
		long ana = otherUser("Ana");
		long story = post("Ana", "Ana went hiking in the hills today");

		Storyroom room = room(ana, "Ana");
		waitForRows(room, 1);
		ListView list = room.getListView();
		// The click position counts the header rows, and the story id is passed as the item id.
		list.performItemClick(null, list.getHeaderViewsCount(), story);
		Intent posting = nextStarted();
		assertEquals(PostingItem_.class.getName(), posting.getComponent().getClassName());
		assertEquals(story, posting.getLongExtra("id", 0));

		View row = room.getListAdapter().getView(0, null, list);
		// The icon in a freshly built row must open a ProfileDialog.
		row.findViewById(android.R.id.icon).performClick();
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProfileDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theOwnerEditsBlocksAndDeletesRowsOfTheRoom() throws Exception {
		long me = signUp("Mina");
		otherUser("Ana");
		long mine = post(DEVICE, "Mina wrote her first story here");
		call("Ana", "POST", "User/" + me + "/postings", "content", "Ana wrote on the room of Mina");

		Storyroom room = room(me, "Mina");
		waitForRows(room, 2);

		// Rows are newest first, so row 1 is Mina's own story and row 0 is Ana's post on the room.
		contextItem(room, 1, R.string.modify);
		Intent modify = shadowOf(room).getNextStartedActivityForResult().intent;
		assertEquals(mine, modify.getLongExtra("id", 0));
		assertEquals("Mina wrote her first story here", modify.getStringExtra("content"));

		contextItem(room, 0, R.string.block);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> string(R.string.message_block_completed).equals(ShadowToast.getTextOfLatestToast()));

		// Deleting row 1 removes Mina's story and leaves only Ana's.
		contextItem(room, 1, R.string.delete);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> contents(room).toString().equals("[Ana wrote on the room of Mina]"));
	}

	@Test
	public void pagingAndPullWorkAgainAfterAFailedLoad() throws Exception {
		long me = signUp("Mina");
		for (int i = 1; i <= 12; i++)
			post(DEVICE, "Mina's story number " + i + " of twelve");
		Storyroom room = tab(me, 2);
		waitForRows(room, 10);

		NetworkInfo online = network(null);
		// A pull made with no network fails. After the network is back, the next pull must still
		// load the new story.
		pull(room);
		settle();
		network(online);
		post(DEVICE, "Mina wrote one more story");
		pull(room);
		Host.waitUntil(() -> contents(room).get(0).equals("Mina wrote one more story"));

		network(null);
		// A page load that fails offline must not stop the next scroll from loading the 13th row.
		scrollToEnd(room);
		settle();
		network(online);
		scrollToEnd(room);
		waitForRows(room, 13);
	}

	@Test
	public void aLongPressOnTheHeaderOrFooterRowOffersNothing() throws Exception {
		signUp("Mina");
		long ana = otherUser("Ana");
		post("Ana", "Ana went hiking in the hills today");
		Storyroom room = room(ana, "Ana");
		waitForRows(room, 1);
		ListView list = room.getListView();
		list.setSelection(0);
		Host.drive(200);
		// Child 0 is the header and the last child is the footer. A long press on either must show
		// no menu dialog.
		list.showContextMenuForChild(list.getChildAt(0));
		list.showContextMenuForChild(list.getChildAt(list.getChildCount() - 1));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
