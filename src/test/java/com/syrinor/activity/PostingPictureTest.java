/*
 * Tests the full-screen picture viewer: captions, the page counter, the details button, a zoom
 * that turns paging off, and opening from a posting's picture. Picture URLs point at the test
 * server's preview files. open builds the same intent Recommend's business rows send. Captions are
 * found by each page's layout-param position, because child order need not match page order.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EnlargeableView;
import android.widget.TextView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PostingPictureTest extends AppTestBase {

	private List<String> pictures(int count) {
		String[] urls = new String[count];
		for (int i = 0; i < count; i++)
			urls[i] = server.getUrl() + "/files/catalog/preview-" + (i + 1) + ".png";
		return Arrays.asList(urls);
	}

	/** Opens the viewer with the intent Recommend's business rows send. */
	private PostingPicture open(long pid, List<String> pictures, List<String> contents) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = PostingPicture_.intent(app).pictures(pictures).pid(pid).contents(contents).position(0).get();
		return Robolectric.buildActivity(PostingPicture_.class, intent).setup().get();
	}

	/** The caption the page of the picture shows, or null when it hides it. */
	private static String caption(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page position sits in the pager's layout params and is read by reflection.
			if ((int) ReflectionHelpers.getField(page.getLayoutParams(), "position") == position) {
				TextView tv = (TextView) page.findViewById(R.id.content);
				// A hidden caption yields null, telling apart an empty caption from one that
				// shows.
				return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
			}
		}
		// The pager keeps only nearby pages as children, so a page far from the current one is not
		// found.
		throw new AssertionError("no page " + position);
	}

	@Test
	public void picturesShowWithTheirCaptionsAndCounterAndOpenThePosting() throws Exception {
		signUp("Mina");
		// The middle caption is empty, so that page must hide its caption.
		PostingPicture viewer = open(42, pictures(3), Arrays.asList("Sunrise over the sea", "", "The harbour"));
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
		// The current page and its neighbour are laid out before captions are read.
		Host.waitUntil(() -> pager.getChildCount() >= 2);
		assertEquals("1/3", text(viewer, R.id.picture_count));
		assertEquals("Sunrise over the sea", caption(pager, 0));
		assertEquals(null, caption(pager, 1));

		pager.setCurrentItem(2);
		// Runs the looper 300 ms so the jump to page 2 settles and the counter updates.
		Host.drive(300);
		assertEquals("3/3", text(viewer, R.id.picture_count));
		assertEquals("The harbour", caption(pager, 2));

		viewer.findViewById(R.id.details).performClick();
		Intent posting = shadowOf(viewer).getNextStartedActivity();
		assertEquals(PostingItem_.class.getName(), posting.getComponent().getClassName());
		assertEquals(42, posting.getLongExtra("id", 0));
		// Opening the posting also finishes the viewer.
		assertTrue(viewer.isFinishing());
	}

	/**
	 * Two taps at the centre 150 ms apart, each 50 ms long, read as one double tap.
	 */
	private static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Whether a drag on the pager turns its pages. */
	private static boolean pages(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		return pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void aZoomedPictureWiderThanThePageTurnsPagingOff() throws Exception {
		signUp("Mina");
		PostingPicture viewer = open(42, pictures(2), null);
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
		// Zooming needs the picture, so the test waits until the drawable has loaded.
		Host.waitUntil(() -> pager.getChildCount() == 2
				&& ((EnlargeableView) pager.getChildAt(0).findViewById(R.id.picture)).getDrawable() != null);
		View picture = pager.getChildAt(0).findViewById(R.id.picture);
		assertTrue(pages(pager));

		// A double tap zooms the picture wider than the page, and the pager stops paging; a second
		// one zooms back.
		doubleTap(picture);
		assertFalse(pages(pager));
		doubleTap(picture);
		assertTrue(pages(pager));
	}

	@Test
	public void aPostingsPictureOpensAtThatPictureWithoutTheDetailsButton() throws Exception {
		signUp("Mina");
		otherUser("Ana");
		// A posting with two file parts, so its screen shows two picture tiles.
		long story = Media.post(server.getUrl(), "Ana", "User/postings", "content", "Two pictures of the sea",
				"picture", "file:a.jpg", "picture", "file:b.jpg").getLong("id");
		final PostingItem item = Robolectric.buildActivity(PostingItem_.class,
				PostingItem.createIntent(RuntimeEnvironment.getApplication(), story)).setup().get();
		final ViewGroup tiles = (ViewGroup) item.findViewById(R.id.pictures);
		Host.waitUntil(() -> tiles.getChildCount() == 2);

		tiles.getChildAt(1).performClick();
		Intent intent = shadowOf(item).getNextStartedActivity();
		PostingPicture viewer = Robolectric.buildActivity(PostingPicture_.class, intent).setup().get();
		// Tapping the second tile opens the viewer at that picture.
		assertEquals("2/2", text(viewer, R.id.picture_count));
		// Opened from the posting itself, the viewer hides the button back to it.
		assertEquals(View.GONE, viewer.findViewById(R.id.details).getVisibility());
	}
}
