/*
 * Shows the installed and the latest app versions and offers a store link when they differ.
 * afterInject requests a custom title, then afterViews fills that title bar, the version texts and
 * the message. The comparison comes from the static isLatestVersion flag and latestVersion string
 * on Main, and the update button is only made visible when the app is not the latest. onClick
 * finishes the activity for the title's left button.
 */
package com.syrinor.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.syrinor.R;
import com.syrinor.Util;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboActivity;

@EActivity(R.layout.version_info)
public class VersionInfo extends RoboActivity implements OnClickListener {

	@Inject Util util;
	@Inject ActivityManager am;

	@AfterInject void afterInject() {
		// requestFeature has to come before the content view is set, so it runs in the
		// after-inject hook rather than after views.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
	}
	@AfterViews void afterViews() {
		am.setTitleBar( R.layout.custom_titlebar_story );
		TextView tvTitle = (TextView)am.findViewById(android.R.id.title);
		tvTitle.setText(R.string.setting_child_0_0);
		tvTitle.setVisibility(View.VISIBLE);
		am.setViewVisibility(R.id.layout_right_of_title, View.GONE);

		String currentVersion = "v"+am.getPackageInfo().versionName;
		TextView vCurrent = (TextView)am.findViewById(R.id.currentVersion);
		TextView vLatest = (TextView)am.findViewById(R.id.latestVersion);
		TextView message = (TextView)am.findViewById(R.id.message);
		final View btnUpdate = findViewById(R.id.btn_update);
		btnUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				// The market URI opens the store page for the com.syrinor package.
				marketLaunch.setData(Uri.parse("market://details?id=com.syrinor"));
				startActivity(marketLaunch);
			}
		});
		vCurrent.setText(currentVersion);
		if(Main.isLatestVersion) {
			// When up to date, the latest-version field repeats the installed version string.
			vLatest.setText(currentVersion);
		} else {
			vLatest.setText("v"+Main.latestVersion);
			message.setText(R.string.message_version_info2);
			message.setTextColor(getResources().getColor(R.color.orange));
			btnUpdate.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
		case R.id.btn_title_left:
			finish();
		}
	}
}
