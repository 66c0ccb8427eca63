/*
 * Manager wrapped around one View: lookups run against that view, inject inflates a layout into it
 * and fills injected fields, and context menus for its children are shown as dialogs. The menu
 * builder and dialog helper are state shared between showContextMenuForChild and the inner
 * callback. That callback forwards item selection and panel closing to the hosting Activity's
 * window callback, using the context-menu feature id. A full close clears that state, so the next
 * request builds a fresh menu.
 */
package syrinor.android;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuPresenter;
import com.android.internal.view.menu.MyContextMenuBuilder;
import com.android.internal.view.menu.MyMenuDialogHelper;
import com.android.internal.view.menu.SubMenuBuilder;

public class ViewManager extends ContextManager {

	private MyContextMenuBuilder    			mContextMenu;
	private MyMenuDialogHelper      			mContextMenuHelper;
	private ContextMenuCallback     			mContextMenuCallback;
	private View 								mView;


	public ViewManager(View view) {
		super(view.getContext());
		mView = view;
	}

	@Override
	public <T extends View> T findViewById(int id) {
		// Unchecked cast: a wrong target type fails with ClassCastException where the result is
		// assigned.
		return (T)mView.findViewById(id);
	}

	public <T extends View> View getView() {
		return mView;
	}
	public void inject(int layout) {
		// The wrapped view must be a ViewGroup; inflating comes first so the views to be injected
		// already exist.
		inflate(layout, (ViewGroup) mView, true);
		injectViews(mView, View.class);
		injectMembers(mView);
	}

	public boolean showContextMenuForChild(View originalView) {

        // The first call creates the builder and its callback; later calls reuse the builder and
        // only empty it.
        if (mContextMenu == null) {
        	mContextMenu = new MyContextMenuBuilder(getBaseContext());
        	mContextMenu.setCallback(mContextMenuCallback = new ContextMenuCallback(Window.FEATURE_CONTEXT_MENU));
        } else {
            mContextMenu.clearAll();
        }

        mContextMenuHelper = mContextMenu.showDialog(originalView, originalView.getWindowToken());
        // The helper reports the menu's close here.
        mContextMenuHelper.setPresenterCallback(mContextMenuCallback);

        return mContextMenuHelper != null;

	}

	final public class ContextMenuCallback implements MenuBuilder.Callback, MenuPresenter.Callback {

		private final int           mFeatureId;
		private Window.Callback    	mCallback;
		private MyMenuDialogHelper	mSubMenuHelper;


		public ContextMenuCallback(int featureId) {
			mFeatureId=featureId;
			// The view's context must be an Activity, or this cast throws; its window callback
			// receives the forwarded menu events.
			final Activity activity = (Activity) getBaseContext();
			mCallback = activity.getWindow().getCallback();
		}
		synchronized private void dismissContextMenu() {
			mContextMenu = null;
			if (mContextMenuHelper != null) {
				mContextMenuHelper.dismiss();
				mContextMenuHelper = null;
			}
		}
		public Window.Callback getCallback() {
			return mCallback;
		}
		@Override
		public void onCloseMenu(final MenuBuilder menu, final boolean allMenusAreClosing) {
			// Only a full close is forwarded; closing a single level of a nested menu is ignored.
			if(!allMenusAreClosing) return;

			final Window.Callback callback = getCallback();
			if (callback != null) {
				callback.onPanelClosed(mFeatureId, menu);
			}

			// Dropping the builder here makes the next showContextMenuForChild build a new one
			// with a new callback.
			if (menu == mContextMenu) {
				dismissContextMenu();
			}

			// Dismiss the submenu, if it is showing
			if (mSubMenuHelper != null) {
				mSubMenuHelper.dismiss();
				mSubMenuHelper = null;
			}
		}
		@Override
		public boolean onOpenSubMenu(final MenuBuilder subMenu) {
			// Returning false leaves submenu opening unhandled by this callback.
			return false;
		}
		public void onCloseSubMenu(final SubMenuBuilder menu) {
			final Window.Callback callback = getCallback();
			if (callback != null) {
				callback.onPanelClosed(mFeatureId, menu.getRootMenu());
			}
		}
		@Override
		public boolean onMenuItemSelected(final MenuBuilder menu, final MenuItem item) {
			final Window.Callback callback = getCallback();
			// Without a window callback the selection counts as not handled.
			return (callback != null) && callback.onMenuItemSelected(mFeatureId, item);
		}
		@Override
		public void onMenuModeChange(final MenuBuilder menu) {
		}
	}
}
