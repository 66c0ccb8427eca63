/*
 * Declares a public and an internal setter for an empty view.
 */
package syrinor.android;

import android.view.View;

public interface EmptyViewMethodAccessor {

	void setEmptyView(View emptyView);

	void setEmptyViewInternal(View emptyView);
	
}
