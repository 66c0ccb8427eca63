/*
 * Tests the image picker with a fake MediaStore provider that answers three fixed paths. In
 * single-pick mode one tap finishes with that path; in multiple-pick mode taps toggle pictures,
 * and button1 finishes with the picked paths.
 */
package com.syrinor.util.customgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.syrinor.activity.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The picker's two answers, as ManagePicture ("syrinor.ACTION_PICK", "single_path") and
 * WritingPost ("syrinor.ACTION_MULTIPLE_PICK", "all_path") read them.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomGalleryActivityTest {

	/**
	 * The paths every query answers, in this order; a grid position indexes straight into this
	 * array.
	 */
	private static final String[] PATHS = { "/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg", "/sdcard/DCIM/c.jpg" };

	/**
	 * MediaStore's images, one row a path, with the columns asked for.
	 */
	public static class Images extends Media.Provider {
		/**
		 * Answers any query the same way, whatever the uri, selection or sort order. The DATA
		 * column gets the row's path, and every other column asked for gets the row's number from
		 * 1, so an id column reads 1, 2, 3.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The projection must not be null, because the cursor takes its columns and each row
			// is sized to it.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < PATHS.length; i++) {
				Object[] row = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					row[c] = MediaStore.Images.Media.DATA.equals(projection[c]) ? PATHS[i] : (long) (i + 1);
				}
				cursor.addRow(row);
			}
			return cursor;
		}
	}

	@Before
	public void setUp() {
		// Registers the fake under MediaStore's authority before each test, so the activity's
		// image queries reach it.
		Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
	}

	private CustomGalleryActivity start(String action) {
		return Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(action)).setup().get();
	}

	@Test
	public void singlePickAnswersTheTappedPath() {
		CustomGalleryActivity activity = start("syrinor.ACTION_PICK");
		GridView grid = (GridView) activity.findViewById(android.R.id.list);

		// The view is null, so the handler must find the path by position: position 1 gives
		// PATHS[1].
		grid.performItemClick(null, 1, 1);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(PATHS[1], shadowOf(activity).getResultIntent().getStringExtra("single_path"));
	}

	@Test
	public void multiplePickAnswersTheSelectedPathsOnTheButton() {
		CustomGalleryActivity activity = start("syrinor.ACTION_MULTIPLE_PICK");
		GridView grid = (GridView) activity.findViewById(android.R.id.list);

		// Taps go 2, 0, 1, then 1 again, which takes b.jpg back out. The answer is PATHS[0] then
		// PATHS[2]: grid order, not tap order.
		grid.performItemClick(null, 2, 2);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		// A second tap takes a picture out again.
		grid.performItemClick(null, 1, 1);
		// Taps alone never end a multiple pick; only button1 answers.
		assertFalse(activity.isFinishing());

		activity.findViewById(android.R.id.button1).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(new String[] { PATHS[0], PATHS[2] },
				shadowOf(activity).getResultIntent().getStringArrayExtra("all_path"));
	}
}
