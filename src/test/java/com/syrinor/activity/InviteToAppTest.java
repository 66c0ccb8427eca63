/*
 * Opens InviteToApp after sign-up and waits for its first page of 50 Facebook friends, then taps
 * the invite buttons of rows and presses the title buttons. Each sent request is read from
 * WebDialog.SENT, whose size taken before the press is the index where the new request will land.
 * Points are read back from the server, and paging is driven by calling the screen's scroll
 * callbacks directly.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.facebook.widget.WebDialog;
import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InviteToAppTest extends AppTestBase {

	/** The stand-in Facebook account's id; its friends are this plus 1, 2, ... */
	private static final long FACEBOOK_ID = 100000000000001L;

	private InviteToApp invite;
	private ListView list;

	/** Opens the invite screen as InviteDialog does, once its first page of friends is in. */
	private void open() throws Exception {
		signUp("Mina");
		invite = Robolectric.buildActivity(InviteToApp_.class,
				InviteToApp_.intent(RuntimeEnvironment.getApplication()).get()).setup().get();
		list = invite.listView;
		// The invite message uses the user's name, so the screen counts as ready only when the
		// page is in and the name is set.
		Host.waitUntil(() -> invite.getListAdapter().getCount() == 50 && invite.name != null);
	}

	/** Taps the invite button of the friend at the index. */
	private void select(int index) throws Exception {
		list.setSelection(index);
		// setSelection lays out later, so this waits until the index is on screen; the child at
		// index minus the first visible position is that friend's row.
		Host.waitUntil(() -> index >= list.getFirstVisiblePosition() && index <= list.getLastVisiblePosition());
		list.getChildAt(index - list.getFirstVisiblePosition()).findViewById(R.id.invite).performClick();
	}

	private int points() throws Exception {
		return call(DEVICE, "GET", "User?fields=my_point").getInt("my_point");
	}

	@Test
	public void selectedFriendsGetTheRequestAndThePointsAreAdded() throws Exception {
		open();
		select(0);
		select(2);
		// The size before pressing done is the index of the request this press sends.
		int sent = WebDialog.SENT.size();
		invite.onClick(invite.findViewById(R.id.btn_title_right_first));
		Host.waitUntil(invite::isFinishing);
		Bundle request = WebDialog.SENT.get(sent);
		// Rows 0 and 2 hold the friends FACEBOOK_ID + 1 and + 3; their ids are joined by a comma
		// in the request's "to".
		assertEquals((FACEBOOK_ID + 1) + "," + (FACEBOOK_ID + 3), request.getString("to"));
		assertEquals("Mina invites you to join.", request.getString("message"));
		assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast());
		// Two friends invited give two points, one each.
		assertEquals(2, points());
	}

	@Test
	public void aFriendTappedTwiceIsNotInvited() throws Exception {
		open();
		select(0);
		select(1);
		// A second tap on row 0 takes it back out, so only row 1, id FACEBOOK_ID + 2, is sent.
		select(0);
		int sent = WebDialog.SENT.size();
		invite.onClick(invite.findViewById(R.id.btn_title_right_first));
		Host.waitUntil(invite::isFinishing);
		assertEquals(String.valueOf(FACEBOOK_ID + 2), WebDialog.SENT.get(sent).getString("to"));
	}

	@Test
	public void doneWithNobodySelectedSendsNothing() throws Exception {
		open();
		int sent = WebDialog.SENT.size();
		invite.onClick(invite.findViewById(R.id.btn_title_right_first));
		Host.drive(500);
		assertEquals(sent, WebDialog.SENT.size());
		// With nobody selected the screen stays open.
		assertTrue(!invite.isFinishing());
	}

	@Test
	public void backLeavesWithoutTheRequestsDialog() throws Exception {
		open();
		select(0);
		int sent = WebDialog.SENT.size();
		invite.onClick(invite.findViewById(R.id.btn_title_left));
		Host.drive(500);
		assertTrue(invite.isFinishing());
		assertEquals(sent, WebDialog.SENT.size());
		// Leaving by back sends nothing, so no points are added.
		assertEquals(0, points());
	}

	/** The list's scroll callbacks for a fling that reaches the footer, then stops. */
	private void flingToTheEnd() {
		invite.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// First visible 45 plus 6 visible is 51, the total, so the last item, the footer after the
		// 50 friends, is on screen.
		invite.onScroll(list, 45, 6, 51);
		invite.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void aFlingToTheEndPagesInTheNextFriends() throws Exception {
		open();
		flingToTheEnd();
		// The next page adds 10 friends, 60 in all; position 59 holds FACEBOOK_ID + 60.
		Host.waitUntil(() -> invite.getListAdapter().getCount() == 60);
		assertEquals(FACEBOOK_ID + 60, list.getItemIdAtPosition(59));
		assertEquals(View.GONE, invite.findViewById(R.id.progress_bar).getVisibility());
	}

	@Test
	public void aPageThatFailsIsAskedForAgainOnTheNextFling() throws Exception {
		open();
		flingToTheEnd();
		// The token ends while the page is asked for, so Facebook answers with an error.
		invite.mSession.closeAndClearTokenInformation();
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		// After the failed page the progress bar is hidden again, and the following fling must ask
		// for the same page once more.
		assertEquals(View.GONE, invite.findViewById(R.id.progress_bar).getVisibility());
		flingToTheEnd();
		Host.waitUntil(() -> invite.getListAdapter().getCount() == 60);
		assertEquals(FACEBOOK_ID + 60, list.getItemIdAtPosition(59));
	}
}
