/*
 * ArrayAdapter for auto-complete fields whose suggestions come from the subclass's
 * getFilteredValues. The filter is created lazily and computes values on the filter's worker
 * thread, caching the last constraint and result. On publishing, it replaces the adapter's
 * contents with the new values, or invalidates the data when nothing matched.
 */
package weldanex.android;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.Collection;

import syrinor.android.ContextManager;

public abstract class AutoCompleteAdapter<T> extends ArrayAdapter<T> {

	private Filter mFilter;


	public AutoCompleteAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	protected abstract Collection<T> getFilteredValues(CharSequence constraint);

	private class ArrayFilter extends Filter {

		private CharSequence mConstraint;
		private FilterResults mResult;

		@Override
		protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
			// Results are published only for the constraint object that was last filtered; results
			// for any other constraint object are dropped.
			if (constraint == null || constraint != mConstraint) return;

			ContextManager.log(getClass(), "constraint: %s, count: %d", constraint, results.count);

			// An empty or null constraint never calls getFilteredValues and arrives here with a
			// count of zero.
			if (results.count == 0) {
				notifyDataSetInvalidated();
			} else {
				// Change notices are held back while the list is rebuilt, so listeners get one
				// notice at the end.
				setNotifyOnChange(false);
				clear();
				for (T value : (Collection<T>)results.values) {
					add(value);
				}
				notifyDataSetChanged();
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			final FilterResults results = new FilterResults();

			// Repeating the previous text, such as "ab" twice, returns the cached result without
			// asking the subclass again.
			if (mConstraint != null && mConstraint.equals(constraint)) {
				return mResult;
			}

			mConstraint = constraint;

			if (constraint != null && constraint.length() > 0) {
				final Collection<T> values = getFilteredValues(constraint);
				results.values = values;
				results.count = values == null ? 0 : values.size();
			}

			if (mConstraint == constraint) {
				mResult = results;
			}
			return mResult;
		}
	}
}
