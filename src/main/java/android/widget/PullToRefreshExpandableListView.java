package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import syrinor.android.PullToRefreshBase;

/**
 * Pull-to-refresh wrapper around an ExpandableListView with id @android:id/list, so an
 * ExpandableListActivity finds the inner list.
 */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ExpandableListView(context, attrs);
	}
}
