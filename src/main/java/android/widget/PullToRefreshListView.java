package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import syrinor.android.PullToRefreshBase;

/**
 * Pull-to-refresh wrapper around a ListView with id @android:id/list, so a ListActivity finds
 * the inner list.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context, attrs);
	}
}
