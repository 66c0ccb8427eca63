/*
 * Extends the context menu builder so that showing a menu first lets the target view add its items
 * to this builder, then shows and returns a MyMenuDialogHelper built from it.
 */
package com.android.internal.view.menu;

import android.content.Context;
import android.os.IBinder;
import android.view.View;

@Deprecated
public class MyContextMenuBuilder extends ContextMenuBuilder{

	public MyContextMenuBuilder(Context context) {
		super(context);
	}

	@Override
	public MyMenuDialogHelper showDialog(View originalView, IBinder token) {
        // Let the original view populate a context menu
        if (originalView != null) {
            // With a null view this is skipped, so the dialog shows only whatever items the
            // builder already holds.
            originalView.createContextMenu(this);
        }
        
        final MyMenuDialogHelper helper = new MyMenuDialogHelper(this);
        helper.show(token);
        return helper;
	}

}
