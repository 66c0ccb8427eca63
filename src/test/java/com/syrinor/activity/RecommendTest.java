/*
 * Exercises the Recommend tab of Main against a server. It covers matched users, the all and
 * popular filters, paging with a more row, pull-to-refresh, the error panel's retry, row clicks
 * and context menus, posting previews and commends, the ad pager, and redirects to sign-up when
 * signed out. open waits until the first group holds enough rows. Static helpers such as rowView,
 * find, pick and started locate views by id and text, choose context-menu items and read captured
 * intents, and RecommendMoreTest and SearchMainTest reuse them.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PullToRefreshExpandableListView;
import android.widget.TextView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.dialog.ProfileDialog;
import com.syrinor.dialog.ReportDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

/** A screen tall enough for the user rows under the business row. */
@Config(qualifiers = "h1000dp")
public class RecommendTest extends AppTestBase {

	/**
	 * The rows counted here are all of group 0, business rows included. Driving 200 ms afterwards
	 * lets the list lay them out before tests search for views.
	 */
	private Recommend open(int rows) throws Exception {
		TabActivity main = (TabActivity) launch();
		Recommend r = (Recommend) main.getCurrentActivity();
		Host.waitUntil(() -> r.childData.size() > 0 && r.childData.get(0).size() >= rows);
		Host.drive(200);
		return r;
	}

	/** The user rows (type 1), past the business rows of the first page; the stand-in's business account is the last. */
	private static List<PGObject> users(Recommend r) {
		// Keeps only type 1 rows in list order, so index 0 is the first user row shown.
		List<PGObject> users = new ArrayList<PGObject>();
		for (PGObject row : r.childData.get(0))
			if (row.getLong("type") == 1)
				users.add(row);
		return users;
	}

	private static String name(Recommend r, int user) {
		// Throws when fewer user rows exist, which is why the waits check users(r).size() before
		// calling name.
		return users(r).get(user).getString("name");
	}

	/** The views with the id under root that show for the given user's row. */
	static View rowView(View root, int id, String user) {
		// A view counts only when it is visible and its parent's texts contain the given text, so
		// hidden views with the same id are skipped. The first match in depth-first order is
		// returned.
		for (View v : find(root, id, new ArrayList<View>()))
			if (texts(((View) v.getParent())).contains(user) && v.getVisibility() == View.VISIBLE)
				return v;
		throw new AssertionError("no row of " + user);
	}

	public static List<View> find(View v, int id, List<View> found) {
		// Searches depth-first with each view added before its children. It fills and returns the
		// caller's list, so searches can be chained, as adView does for two ids.
		if (v.getId() == id)
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), id, found);
		return found;
	}

	static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Picks the context menu item with the given title from the menu dialog on screen. */
	public static void pick(int title) throws Exception {
		// The cast assumes the latest dialog is the context menu, so pick must follow a long click
		// that opened one.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = menu.getListView();
		// Matches each item's title against the resolved string, clicks that item's view at its
		// position, then drives 200 ms so the menu action can run.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString()
					.equals(RuntimeEnvironment.getApplication().getString(title))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				Host.drive(200);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** The next activity the app started, from any of the given activities or the application. */
	static Intent started(Activity... from) {
		// Checks the activities in the given order, then the application. getNextStartedActivity
		// removes the intent it returns, so the next call sees the next start.
		for (Activity a : from) {
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null)
				return i;
		}
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String target(Intent i) {
		return i.getComponent().getClassName();
	}

	/** Scrolls the list back to its top, above where the app puts it after a load, and pulls it down. */
	private static void pull(PullToRefreshExpandableListView v) throws Exception {
		v.getRefreshableView().setSelection(0);
		// Lets the selection apply before the touch sequence starts.
		Host.drive(100);
		long t = SystemClock.uptimeMillis();
		// A synthetic drag: down at y 5, moves to 200 and 600, up at 600. Events are 10 ms apart
		// from t, so the whole gesture spans 30 ms and 595 pixels.
		float[] ys = { 5, 200, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 50, ys[i], 0));
	}

	private long postAs(String device, String content) throws Exception {
		// Returns the id of the new posting from the server's reply.
		return call(device, "POST", "User/postings", "content", content).getLong("id");
	}

	/** Mina's recommend list of Bora and Cara, Bora with a story that Cara commended. */
	private Recommend openWithCaraCommendingBorasStory() throws Exception {
		signUp("Mina");
		otherUser("Bora");
		otherUser("Cara");
		long pid = postAs("Bora", "A story of Bora's");
		// The commend gives the popular filter a story that has a commender, which the ordering
		// checks below rely on.
		call("Cara", "POST", "Post/" + pid + "/commenders");
		return open(2);
	}

	@Test
	public void mainLoadsTheMatchedUsers() throws Exception {
		signUp("Mina");
		otherUser("Bora");
		Recommend r = open(1);
		assertTrue(texts(decor(r)).contains("Bora"));
	}

	@Test
	public void filtersReloadAllOrPopular() throws Exception {
		Recommend r = openWithCaraCommendingBorasStory();
		// The default list starts with Cara. Popular is expected to put Bora, whose story was
		// commended, first, with three user rows in both lists.
		assertEquals("Cara", name(r, 0));
		r.tvFilterPopular.performClick();
		// childData.size() is checked first because a reload can leave the list empty, and name(r,
		// 0) would then throw.
		Host.waitUntil(() -> r.childData.size() > 0 && users(r).size() == 3 && name(r, 0).equals("Bora"));
		assertTrue(r.tvFilterPopular.isSelected());
		r.tvFilterAll.performClick();
		Host.waitUntil(() -> r.childData.size() > 0 && users(r).size() == 3 && name(r, 0).equals("Cara"));
		assertFalse(r.tvFilterPopular.isSelected());
	}

	@Test
	public void moreRowLoadsTheNextPage() throws Exception {
		signUp("Mina");
		// Twelve other users are more than the first page shows; exactly ten user rows are
		// expected after the first load.
		for (int i = 0; i < 12; i++)
			otherUser("User" + i);
		Recommend r = open(10);
		assertEquals(10, users(r).size());
		// The more row comes right after the last child, so its child index equals the current row
		// count.
		int rows = r.childData.get(0).size();
		ExpandableListView list = r.getExpandableListView();
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, rows));
		// Builds the more row's view from the adapter and clicks it with its flat position and
		// child id, as a tap on the list would.
		View more = r.mAdapter.getChildView(0, rows, true, null, list);
		list.performItemClick(more, flat, list.getExpandableListAdapter().getChildId(0, rows));
		// Loading the next page is expected to raise the user row count to 13.
		Host.waitUntil(() -> users(r).size() == 13);
	}

	@Test
	public void pullToRefreshReloads() throws Exception {
		signUp("Mina");
		otherUser("Bora");
		Recommend r = open(1);
		// Cara is added after the first load, so only a reload can produce the third user row.
		otherUser("Cara");
		pull(r.mPtRrecommendEListView);
		Host.waitUntil(() -> r.childData.size() > 0 && users(r).size() == 3);
	}

	@Test
	public void errorPanelRetriesTheLoad() throws Exception {
		signUp("Mina");
		otherUser("Bora");
		Recommend r = open(1);
		// Stopping the server makes the pull fail, and the empty view switches to its child at
		// index 1 showing the connection error.
		server.stop();
		pull(r.mPtRrecommendEListView);
		Host.waitUntil(() -> r.empty.getDisplayedChild() == 1);
		assertTrue(texts(r.empty).contains(r.getString(R.string.error_fail_to_connect_server2)));
		// A fresh server is started and a new user added, so a retry that succeeds shows that user
		// first.
		server = Server.start();
		otherUser("Cara");
		// Clicking the error panel's current view triggers the retry.
		r.empty.getCurrentView().performClick();
		Host.waitUntil(() -> r.childData.size() > 0 && users(r).size() == 2 && name(r, 0).equals("Cara"));
	}

	@Test
	public void rowOpensTheProfile() throws Exception {
		signUp("Mina");
		otherUser("Bora");
		Recommend r = open(1);
		rowView(decor(r), R.id.user_info, "Bora").performClick();
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProfileDialog && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Bora"));
	}

	@Test
	public void rowLongPressOpensTheRoomHidesNewsAndBlocks() throws Exception {
		signUp("Mina");
		// The returned id is checked against the room intent's ownerId and used to query the block
		// state.
		long bora = otherUser("Bora");
		otherUser("Cara");
		Recommend r = open(2);
		Activity main = r.getParent();
		rowView(decor(r), R.id.user_info, "Bora").performLongClick();
		pick(R.string.posting_room);
		// The room may be started from Recommend, its parent Main or the application, and started
		// checks all three in that order.
		Intent room = started(r, main);
		assertEquals(Storyroom_.class.getName(), target(room));
		assertEquals(bora, room.getLongExtra("ownerId", 0));

		rowView(decor(r), R.id.user_info, "Cara").performLongClick();
		pick(R.string.stop_view_news);
		// After Cara's news is hidden, Bora is expected first again, with two user rows.
		Host.waitUntil(() -> users(r).size() == 2 && name(r, 0).equals("Bora"));

		rowView(decor(r), R.id.user_info, "Bora").performLongClick();
		pick(R.string.block);
		// button1 is the dialog's positive button. The block is then confirmed through the server
		// rather than the screen.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> call(DEVICE, "GET", "User/" + bora + "/block").optBoolean("is_block"));
	}

	@Test
	public void postingPreviewOpensThePostingAndItsResultUpdatesTheRow() throws Exception {
		signUp("Mina");
		otherUser("Bora");
		postAs("Bora", "A story of Bora's");
		Recommend r = open(1);
		Activity main = r.getParent();
		rowView(decor(r), R.id.posting_info, "A story").performClick();
		Intent posting = started(r, main);
		assertEquals(PostingItem_.class.getName(), target(posting));
		long position = posting.getLongExtra("position", -1);
		// Packed position (0, 1) names the child just after the business row at index 0. The
		// result below sends it back so that row's commend count is updated.
		assertEquals(Recommend.getPackedPosition(0, 1), position); // below the business row
		Intent result = new Intent().putExtra("position", position).putExtra("is_commended", true).putExtra("commend_count", 1L);
		// Delivers the result as if PostingItem had finished with RESULT_OK; the 200 ms drive lets
		// the row redraw with count 1.
		shadowOf(r).receiveResult(posting, Activity.RESULT_OK, result);
		Host.drive(200);
		TextView count = (TextView) rowView(decor(r), R.id.posting_info, "A story").findViewById(R.id.commend_count);
		assertEquals("1", count.getText().toString());
	}

	@Test
	public void postingLongPressOffersCommendersAndReport() throws Exception {
		Recommend r = openWithCaraCommendingBorasStory();
		Activity main = r.getParent();
		rowView(decor(r), R.id.posting_info, "A story").performLongClick();
		pick(R.string.commenders);
		// The commenders activity starts only after a load, so this waits for an intent from any
		// of the three sources. It uses peek so that started can still consume the intent.
		Host.waitUntil(() -> shadowOf(r).peekNextStartedActivity() != null || shadowOf(main).peekNextStartedActivity() != null
				|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent commenders = started(r, main);
		assertEquals(Commenders_.class.getName(), target(commenders));
		// The users extra is a serializable list, and the first element's string form is expected
		// to be the commender's name.
		assertEquals("Cara", ((List<?>) commenders.getSerializableExtra("users")).get(0).toString());

		rowView(decor(r), R.id.posting_info, "A story").performLongClick();
		pick(R.string.report);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ReportDialog);
	}

	@Test
	public void commendTogglesOnTheServer() throws Exception {
		signUp("Mina");
		otherUser("Bora");
		postAs("Bora", "A story of Bora's");
		Recommend r = open(1);
		TextView commend = (TextView) rowView(decor(r), R.id.posting_info, "A story").findViewById(R.id.commend);
		// The posting id is read from the row's nested posting object so the server's commender
		// list can be checked for that exact post.
		long pid = ((PGObject) users(r).get(0).getValue("posting")).getLong("id");
		commend.performClick();
		// The first click should switch the label to cancel_n and give the server one commender.
		// The second should switch it back and leave zero.
		Host.waitUntil(() -> commend.getText().toString().equals(r.getString(R.string.cancel_n)));
		assertEquals(1, call(DEVICE, "GET", "Post/" + pid + "/commenders").getJSONArray("data").length());
		commend.performClick();
		Host.waitUntil(() -> commend.getText().toString().equals(r.getString(R.string.commend)));
		assertEquals(0, call(DEVICE, "GET", "Post/" + pid + "/commenders").getJSONArray("data").length());
	}

	@Test
	public void adPagerRowsOpenTheVideoThePicturesTheLinkOrThePosting() throws Exception {
		signUp("Mina");
		// With no other users, the three awaited rows come from the server's own data. Row 0 is
		// read for its categories and ad sections.
		Recommend r = open(3);
		Activity main = r.getParent();
		PGObject row = r.childData.get(0).get(0);
		List<View> pagers = find(decor(r), R.id.viewpager, new ArrayList<View>());
		// Two pagers are expected. The first is driven, and the second one's parent holds the
		// title of the first category.
		assertEquals(2, pagers.size());
		ViewPager pager = (ViewPager) pagers.get(0);
		Vector<PGObject> categories = row.get("categories", new Vector<PGObject>());
		TextView middleTitle = (TextView) ((View) pagers.get(1).getParent()).findViewById(R.id.title);
		assertEquals(categories.get(0).getString("cname"), middleTitle.getText().toString());
		((ViewGroup) find(decor(r), R.id.layout_category, new ArrayList<View>()).get(0)).getChildAt(1).performClick();
		// Clicking the category bar's second child moves the first pager to the first category's
		// page_count plus one; a page_count of 2 gives item 3.
		assertEquals(categories.get(0).getInt("page_count") + 1, pager.getCurrentItem());

		Vector<Vector<PGObject>> sections = (Vector<Vector<PGObject>>) row.getValue("data");
		Set<String> opened = new HashSet<String>();
		for (int i = 0; i < sections.size(); i++) {
			// Page i + 1 is shown for section i, so item 0 is never used. Each ad is found by its
			// content text, clicked, and recorded as its data string for a view intent or its
			// target class otherwise.
			pager.setCurrentItem(i + 1, false);
			Host.drive(100);
			for (PGObject ad : sections.get(i)) {
				adView(pager, ad.getString("content")).performClick();
				Intent it = started(r, main);
				opened.add(Intent.ACTION_VIEW.equals(it.getAction()) ? it.getDataString() : target(it));
			}
		}
		// Exactly four distinct outcomes must appear across all the ads.
		assertEquals(new HashSet<String>(Arrays.asList(VideoPlayer_.class.getName(), PostingPicture_.class.getName(),
				"http://www.example.com/rooms", PostingItem_.class.getName())), opened);
		// Drives 500 ms so the hits sent by the clicks reach the server before they are counted.
		Host.drive(500);
		// The video, the pictures and the link count a hit on their posting; the posting alone only opens.
		int hits = 0;
		for (Vector<PGObject> section : sections)
			for (PGObject ad : section)
				hits += call(DEVICE, "POST", "Post/" + ad.getLong("pid") + "/hits").getInt("hits") - 1;
		assertEquals(3, hits);
	}

	private static View adView(ViewPager pager, String content) {
		// Both ad layout ids are gathered into one list by passing the same list to find twice.
		List<View> found = find(pager, R.id.layout_bf1, new ArrayList<View>());
		find(pager, R.id.layout_bf2, found);
		for (View v : found)
			if (texts(v).contains(content))
				return v;
		throw new AssertionError("no ad " + content);
	}

	@Test
	public void signedOutActionsGoToSignUp() throws Exception {
		// There is no signUp, so the device has no session and each action below is expected to
		// start SignupAndLogin.
		otherUser("Bora");
		postAs("Bora", "A story of Bora's");
		Recommend r = open(1);
		Activity main = r.getParent();
		r.tvFilterPopular.performClick();
		// Each call to started consumes that intent, so every assertion sees only the start caused
		// by the action just before it.
		assertEquals(SignupAndLogin.class.getName(), target(started(r, main)));
		rowView(decor(r), R.id.user_info, "Bora").performLongClick();
		assertEquals(SignupAndLogin.class.getName(), target(started(r, main)));
		View posting = rowView(decor(r), R.id.posting_info, "A story");
		posting.performClick();
		assertEquals(SignupAndLogin.class.getName(), target(started(r, main)));
		posting.findViewById(R.id.commend).performClick();
		assertEquals(SignupAndLogin.class.getName(), target(started(r, main)));
	}
}
