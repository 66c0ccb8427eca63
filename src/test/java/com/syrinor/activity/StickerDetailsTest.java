/*
 * Opens StickerDetails from a StickerStore row, the way the store starts it for a result, and
 * checks buying a set and handing the result back to the store. openDetails signs up, grants the
 * points and waits for the store's ten rows and point label. It then clicks the row and builds the
 * details activity from the captured intent. store and started are kept in fields so a test can
 * feed the details result back to the same store.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.talk.Sticker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StickerDetailsTest extends AppTestBase {

	private StickerStore store;
	private ShadowActivity.IntentForResult started;

	/** Opens the store with the given points and taps the row at the position. */
	private StickerDetails openDetails(int points, int position) throws Exception {
		signUp("Mina");
		// For 0 no grant request is sent at all.
		if (points > 0)
			call(DEVICE, "POST", "User/point", "point", String.valueOf(points));
		store = Robolectric.buildActivity(StickerStore_.class,
				StickerStore_.intent(RuntimeEnvironment.getApplication()).get()).setup().get();
		// Ten rows and a non-empty point label show that the first page and the points have loaded
		// before a row is tapped.
		Host.waitUntil(() -> store.getListAdapter().getCount() == 10 && store.my_point.length() > 0);
		ListView list = store.listView;
		// The row is clicked with a null view and its own id. The captured request is kept so that
		// its result can be returned later.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		started = shadowOf(store).getNextStartedActivityForResult();
		return Robolectric.buildActivity(StickerDetails_.class, started.intent).setup().get();
	}

	@Test
	public void purchaseInTheDetailsComesBackToTheList() throws Exception {
		StickerDetails details = openDetails(7, 1);
		assertEquals("Animals", details.name.getText().toString());
		// The counts asserted across these tests fit 5 points per set rounded down: 7 gives 1, 12
		// gives 2, and 4 is too few.
		assertEquals("You can open 1 stickers.", details.my_point.getText().toString());
		details.onClick(details.purchase);
		// button1 confirms the purchase. The button then turns disabled and reads Bought.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> !details.purchase.isEnabled());
		assertEquals("Bought", details.purchase.getText().toString());

		// Feeding the details result back to the store must mark row 1 as purchased and lower the
		// store's label to 0.
		shadowOf(store).receiveResult(started.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		assertTrue(((Sticker) store.getListAdapter().getItem(1)).purchased);
		assertEquals("You can open 0 stickers.", store.my_point.getText().toString());
	}

	@Test
	public void aFreeSetShowsAsBought() throws Exception {
		// Row 0 is the free Basic set, which must already show as bought and disabled.
		StickerDetails details = openDetails(0, 0);
		assertEquals("Basic", details.name.getText().toString());
		assertFalse(details.purchase.isEnabled());
		assertEquals("Bought", details.purchase.getText().toString());
	}

	@Test
	public void purchaseWithTooFewPointsIsNotSent() throws Exception {
		// 4 points is less than one set, so the purchase must stop at a toast and leave the result
		// RESULT_CANCELED.
		StickerDetails details = openDetails(4, 1);
		details.onClick(details.purchase);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.drive(500);
		assertEquals("You need more points.", ShadowToast.getTextOfLatestToast());
		assertTrue(details.purchase.isEnabled());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
	}
}
