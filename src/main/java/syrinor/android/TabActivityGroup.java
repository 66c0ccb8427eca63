/*
 * Tab activity that keeps, per tab id, a stack of view tags and on each tab change shows the view
 * for the newest tag still found in the tab content, hiding the one shown before. mLaunchedView
 * holds the view currently shown across tabs so the next change can hide it. Back presses reach
 * the default handling only when willFinish allows.
 */
package syrinor.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScaleableFrame;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Stack;

import roboguice.activity.RoboTabActivity;

public class TabActivityGroup extends RoboTabActivity implements TabHost.OnTabChangeListener {
	
	private View mLaunchedView;
	private HashMap<String, Stack<String>> mapForStack = new HashMap<String, Stack<String>>();

	private void focus(View view) {
		if (mLaunchedView != null) {
			mLaunchedView.setVisibility(View.GONE);
		}
		mLaunchedView = view;
		view.setVisibility(View.VISIBLE);
		view.setFocusableInTouchMode(true);
		((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	}
	
	public Stack<String> getStack(String tagId) {
		Stack<String> stack = mapForStack.get(tagId);
		if (stack == null) {
			stack = new Stack<String>();
			mapForStack.put(tagId, stack);
		}
		return stack;
	}

	public ScaleableFrame getTabContentView() {
		return (ScaleableFrame) getTabHost().getTabContentView();
	}

	@Override
    public final void onBackPressed() {
		if (willFinish()) {
			super.onBackPressed();
		}
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Exceptions from the default restore are printed and ignored rather than ending the
	    // activity.
	    try {
	        super.onRestoreInstanceState(savedInstanceState);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	@Override
	public void onTabChanged(String tabId) {
		TabHost tabHost = getTabHost();
		View currentView = tabHost.getCurrentView();
		currentView.setTag(tabId);
		
		Stack<String> stack = getStack(tabId);
		currentView = tabHost.getCurrentView();
		if (mLaunchedView != null)
			mLaunchedView.setVisibility(View.GONE);
		mLaunchedView = currentView;
		// Tags whose views are no longer in the content frame are popped until one is found; an
		// empty stack leaves the tab's own current view as the launched view.
		while (!stack.empty()) {
			View view = getTabContentView().findViewWithTag(stack.lastElement());
			if (view == null) {
				stack.pop();
			}
			else {
				focus(view);
				break;
			}
		}
	}
	
	/**
	 * Hook for subclasses, since onBackPressed is final; returning false makes back presses do
	 * nothing.
	 */
	public boolean willFinish() {
		return true;
	}
}
