/*
 * Checks StickerStore: opening it from the More tab and from WritingPost's sticker pane, buying a
 * set from a row, and loading the next page while scrolling. openStore signs up, grants points and
 * waits for the first ten rows and the point label. row scrolls a position into view and returns
 * its child view, and groups reads the sticker groups that the server records as owned.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StickerStoreTest extends AppTestBase {

	private StickerStore store;

	/** Opens the store as the app does, with the given points on this device's new account. */
	private void openStore(int points) throws Exception {
		signUp("Mina");
		if (points > 0)
			call(DEVICE, "POST", "User/point", "point", String.valueOf(points));
		store = Robolectric.buildActivity(StickerStore_.class,
				StickerStore_.intent(RuntimeEnvironment.getApplication()).get()).setup().get();
		// Ten rows and a non-empty point label show that the first page and the points have both
		// loaded.
		Host.waitUntil(() -> store.getListAdapter().getCount() == 10 && store.my_point.length() > 0);
	}

	private View row(int position) throws Exception {
		ListView list = store.listView;
		// A child index is counted from the first visible position, so the row is selected first
		// and the wait holds until it lies within the visible range.
		list.setSelection(position);
		Host.waitUntil(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
		// For example position 12 with row 8 first on screen gives child 4.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private String groups() throws Exception {
		return call(DEVICE, "GET", "Sticker/group").toString();
	}

	@Test
	public void moreOpensTheStoreWithMyPointsAndTheStickers() throws Exception {
		final long me = signUp("Mina");
		// 12 points must read as 2 stickers on the store's label.
		call(DEVICE, "POST", "User/point", "point", "12");
		Main main = (Main) launch();
		Host.waitUntil(() -> Util.userId == me);
		main.getTabHost().setCurrentTab(3);
		More more = (More) main.getCurrentActivity();
		// The num_4 item on the More tab opens the store.
		more.onClick(more.findViewById(R.id.num_4));
		Intent intent;
		do // past the permission request that the launch answered
			intent = shadowOf((Activity) main).getNextStartedActivity();
		while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
		store = Robolectric.buildActivity(StickerStore_.class, intent).setup().get();
		Host.waitUntil(() -> store.getListAdapter().getCount() == 10 && store.my_point.length() > 0);
		assertEquals("You can open 2 stickers.", store.my_point.getText().toString());
		assertEquals("Basic", ((TextView) row(0).findViewById(R.id.name)).getText().toString());
		// Opening the store must record the sticker notification as shown on the server.
		assertEquals(true, call(DEVICE, "GET", "Sticker/notification").getBoolean("shown"));
	}

	@Test
	public void theStickerPaneOpensTheStore() throws Exception {
		signUp("Mina");
		WritingPost post = Robolectric.buildActivity(WritingPost_.class,
				WritingPost_.intent(RuntimeEnvironment.getApplication()).get()).setup().get();
		// The sticker button also hides the keyboard of the focused field, which this host has not
		// focused; the pane it shows is opened here.
		post.emoticonManager.showPane();
		Host.waitUntil(() -> texts(post.emoticonManager).contains("Store"));
		// findText searches depth first, so the first view in child order whose text is exactly
		// "Store" is clicked.
		findText(post.emoticonManager, "Store").performClick();
		ShadowActivity.IntentForResult started = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(StickerStore_.class.getName(), started.intent.getComponent().getClassName());
		// The request code must be the store's own constant so WritingPost can recognise the
		// returning result.
		assertEquals(StickerStore.REQUEST_START_STICKER_STORE, started.requestCode);
	}

	/**
	 * A matching view is returned before its children are searched, and null means nothing under
	 * the view has that exact text.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void purchaseSpendsThePointsAndMarksTheRowBought() throws Exception {
		// 5 points buys exactly one set, leaving a label of 0.
		openStore(5);
		View purchase = row(1).findViewById(R.id.purchase);
		purchase.performClick();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> !purchase.isEnabled());
		assertEquals("You can open 0 stickers.", store.my_point.getText().toString());
		// Row 1 is the Animals set, so owning it shows in the groups read from the server.
		assertTrue(groups().contains("Animals"));
	}

	@Test
	public void purchaseWithTooFewPointsIsNotSent() throws Exception {
		openStore(4);
		View purchase = row(1).findViewById(R.id.purchase);
		purchase.performClick();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// Driving the host for 500 ms gives any request time to finish before the server is
		// checked for Animals.
		Host.drive(500);
		assertEquals("You need more points.", ShadowToast.getTextOfLatestToast());
		assertTrue(purchase.isEnabled());
		assertFalse(groups().contains("Animals"));
	}

	@Test
	public void scrollingPagesInTheRestAndStopsAtTheEnd() throws Exception {
		openStore(0);
		ListView list = store.listView;
		row(0);
		// The fling state is set before selecting row 10, which reaches the end of the first page
		// and loads the remaining two rows.
		store.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		list.setSelection(10);
		Host.waitUntil(() -> store.getListAdapter().getCount() == 12);
		// Selecting row 12 after the last row is loaded must send no further request. The count
		// stays at 12, no last-page toast appears, and the progress bar stays gone.
		list.setSelection(12);
		Host.drive(1000);
		assertEquals(12, store.getListAdapter().getCount());
		assertNotEquals("This is the last page.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, store.findViewById(R.id.progress_bar).getVisibility());
	}
}
