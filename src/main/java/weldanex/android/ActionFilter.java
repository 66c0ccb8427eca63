/*
 * IntentFilter that also maps each action to a listener, so one receiver can dispatch a broadcast
 * by its action.
 */
package weldanex.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

public class ActionFilter extends IntentFilter {

	public interface OnActionListener {
		void onAction(final Context context, final Intent intent);
	}

	final private HashMap<String, OnActionListener> mMap = new HashMap<String, OnActionListener>();

	public void addAction(String action, OnActionListener actionListener) {
		addAction(action);
		// A second listener for the same action replaces the first.
		mMap.put(action, actionListener);
	}
	
	final public boolean onReceive(Context context, Intent intent) {
		// Returns false when no listener is mapped to the intent's action; this includes a null
		// action when no entry exists for null.
		final OnActionListener l = mMap.get(intent.getAction());
		if(l == null) return false;
		l.onAction(context, intent);
		return true;
	}
}
