/*
 * Drives the Storyroom feed's adapter against the test server. A commend button on a feed row is
 * clicked, and the test checks the shown count, the button label and the server's list of
 * commenders. Rows are then drawn again through getView, both from the old view and from a null
 * one, to show they take their state from the adapter's data.
 */
package com.syrinor.posting;

import static org.junit.Assert.assertEquals;

import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.activity.Storyroom;
import com.syrinor.activity.Storyroom_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PostingAdapterTest extends AppTestBase {

	/**
	 * Counts who commended a post: the length of the "data" array the server answers for
	 * Post/<id>/commenders, asked as DEVICE.
	 */
	private int commenders(long story) throws Exception {
		return call(DEVICE, "GET", "Post/" + story + "/commenders").getJSONArray("data").length();
	}

	@Test
	public void commendingAFeedRowTogglesItAndTheRowStaysSoWhenDrawnAgain() throws Exception {
		signUp("Mina");
		long ana = otherUser("Ana");
		long story = call("Ana", "POST", "User/postings", "content", "Ana went hiking in the hills today").getLong("id");
		// Opens Ana's room straight from the generated intent builder, so Mina sees exactly one
		// posting by another user.
		Intent intent = Storyroom_.intent(RuntimeEnvironment.getApplication()).ownerId(ana).ownerName("Ana").get();
		final Storyroom room = Robolectric.buildActivity(Storyroom_.class, intent).setup().get();
		// The feed loads asynchronously, so no row is drawn until the adapter holds the one
		// posting.
		Host.waitUntil(() -> room.getListAdapter().getCount() == 1);
		final ListView list = room.getListView();
		final View row = room.getListAdapter().getView(0, null, list);

		row.findViewById(R.id.commend).performClick();
		Host.waitUntil(() -> text(row, R.id.commend_count).equals("1"));
		assertEquals(1, commenders(story));
		// Drawn again, recycled or new, the row keeps the commend.
		View again = room.getListAdapter().getView(0, row, list);
		// getView with the old row as convertView must refresh it; the cancel_n label on the
		// commend button marks a commended row.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cancel_n), text(again, R.id.commend));
		// A null convertView inflates a new row, so the commend must be kept in the adapter's
		// data, not only in the clicked view.
		View fresh = room.getListAdapter().getView(0, null, list);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cancel_n), text(fresh, R.id.commend));
		assertEquals("1", text(fresh, R.id.commend_count));

		// Clicking on the redrawn view must take the commend back, so its listener has to act on
		// the same posting.
		again.findViewById(R.id.commend).performClick();
		Host.waitUntil(() -> text(again, R.id.commend_count).equals("0"));
		assertEquals(0, commenders(story));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.commend), text(room.getListAdapter().getView(0, null, list), R.id.commend));
	}

	@Test
	public void aRowDrawnAgainAfterAReloadShowsTheNewCounts() throws Exception {
		final long me = signUp("Mina");
		otherUser("Bo");
		long story = call(DEVICE, "POST", "User/postings", "content", "Mina went hiking in the hills today").getLong("id");
		TabActivity main = (TabActivity) launch();
		// Sign-in is done once Util.userId holds the new user's id, and only then are tabs
		// switched.
		Host.waitUntil(() -> Util.userId == me);
		// Tab 2 must hold the Storyroom, or the cast below fails.
		main.getTabHost().setCurrentTab(2);
		final Storyroom room = (Storyroom) main.getCurrentActivity();
		Host.waitUntil(() -> room.getListAdapter().getCount() == 1);
		final ListView list = room.getListView();
		View row = room.getListAdapter().getView(0, null, list);
		assertEquals("0", text(row, R.id.commend_count));

		// Bo commends on the server only, so the open row still reads 0 until the list is
		// reloaded.
		call("Bo", "POST", "Post/" + story + "/commenders");
		// filter_left reloads the list. The wait checks the adapter's item, not a view, so the
		// assertion below tests that getView copies the new count into the old row.
		room.findViewById(R.id.filter_left).performClick();
		Host.waitUntil(() -> room.getListAdapter().getCount() == 1 && ((Story) room.getListAdapter().getItem(0)).commendCount == 1);
		assertEquals("1", text(room.getListAdapter().getView(0, row, list), R.id.commend_count));
	}
}
