/*
 * Tests SearchMain, which Main's title button opens. It covers the hint, suggestions that open a
 * profile or search a tag, result tabs per type with paging at the end of a list, and adding a
 * friend from a result. open builds SearchMain from the captured intent and focuses the search
 * box. tab finds the Search fragment for a type that has a view, and results reads its adapter
 * count minus two. suggest types a prefix and clicks the matching suggestion through the box's
 * item listener.
 */
package com.syrinor.activity;

import static com.syrinor.activity.RecommendTest.find;
import static com.syrinor.activity.RecommendTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.ProfileDialog;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchMainTest extends AppTestBase {

	/** Opens search from Main's title as the app does. */
	private SearchMain open() throws Exception {
		Activity main = launch();
		// The title button is pressed only after Util.userId shows a signed-in user.
		Host.waitUntil(() -> Util.userId > 0);
		main.findViewById(R.id.btn_title_right_second).performClick();
		Intent intent = started(main);
		assertEquals(SearchMain_.class.getName(), intent.getComponent().getClassName());
		SearchMain s = Robolectric.buildActivity(SearchMain_.class, intent).setup().get();
		// the user is typing in the search box
		shadowOf(s).setCurrentFocus(box(s));
		Host.drive(300);
		return s;
	}

	private static AutoCompleteTextView box(SearchMain s) {
		return (AutoCompleteTextView) s.findViewById(android.R.id.edit);
	}

	private static ListView tab(SearchMain s, int type) {
		// Fragments without a view are skipped, so a type whose tab has no view yet ends in the
		// assertion below.
		for (Fragment f : s.getSupportFragmentManager().getFragments())
			if (f instanceof SearchMain.Search && f.getArguments().getInt("type") == type && f.getView() != null)
				return ((SearchMain.Search) f).getListView();
		throw new AssertionError("no tab " + type);
	}

	private static int results(SearchMain s, int type) {
		// Two adapter entries are not counted as results; an adapter count of 12 gives 10.
		return tab(s, type).getAdapter().getCount() - 2;
	}

	private static void suggest(SearchMain s, String typed, String pick) throws Exception {
		AutoCompleteTextView box = box(s);
		box.setText(typed);
		// Waits for suggestions to load, then matches them by their string form.
		Host.waitUntil(() -> box.getAdapter().getCount() > 0);
		for (int i = 0; i < box.getAdapter().getCount(); i++)
			if (box.getAdapter().getItem(i).toString().equals(pick)) {
				// A new ListView with the box's adapter gives the listener a parent that holds the
				// suggestion items.
				ListView list = new ListView(s);
				list.setAdapter(box.getAdapter());
				box.getOnItemClickListener().onItemClick(list, null, i, i);
				return;
			}
		throw new AssertionError("no suggestion " + pick);
	}

	@Test
	public void hintAndSuggestionsOpenAProfileOrSearchATag() throws Exception {
		signUp("Mina");
		otherUser("Bora");
		SearchMain s = open();
		Host.waitUntil(() -> "Search stories, interests or talents".equals(String.valueOf(box(s).getHint())));
		suggest(s, "Bor", "Bora");
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProfileDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		suggest(s, "mus", "music");
		// Choosing the tag suggestion sets searches to it, and the type 8 tab is then expected to
		// hold one result.
		assertEquals("music", s.searches);
		Host.waitUntil(() -> results(s, 8) == 1);
	}

	@Test
	public void theTabsShowStoriesInterestsAndTalentsAndPageAtTheEnd() throws Exception {
		signUp("Mina");
		for (int i = 0; i < 12; i++)
			otherUser("User" + i);
		// Only User0's posting mentions music. After the search, tab 15 is expected to hold one
		// row, tab 6 none and tab 8 ten of the twelve users.
		call("User0", "POST", "User/postings", "content", "I love music so much");
		SearchMain s = open();
		box(s).setText("music");
		// IME_ACTION_SEARCH runs the search the way the keyboard's search key would.
		box(s).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.waitUntil(() -> results(s, 8) == 10 && results(s, 15) == 1 && results(s, 6) == 0);
		s.findViewById(R.id.filter_center).performClick();
		assertEquals(1, s.pager.getCurrentItem());
		ListView list = tab(s, 8);
		SearchMain.Search search = null;
		for (Fragment f : s.getSupportFragmentManager().getFragments())
			if (f instanceof SearchMain.Search && ((SearchMain.Search) f).getListView() == list)
				search = (SearchMain.Search) f;
		// Calls the fragment's scroll callbacks directly: first a fling, then first visible 5 with
		// 7 visible out of 12. Since 5 + 7 reaches 12, the end of the list, tab 8 is expected to
		// grow to 12 results.
		search.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		search.onScroll(list, 5, 7, 12);
		Host.waitUntil(() -> results(s, 8) == 12);
	}

	@Test
	public void addFriendFromAResultTellsTheQuotaOrTheMaximum() throws Exception {
		signUp("Mina");
		long bora = otherUser("Bora");
		otherUser("Cara");
		SearchMain s = open();
		box(s).setText("music");
		box(s).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.waitUntil(() -> results(s, 8) == 2);
		Host.drive(300);
		View add = addButton(s, "Bora");
		add.performClick();
		Host.waitUntil(() -> !add.isEnabled());
		// After one add the toast reports the remaining quota of 499. The button is expected to
		// stay disabled and the server to mark the user as a friend.
		assertEquals(s.getString(R.string.message_add_to_friends_limit, 499), ShadowToast.getTextOfLatestToast());
		assertTrue(call(DEVICE, "GET", "User/" + bora).getBoolean("is_friend"));

		// Adding 499 more friends uses up the quota the toast announced. The next add is then
		// expected to report the maximum and leave the button enabled.
		for (int i = 0; i < 499; i++)
			call(DEVICE, "POST", "User/" + otherUser("Friend" + i) + "/friends");
		View full = addButton(s, "Cara");
		full.performClick();
		Host.waitUntil(() -> s.getString(R.string.message_add_to_friends_max).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(full.isEnabled());
	}

	private static View addButton(SearchMain s, String name) {
		// The add button is found inside the parent of the user_info view, in the same row.
		for (View v : find(tab(s, 8), R.id.user_info, new ArrayList<View>()))
			if (texts(v).contains(name))
				return ((View) v.getParent()).findViewById(R.id.btn_add);
		throw new AssertionError("no result " + name);
	}
}
