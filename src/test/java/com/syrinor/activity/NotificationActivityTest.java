/*
 * Tests the notification list: the four kinds Ben's actions cause, pull-to-refresh and the empty
 * state. Events are created as other users through the server before the list opens.
 * openNotifications launches Main, taps the title button, builds NotificationActivity from the
 * started intent and waits until the adapter has the expected number of rows. row and tap turn a
 * list index into a position past the header views.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationActivityTest extends AppTestBase {

	private NotificationActivity screen;
	private ListView list;

	/** Starts the app as the signed-in user and opens the notifications from Main's title. */
	private void openNotifications(final long me, int rows) throws Exception {
		Main main = (Main) launch();
		Host.waitUntil(() -> Util.userId == me);
		main.onClick(main.findViewById(R.id.btn_title_right_third));
		Intent intent;
		do // past the permission request that the launch answered
			intent = shadowOf((Activity) main).getNextStartedActivity();
		while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
		screen = Robolectric.buildActivity(NotificationActivity_.class, intent).setup().get();
		list = screen.mPtRnotiListView.getRefreshableView();
		Host.waitUntil(() -> screen.getListAdapter().getCount() == rows);
	}

	private String row(int index) throws Exception {
		// The pull-to-refresh list adds header views, so adapter index 0 sits at the header count.
		int position = index + list.getHeaderViewsCount();
		list.setSelection(position);
		// Scrolls the row into view first, because only visible positions have child views.
		Host.waitUntil(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
		// Children are indexed from the first visible position, not from the top of the list.
		return texts(list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	private Intent tap(int index) {
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void listsTheFourKindsAndOpensTheirScreens() throws Exception {
		long me = signUp("Mina");
		long ben = otherUser("Ben");
		// Creates one of each kind in turn: friend add, story-room visit, posting on Mina's wall,
		// then a commend of Mina's own posting.
		call("Ben", "POST", "User/" + me + "/friends");
		call("Ben", "GET", "User/" + me + "?is_storyroom=true");
		long written = call("Ben", "POST", "User/" + me + "/postings", "content", "Hello Mina").getLong("id");
		long mine = call(DEVICE, "POST", "User/" + me + "/postings", "content", "My day").getLong("id");
		call("Ben", "POST", "Post/" + mine + "/commenders");
		openNotifications(me, 4);

		// Rows come newest first, so the commend made last is row 0.
		assertTrue(row(0).contains("Ben commended your story."));
		assertTrue(row(1).contains("Ben commented on your story.\nHello Mina"));
		assertTrue(row(2).contains("Ben visited your story room."));
		assertTrue(row(3).contains("Ben added you as a friend."));

		Intent posting = tap(1);
		assertEquals(PostingItem_.class.getName(), posting.getComponent().getClassName());
		// The comment row opens the posting Ben wrote.
		assertEquals(written, posting.getLongExtra("id", 0));
		Intent room = tap(3);
		assertEquals(Storyroom_.class.getName(), room.getComponent().getClassName());
		// The friend row opens Ben's story room.
		assertEquals(ben, room.getLongExtra("ownerId", 0));
	}

	@Test
	public void pullingTheListLoadsItAgain() throws Exception {
		long me = signUp("Mina");
		otherUser("Ben");
		call("Ben", "POST", "User/" + me + "/friends");
		openNotifications(me, 1);
		// Cleo's friend add happens after the list loaded, so only a refresh can show it.
		otherUser("Cleo");
		call("Cleo", "POST", "User/" + me + "/friends");

		View pull = screen.mPtRnotiListView;
		long t = SystemClock.uptimeMillis();
		// Drags down from y 50 to 800 over 150 ms and releases, far enough for the list to
		// refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 800, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 800, 0));
		Host.waitUntil(() -> screen.getListAdapter().getCount() == 2);
		// The newer friend add is now row 0.
		assertTrue(row(0).contains("Cleo added you as a friend."));
	}

	@Test
	public void noNotificationsShowTheEmptyText() throws Exception {
		long me = signUp("Mina");
		openNotifications(me, 0);
		Host.waitUntil(() -> texts(screen.findViewById(android.R.id.empty)).contains("No stories yet."));
		// With no rows, the list view is hidden and the empty text shows instead.
		assertEquals(View.GONE, screen.mPtRnotiListView.getVisibility());
	}
}
