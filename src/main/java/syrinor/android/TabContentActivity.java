/*
 * Activity meant to run inside a parent activity, such as a tab host: back presses and menu events
 * go to the parent when one exists, and are handled here only when the activity runs on its own.
 */
package syrinor.android;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import roboguice.activity.RoboActivity;

public class TabContentActivity extends RoboActivity {

	/**
	 * Looks up the standard list id in the content view; the cast fails if that view is not a
	 * ListView.
	 */
	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	@Override
	public void onBackPressed() {
		if (getParent() == null) super.onBackPressed();
		else getParent().onBackPressed();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        	return (getParent() == null)
					? super.onMenuItemSelected(featureId, item)
					: getParent().onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return (getParent() == null)
				? super.onMenuOpened(featureId, menu)
				: getParent().onMenuOpened(featureId, menu);
	}
}
