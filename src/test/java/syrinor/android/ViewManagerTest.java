/*
 * Tests ViewManager.showContextMenuForChild, which shows a view's context menu as an AlertDialog
 * list. Picking an item reaches the activity's onContextItemSelected and then onContextMenuClosed,
 * and the dialog goes away. Cancelling gives only the close, and the menu can then be shown again
 * with the same items.
 */
package syrinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewManagerTest {

	/** An activity that records what reaches its context-menu methods. */
	public static class MenuHost extends Activity {
		/**
		 * Events in call order; the tests read them by index.
		 */
		final List<String> events = new ArrayList<String>();

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			events.add("selected " + item.getTitle());
			return true;
		}

		@Override
		public void onContextMenuClosed(Menu menu) {
			events.add("closed");
		}
	}

	/**
	 * Makes a view whose context menu holds Copy (id 1) and Delete (id 2), and sets it as the
	 * activity's content so it is attached to a window.
	 */
	private View viewWithMenu(Activity activity) {
		View view = new View(activity);
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				menu.add(0, 1, 0, "Copy");
				menu.add(0, 2, 0, "Delete");
			}
		});
		activity.setContentView(view);
		return view;
	}

	@Test
	public void aPickedItemReachesTheActivityAndTheCloseFollows() {
		MenuHost host = Robolectric.buildActivity(MenuHost.class).setup().get();
		View view = viewWithMenu(host);
		// true means a menu was shown; the dialog is then taken as Robolectric's latest dialog.
		assertTrue(new ViewManager(view).showContextMenuForChild(view));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Clicks position 1, Delete, passing its view and id as a real list click would.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		// The callbacks may be posted to the main looper, so it is idled before the events are
		// read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("selected Delete", host.events.get(0));
		assertEquals("closed", host.events.get(1));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aCancelledMenuClosesWithoutAPickAndOpensAgain() {
		MenuHost host = Robolectric.buildActivity(MenuHost.class).setup().get();
		View view = viewWithMenu(host);
		ViewManager vm = new ViewManager(view);
		vm.showContextMenuForChild(view);
		ShadowDialog.getLatestDialog().cancel();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Only the close is recorded, since no item was picked.
		assertEquals("[closed]", host.events.toString());
		// A second show must build the menu again, with both items.
		vm.showContextMenuForChild(view);
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
	}
}
