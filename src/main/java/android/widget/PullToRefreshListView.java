package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import syrinor.android.PullToRefreshBase;

/**
 * Pull-to-refresh wrapper around a ListView with id @android:id/list, so a ListActivity finds
 * the inner list, and an empty header row.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context, attrs);
		// As in the library this stands for, the list's first row is a header, so the screens
		// count their items from position 1.
		list.addHeaderView(new View(context), null, false);
		return list;
	}
}
