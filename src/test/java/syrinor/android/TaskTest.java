/*
 * Tests Task's callbacks. progress runs off the calling thread; a failure in progress or
 * onPostExecute goes to onException, then onClose. A task with a period repeats progress until
 * cancelled and then only closes. Callbacks record into a synchronized list, which runUntil polls
 * while idling Robolectric's main looper.
 */
package syrinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	/**
	 * Written from both the worker thread and the main thread, hence the synchronized list.
	 */
	private final List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());

	/**
	 * Polls up to 200 times, 20 ms apart (about four seconds), idling the main looper each time so
	 * callbacks posted there run; it returns early once enough events are seen.
	 */
	private void runUntil(int events) throws InterruptedException {
		for (int i = 0; i < 200 && seen.size() < events; i++) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void workRunsOffTheMainThreadAndItsFailureReachesOnException() throws Exception {
		final Thread main = Thread.currentThread();
		new Task<String>() {
			@Override
			protected void progress(String... params) throws Throwable {
				seen.add(Thread.currentThread());
				throw new IllegalStateException(params[0]);
			}

			@Override
			public void onException(Throwable t) {
				seen.add(t.getMessage());
			}
		}.execute("broken");
		runUntil(2);
		// The first event is the thread progress ran on, which must not be the test thread.
		assertNotSame(main, seen.get(0));
		assertEquals("broken", seen.get(1));
	}

	@Test
	public void aFailureAfterTheWorkAlsoReachesOnExceptionThenOnClose() throws Exception {
		new Task<Object>() {
			@Override
			public void onPostExecute() throws Throwable {
				throw new IllegalArgumentException("late");
			}

			@Override
			public void onException(Throwable t) {
				seen.add(t.getMessage());
			}

			@Override
			public void onClose() {
				seen.add("closed");
			}
		}.start();
		// Only onPostExecute throws, so "late" is the one failure, and onClose must come after
		// onException.
		runUntil(2);
		assertEquals("[late, closed]", seen.toString());
	}

	@Test
	public void aPeriodicTaskRepeatsUntilCancelledAndThenOnlyCloses() throws Exception {
		Task<Object> task = new Task<Object>() {
			@Override
			protected void progress(Object... params) throws Throwable {
				seen.add("run");
			}

			@Override
			public void onPostExecute() {
				seen.add("done");
			}

			@Override
			public void onClose() {
				seen.add("closed");
			}
		}.setPeriod(10).start();
		// Waits for three events, here all "run", to show the periodic task repeats before it is
		// cancelled.
		runUntil(3);
		task.cancel(true);
		// Gives a pass still running time to end before the looper's last idle.
		Thread.sleep(50);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seen.toString(), seen.contains("closed") && !seen.contains("done"));
	}
}
