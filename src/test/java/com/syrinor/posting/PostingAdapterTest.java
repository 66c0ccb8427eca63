package com.syrinor.posting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.activity.Storyroom;
import com.syrinor.activity.Storyroom_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PostingAdapterTest extends AppTestBase {

	private int commenders(long story) throws Exception {
		return call(DEVICE, "GET", "Post/" + story + "/commenders").getJSONArray("data").length();
	}

	@Test
	public void commendingAFeedRowTogglesItAndTheRowStaysSoWhenDrawnAgain() throws Exception {
		signUp("Mina");
		long ana = otherUser("Ana");
		long story = call("Ana", "POST", "User/postings", "content", "Ana went hiking in the hills today").getLong("id");
		Intent intent = Storyroom_.intent(RuntimeEnvironment.getApplication()).ownerId(ana).ownerName("Ana").get();
		final Storyroom room = Robolectric.buildActivity(Storyroom_.class, intent).setup().get();
		Host.waitUntil(() -> room.getListAdapter().getCount() == 1);
		final ListView list = room.getListView();
		final View row = room.getListAdapter().getView(0, null, list);

		row.findViewById(R.id.commend).performClick();
		Host.waitUntil(() -> text(row, R.id.commend_count).equals("1"));
		assertEquals(1, commenders(story));
		// Drawn again, recycled or new, the row keeps the commend.
		View again = room.getListAdapter().getView(0, row, list);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cancel_n), text(again, R.id.commend));
		View fresh = room.getListAdapter().getView(0, null, list);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cancel_n), text(fresh, R.id.commend));
		assertEquals("1", text(fresh, R.id.commend_count));

		again.findViewById(R.id.commend).performClick();
		Host.waitUntil(() -> text(again, R.id.commend_count).equals("0"));
		assertEquals(0, commenders(story));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.commend), text(room.getListAdapter().getView(0, null, list), R.id.commend));
	}
}
