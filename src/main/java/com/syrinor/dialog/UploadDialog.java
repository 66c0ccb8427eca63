/*
 * Base dialog for upload screens. It loads the upload layout with a progress bar and label
 * injected by id, and outside taps do not dismiss it by default. Subclasses or callers update the
 * bar and label, or allow cancelling.
 */
package com.syrinor.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.syrinor.R;
import com.syrinor.Util;

import syrinor.android.InjectById;

public abstract class UploadDialog extends RoboDialog {

	@InjectById(R.id.layout_progress) View layoutProgress;
	@InjectById(R.id.progress_bar) ProgressBar pbPost;
	@InjectById(R.id.progress_text) TextView tvPbPost;

	@Inject Util util;

	public UploadDialog(final Activity act) {
		super(act);
		setContentView(R.layout.upload_dialog);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_edit_dialog);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Sets back-button and outside-touch cancelling together and returns this for chaining.
	 */
	public UploadDialog setCancelableInAndOut(boolean cancelable) {
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelable);
		return this;
	}

	public synchronized void setPbProgress(final int progress) {
		pbPost.setProgress(progress);
	}

	public void setTvPbPost(String text) {
		tvPbPost.setText(text);
	}
}
