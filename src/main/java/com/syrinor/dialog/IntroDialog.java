package com.syrinor.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.syrinor.R;

/**
 * The full-screen intro shown over Main while the session starts; Main dismisses it.
 */
public class IntroDialog extends Dialog {

	public IntroDialog(Activity activity) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.intro_dialog);
		setCancelable(false);
	}
}
