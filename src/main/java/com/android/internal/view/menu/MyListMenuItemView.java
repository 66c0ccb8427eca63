/*
 * Keeps its own reference to the android.R.id.text2 child and sets that view's shortcut text and
 * visibility from the bound item's data.
 */
package com.android.internal.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

@Deprecated
public class MyListMenuItemView extends ListMenuItemView {
	
    private TextView mShortcutView;
    
    public MyListMenuItemView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public MyListMenuItemView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    
    
    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	
        // Looked up after inflation, when the children exist; setShortcut dereferences this field.
        mShortcutView = (TextView) findViewById(android.R.id.text2);
    }

	@Override
	public void setShortcut(boolean showShortcuts, char shortcutKey) {
		final MenuItemImpl itemData = super.getItemData();
		
        // Visible only if the caller wants shortcuts and the item allows one; for example, true
        // with shouldShowShortcut false gives GONE.
        final int visibility = (showShortcuts && itemData.shouldShowShortcut()) ? View.VISIBLE : View.GONE;

        // Only set shortcut if it should be visible
        if (visibility == View.VISIBLE) {
        	mShortcutView.setText(itemData.getShortcutLabel());
        }

        // Only set visibility if it needs to be changed
        if (mShortcutView.getVisibility() != visibility) {
        	// When hidden, the old text is left in place, and the visibility is set only when it
        	// differs.
        	mShortcutView.setVisibility(visibility);
        }
	}
	
	
	
	
}
