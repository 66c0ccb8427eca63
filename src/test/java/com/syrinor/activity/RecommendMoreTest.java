/*
 * Drives the RecommendMore screen that a tag on a Recommend row opens, against a server seeded
 * with three users who share an interest and a posting that mentions it. openFromRecommend
 * launches Main, waits for Recommend's first group, clicks the row's tag and builds RecommendMore
 * from the captured intent. The group helper finds a group by its type, and child scrolls a child
 * into view to get its row. The tests check that children open a profile dialog or a posting, and
 * that the context menu shows a profile or removes the row.
 */
package com.syrinor.activity;

import static com.syrinor.activity.RecommendTest.decor;
import static com.syrinor.activity.RecommendTest.pick;
import static com.syrinor.activity.RecommendTest.rowView;
import static com.syrinor.activity.RecommendTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.dialog.ProfileDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A screen tall enough for the Recommend rows under the business row. */
@Config(qualifiers = "h1000dp")
public class RecommendMoreTest extends AppTestBase {

	/** Opens the tag's matches the way a Recommend row's tag does; returns the screen. */
	private RecommendMore openFromRecommend(String user) throws Exception {
		TabActivity main = (TabActivity) launch();
		Recommend r = (Recommend) main.getCurrentActivity();
		// The size check guards get(0), because childData can exist before its first group has any
		// rows.
		Host.waitUntil(() -> r.childData.size() > 0 && !r.childData.get(0).isEmpty());
		Host.drive(200);
		rowView(decor(r), R.id.user_info, user).findViewById(R.id.tag).performClick();
		Intent intent = started(r, main);
		assertEquals(RecommendMore_.class.getName(), intent.getComponent().getClassName());
		RecommendMore more = Robolectric.buildActivity(RecommendMore_.class, intent).setup().get();
		// Waits for all three groups before flat positions are computed, since a group added later
		// would shift them.
		Host.waitUntil(() -> more.groupData.size() == 3);
		Host.drive(200);
		return more;
	}

	private int group(RecommendMore more, long type) {
		for (int g = 0; g < more.groupData.size(); g++)
			if (more.groupData.get(g).getLong("type") == type)
				return g;
		// Failing here keeps a missing group from turning into a wrong index in later lookups.
		throw new AssertionError("no group of type " + type);
	}

	private View child(RecommendMore more, int g, int c) throws Exception {
		ExpandableListView list = more.getExpandableListView();
		// The group and child are packed into a flat position, and that row is selected so it gets
		// laid out. The first visible position is then subtracted because getChildAt counts only
		// the views on screen. For example, flat 7 with first visible 5 returns child view 2.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		list.setSelection(flat);
		Host.drive(100);
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	private void setUp() throws Exception {
		// Seeds the device user and two others. The third is registered directly with music as
		// both interest and ability, and the second posts a story about music.
		signUp("Mina");
		otherUser("Bora");
		call("Cara", "POST", "Register", "name", "Cara", "email", "cara@example.com", "password", "secret1",
				"interests", "music", "my_abilities", "music");
		call("Bora", "POST", "User/postings", "content", "Some music tonight");
	}

	@Test
	public void aRowsTagOpensTheTagsMatchesWhoseChildrenOpenAProfileOrAPosting() throws Exception {
		setUp();
		RecommendMore more = openFromRecommend("Bora");
		assertEquals("music", more.getTitle().toString());
		int users = group(more, 6), stories = group(more, 15);
		assertEquals("Cara", more.childData.get(users).get(0).getString("name"));
		ExpandableListView list = more.getExpandableListView();
		View row = child(more, users, 0);
		list.performItemClick(row, list.getPositionForView(row), 0);
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProfileDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		row = child(more, stories, 0);
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertEquals(PostingItem_.class.getName(), started(more).getComponent().getClassName());
	}

	@Test
	public void aChildsContextMenuViewsTheProfileOrHidesTheRow() throws Exception {
		setUp();
		RecommendMore more = openFromRecommend("Bora");
		int users = group(more, 8);
		child(more, users, 0).performLongClick();
		pick(R.string.view_profile);
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProfileDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		child(more, users, 0).performLongClick();
		pick(R.string.stop_view_news);
		// pick already drives the loop for 200 ms, so the row's removal is checked without a
		// further wait.
		assertTrue(more.childData.get(users).isEmpty());
	}
}
