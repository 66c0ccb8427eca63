package com.android.internal.view.menu;

/**
 * The dialog that lists a context menu built by MyContextMenuBuilder.
 */
public class MyMenuDialogHelper extends MenuDialogHelper {

	public MyMenuDialogHelper(MenuBuilder menu) {
		super(menu);
	}
}
