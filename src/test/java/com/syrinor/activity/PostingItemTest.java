/*
 * Tests the single-posting screen: commending and cancelling it, sharing its text with another
 * app, and how its result updates the Recommend list. Postings are made as Ana through the server,
 * and open waits until the author's name shows, meaning the posting has loaded. The screen's
 * result intent carries is_commended and commend_count, which Recommend applies to its row.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PostingItemTest extends AppTestBase {

	/**
	 * Posts as the given device and returns the new posting's id.
	 */
	private long post(String device, String content) throws Exception {
		return call(device, "POST", "User/postings", "content", content).getLong("id");
	}

	private static PostingItem open(Intent intent) throws Exception {
		final PostingItem item = Robolectric.buildActivity(PostingItem_.class, intent).setup().get();
		Host.waitUntil(() -> text(item, R.id.name).length() > 0);
		return item;
	}

	/**
	 * Counts the posting's commenders on the server, so the screen's count can be checked against
	 * it.
	 */
	private int commenders(long story) throws Exception {
		return call(DEVICE, "GET", "Post/" + story + "/commenders").getJSONArray("data").length();
	}

	@Test
	public void aPostingIsShownCommendedAndUncommended() throws Exception {
		signUp("Mina");
		otherUser("Ana");
		long story = post("Ana", "Ana went hiking in the hills today");

		final PostingItem item = open(PostingItem.createIntent(RuntimeEnvironment.getApplication(), story));
		assertEquals("Ana", text(item, R.id.name));
		assertEquals("Ana went hiking in the hills today", text(item, R.id.content));

		item.findViewById(R.id.commend).performClick();
		// The first click commends: the count becomes 1 and the button offers to cancel.
		Host.waitUntil(() -> text(item, R.id.commend_count).equals("1"));
		assertEquals(string(R.string.cancel_n), text(item, R.id.commend));
		assertEquals(1, commenders(story));
		Intent result = shadowOf(item).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
		assertTrue(result.getBooleanExtra("is_commended", false));
		// The result carries the state and count, so a caller can update without reloading.
		assertEquals(1L, result.getLongExtra("commend_count", -1));

		// The second click cancels the commend, back to 0.
		item.findViewById(R.id.commend).performClick();
		Host.waitUntil(() -> text(item, R.id.commend_count).equals("0"));
		assertEquals(0, commenders(story));
		assertFalse(shadowOf(item).getResultIntent().getBooleanExtra("is_commended", true));
	}

	@Test
	public void sharingAPostingOffersItsTextToOtherApps() throws Exception {
		signUp("Mina");
		otherUser("Ana");
		long story = post("Ana", "Ana went hiking in the hills today");
		Application app = RuntimeEnvironment.getApplication();
		// Registers one app for text/plain ACTION_SEND, so the share dialog's "more" has a target.
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "org.example.notes";
		notes.activityInfo.name = "org.example.notes.Share";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);

		PostingItem item = open(PostingItem.createIntent(app, story));
		item.findViewById(R.id.share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();

		Intent chooser = shadowOf(app).getNextStartedActivity();
		// The started intent is a chooser wrapping the actual share intent.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share intent is aimed at the one resolved app and carries the posting's text.
		assertEquals("org.example.notes", share.getPackage());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Ana went hiking in the hills today"));
	}

	/**
	 * Depth-first, collects every visible view with the id, including the starting view.
	 */
	private static void find(View view, int id, List<View> found) {
		if (view.getId() == id && view.getVisibility() == View.VISIBLE)
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				find(((ViewGroup) view).getChildAt(i), id, found);
	}

	/**
	 * First visible posting row in the Recommend list, or null while it has not loaded.
	 */
	private static View postingRow(Recommend recommend) {
		List<View> found = new ArrayList<View>();
		find(recommend.getExpandableListView(), R.id.posting_info, found);
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void theCommendMadeInAPostingIsReadBackByTheRecommendList() throws Exception {
		final long me = signUp("Mina");
		otherUser("Ana");
		long story = post("Ana", "Ana went hiking in the hills today");

		Activity main = launch();
		Host.waitUntil(() -> Util.userId == me);
		// Recommend is the group's current activity right after launch.
		final Recommend recommend = (Recommend) ((ActivityGroup) main).getCurrentActivity();
		Host.waitUntil(() -> postingRow(recommend) != null);
		postingRow(recommend).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(story, intent.getLongExtra("id", 0));

		PostingItem item = open(intent);
		item.findViewById(R.id.commend).performClick();
		Host.waitUntil(() -> shadowOf(item).getResultIntent() != null);
		// Delivers the posting's result by hand under Recommend's request code, as a return from
		// the screen would.
		recommend.onActivityResult(Recommend.REQUEST_CODE_RECOMMEND_TO_STORY, Activity.RESULT_OK, shadowOf(item).getResultIntent());
		// The row now shows the commend and a count of 1.
		Host.waitUntil(() -> text(postingRow(recommend), R.id.commend).equals(string(R.string.cancel_n))
				&& text(postingRow(recommend), R.id.commend_count).equals("1"));
	}
}
