/*
 * Drives the Recommend tab to a story that one other user has commended, opens its commenders
 * screen from the row's long-press menu, and checks the count line, the commender's name and that
 * tapping the commender's row shows a profile dialog. The users, the posting and the commendation
 * are all made on the server before launch, so the screen loads them like real data.
 */
package com.syrinor.activity;

import static com.syrinor.activity.RecommendTest.decor;
import static com.syrinor.activity.RecommendTest.pick;
import static com.syrinor.activity.RecommendTest.rowView;
import static com.syrinor.activity.RecommendTest.started;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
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
public class CommendersTest extends AppTestBase {

	@Test
	public void listsAStorysCommendersWhoseRowsOpenTheirProfiles() throws Exception {
		signUp("Mina");
		long bora = otherUser("Bora");
		otherUser("Cara");
		call("Bora", "POST", "User/postings", "content", "A story of Bora's");
		// Bora has posted once at this point, so entry 0 of the postings list is that story and
		// its id is the one commended next.
		long pid = call("Bora", "GET", "User/" + bora + "/postings").getJSONArray("data").getJSONObject(0).getLong("id");
		call("Cara", "POST", "Post/" + pid + "/commenders");
		TabActivity main = (TabActivity) launch();
		Recommend r = (Recommend) main.getCurrentActivity();
		Host.waitUntil(() -> texts(decor(r)).contains("A story"));
		Host.drive(200);
		rowView(decor(r), R.id.posting_info, "A story").performLongClick();
		pick(R.string.commenders);
		// The commenders screen may be started from the tab's own activity or from its TabActivity
		// parent, so the queue of either shadow is checked.
		Host.waitUntil(() -> org.robolectric.Shadows.shadowOf(r).peekNextStartedActivity() != null
				|| org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
		Commenders c = Robolectric.buildActivity(Commenders_.class, started(r, main)).setup().get();
		Host.drive(200);
		assertTrue(texts(decor(c)).contains(c.getString(R.string.how_many_people, 1)));
		assertTrue(texts(decor(c)).contains("Cara"));
		ExpandableListView list = c.getExpandableListView();
		// Child 0 is the group header; child 1 is the row of Cara, the only commender, so clicking
		// it must bring up her profile.
		View row = list.getChildAt(1);
		list.performItemClick(row, 1, 0);
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProfileDialog && ShadowDialog.getLatestDialog().isShowing());
	}
}
