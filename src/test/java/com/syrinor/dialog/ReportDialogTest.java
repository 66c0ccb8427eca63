/*
 * Tests for ReportDialog, reached the way a user would. Each test signs up, has Bora post a story,
 * long-presses the visible posting_info view in Recommend and picks the report item with
 * RecommendTest.pick. One test sends a chosen reason and checks the server's report count. The
 * other checks the toast for a missing reason and the refusal once five reports already exist.
 */
package com.syrinor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.TabActivity;
import android.view.View;
import android.widget.Spinner;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.activity.Recommend;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportDialogTest extends AppTestBase {

	/** Opens the report on Bora's story from its long-press menu in Recommend. */
	private ReportDialog open() throws Exception {
		signUp("Mina");
		otherUser("Bora");
		call("Bora", "POST", "User/postings", "content", "A story of Bora's");
		TabActivity main = (TabActivity) launch();
		Recommend r = (Recommend) main.getCurrentActivity();
		// Waiting for the story text and then driving lets the rows lay out; only visible
		// posting_info views are long-pressed.
		Host.waitUntil(() -> texts(r.getWindow().getDecorView()).contains("A story"));
		Host.drive(200);
		for (View v : com.syrinor.activity.RecommendTest.find(r.getWindow().getDecorView(), R.id.posting_info, new ArrayList<View>()))
			if (v.getVisibility() == View.VISIBLE)
				v.performLongClick();
		com.syrinor.activity.RecommendTest.pick(R.string.report);
		return (ReportDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void sendsTheChosenReason() throws Exception {
		ReportDialog d = open();
		Spinner reasons = (Spinner) d.findViewById(R.id.spinner1);
		// Position 1 is picked because, as the next test shows, sending with the initial selection
		// is refused.
		reasons.setSelection(1);
		d.findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> string(R.string.report_complete).equals(ShadowToast.getTextOfLatestToast()));
		// After one send the server counts one report for DEVICE.
		assertEquals(1, call(DEVICE, "GET", "User/report").getInt("value"));
		assertFalse(d.isShowing());
	}

	@Test
	public void asksForAReasonAndStopsAtTheLimit() throws Exception {
		ReportDialog d = open();
		d.findViewById(android.R.id.button1).performClick();
		assertEquals("Please choose a reason to report.", ShadowToast.getTextOfLatestToast());
		// Five reports posted straight to the server reach the limit; the dialog's send then gets
		// report_maximum and the count stays 5.
		for (int i = 0; i < 5; i++)
			call(DEVICE, "POST", "User/report", "id", "1", "whom", "2", "content", "spam");
		((Spinner) d.findViewById(R.id.spinner1)).setSelection(1);
		d.findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> string(R.string.report_maximum).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, call(DEVICE, "GET", "User/report").getInt("value"));
	}
}
