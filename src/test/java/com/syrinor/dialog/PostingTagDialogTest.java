/*
 * Shows a PostingTagDialog over a WritingPost_ activity with "travel" as its tag, overriding
 * onPositive to copy the edit field's text into given. given stays null unless onPositive ran,
 * which the cancel test relies on. The two tests press the positive and negative buttons and check
 * the field text and whether the dialog stays open.
 */
package com.syrinor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.syrinor.AppTestBase;
import com.syrinor.R;
import com.syrinor.activity.WritingPost_;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Nothing in the app opens this dialog yet, so it is shown here on the story editor. */
public class PostingTagDialogTest extends AppTestBase {

	private PostingTagDialog dialog;
	private String given;

	@Before
	public void showDialog() throws Exception {
		signUp("Mina");
		// setup() takes the activity through its create and resume steps, so the dialog gets a
		// live activity window to attach to.
		Activity editor = Robolectric.buildActivity(WritingPost_.class,
				WritingPost_.intent(RuntimeEnvironment.getApplication()).get()).setup().get();
		dialog = new PostingTagDialog(editor, "travel") {
			@Override
			public void onPositive(EditText editText) {
				given = editText.getText().toString();
			}
		};
		dialog.show();
	}

	@Test
	public void showsTheTagAndHandsTheEditedFieldToOnPositive() {
		EditText field = (EditText) dialog.findViewById(R.id.edit);
		assertEquals("travel", field.getText().toString());
		field.setText("travel in spring");
		// button1 is the dialog's positive button; the dialog is expected to stay showing after
		// it.
		dialog.findViewById(android.R.id.button1).performClick();
		assertEquals("travel in spring", given);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void cancelClosesWithoutOnPositive() {
		// button2 is the negative button; it must close the dialog without calling onPositive.
		dialog.findViewById(android.R.id.button2).performClick();
		assertNull(given);
		assertFalse(dialog.isShowing());
	}
}
