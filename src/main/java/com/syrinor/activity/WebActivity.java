/*
 * RoboGuice injects am, and AndroidAnnotations fills title (a string resource id) and url from the
 * intent extras and binds webView. afterInject requests the custom title feature, which Android
 * requires before any content view is set. afterViews then builds the title bar through am and
 * loads the page. A click on the title bar's left button closes the screen.
 */
package com.syrinor.activity;

import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGWebViewClient;
import com.syrinor.R;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboActivity;

/**
 * Shows the page at url under the title bar, e.g. the notice and introduction pages.
 */
@EActivity(R.layout.web_activity)
public class WebActivity extends RoboActivity implements View.OnClickListener {

	@Inject ActivityManager am;

	@Extra int title;
	@Extra String url;

	@ViewById WebView webView;

	@AfterInject void afterInject() {
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@AfterViews void afterViews() {
		// The custom title layout is installed through am, so the title view and the right-hand
		// block are looked up through am too.
		am.setTitleBar(R.layout.custom_titlebar_story);
		TextView tvTitle = (TextView) am.findViewById(android.R.id.title);
		tvTitle.setText(title);
		tvTitle.setVisibility(View.VISIBLE);
		am.setViewVisibility(R.id.layout_right_of_title, View.GONE);

		webView.setWebViewClient(new PGWebViewClient(am));
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the left title button is handled; any other id does nothing.
		case R.id.btn_title_left:
			finish();
			break;
		}
	}
}
