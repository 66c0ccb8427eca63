/*
 * Finds a child view by id and acts on it. Each helper returns null for a null parent, and
 * otherwise the view it found, which is itself null when the id is not present.
 */
package com.syrinor.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class ViewUtils {
	
	/**
	 * Returns null for a null parent but an empty string when the id is not found. The found view
	 * is cast to TextView, so an id that names another view type throws ClassCastException.
	 */
	@Deprecated
	public static String getText(View parentView, int textViewId) {

		View v = null;
		String str = null;
		
		if (parentView == null) {
			return null;
		} else {
			v = parentView.findViewById(textViewId);

			if (v != null) {
				TextView tv = (TextView) v;
				str = tv.getText().toString();
			} else {
				str = "";
			}
		}

		return str;
	}

	public static View setVisibility(View parentView, int viewId, int visibility) {
		View v = null;
		
		if (parentView == null) {
			return null;
		} else {
			v = parentView.findViewById(viewId);
			
			if(v!=null) {

				v.setVisibility(visibility);
			}
		}

		return v;

	}
	
	public static View setOnClickListener(View parentView, int viewId, View.OnClickListener l) {
		
		View v = null;
		
		if (parentView == null) {
			return null;
		} else {
			v = parentView.findViewById(viewId);
			
			if(v!=null) {

				v.setOnClickListener(l);
			}
		}

		return v;
	}

	public static View setOnClickListener(Activity parentActivity, int viewId, View.OnClickListener l) {
		
		View v = null;
		
		if (parentActivity == null) {
			return null;
		} else {
			v = parentActivity.findViewById(viewId);
			
			if(v!=null) {

				v.setOnClickListener(l);
			}
		}

		return v;
	}
}
