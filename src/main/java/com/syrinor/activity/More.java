/*
 * A "more" tab hosted inside Main, reached through getParent, with entries for profile editing,
 * notices, the sticker shop, settings and the privacy policy. Back presses go to Main, and results
 * from Signup and Setting update Main's profile or tabs. On each resume it asks the server whether
 * notices are read and sticker news was shown, and sets the matching "new" badges here and on
 * Main's tab 3.
 */
package com.syrinor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.syrinor.PGObject;
import com.syrinor.SyrinorApp;
import com.syrinor.R;
import com.syrinor.Util;

import org.json.JSONException;
import org.json.JSONObject;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboActivity;

public class More extends RoboActivity implements View.OnClickListener {

	private static final int REQUEST_CODE_REGISTER = 241;
	private static final int REQUEST_CODE_REGISTER_EMAIL = 242;
	private static final int REQUEST_CODE_SETTING = 243;
	
	@Inject Util util;
	@Inject ActivityManager am;

	private Main mMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more);

		mMain = (Main) getParent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Setting replies with its own result codes. RESULT_WITHDRAW closes this tab, and
		// RESULT_LOGOUT jumps to the first tab and reloads Recommend.
		if (requestCode == REQUEST_CODE_SETTING) {
			// Withdrawing closes this tab; logging out switches to tab 0 and starts Recommend's
			// load task.
			if (resultCode == Setting.RESULT_WITHDRAW) {
				finish();
			} else if (resultCode == Setting.RESULT_LOGOUT) {
				mMain.getTabHost().setCurrentTab(0);
				((Recommend)mMain.getCurrentActivity()).new LoadTask().start();
			}
		} else {
			if (resultCode == RESULT_OK) {
				// After the profile is edited, Main reloads the profile so every tab sees the
				// change.
				if (requestCode == REQUEST_CODE_REGISTER) {
					mMain.new LoadProfileTask().start();
				} else if (requestCode == REQUEST_CODE_REGISTER_EMAIL) {
					am.makeToast(R.string.message_mail_registered).show();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled by the hosting Main so it behaves the same on every tab.
		mMain.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.num_2: // 프로필 수정
			// The profile is fetched first, and Signup opens only once onLoadUser delivers it, so
			// the form starts filled in.
			mMain.new LoadProfileTask() {
				protected void onLoadUser(PGObject user) {
					Signup_.intent(More.this)
					.title(R.string.edit_profile)
					.user(user)
					.startForResult(REQUEST_CODE_REGISTER);
				};
			}.start();
			break;
		case R.id.num_3:// 공지사항
			WebActivity_.intent(this).title(R.string.notice).url(Util.getApiUrl("Notice/" + Util.userId)).start();
			break;
		case R.id.num_4: // 스티커샵
			StickerStore_.intent(am.getActivity()).start();
			break;
		case R.id.num_6: // 설정
			Setting_.intent(am.getActivity()).startForResult(REQUEST_CODE_SETTING);
			break;
		case R.id.num_7: // 개인정보 처리방침
			// The privacy policy opens in an external viewer through ACTION_VIEW rather than in
			// WebActivity.
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse(Util.getApiUrl("Register/privacy_policy"));
			i.setData(u);
			startActivity(i);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshNews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Each time the tab starts, a screen-view hit named "/More" is sent to the app tracker.
		SyrinorApp app = ((SyrinorApp) am.getActivity().getApplication());
		Tracker tracker = app.getTracker(SyrinorApp.TrackerName.APP_TRACKER);
		tracker.setScreenName("/More");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	private void refreshNews() {
		// The settings badge shows whenever Main reports the app is not the latest version.
		findViewById(R.id.ic_new6).setVisibility( Main.isLatestVersion ? View.GONE : View.VISIBLE);
		util.new RequestTask() {
			@Override
			protected void onResponse(JSONObject response) {
				try {
					super.onResponse(response);

					SharedPreferences.Editor edit = am.getDefaultSharedPreferences().edit();
					// A missing "isRead" reads as false, so the badge shows; the visibility value
					// is saved under "isRead" in the default preferences.
					boolean r = response.optBoolean("isRead");
					int v = r ? View.GONE : View.VISIBLE;
					edit.putInt("isRead", v);
					edit.commit();
					
					findViewById(R.id.ic_new3).setVisibility(v);
					// Main's tab 3 badge stays visible while the app is outdated even when notices
					// are read: read and outdated gives VISIBLE, read and up to date gives GONE.
					mMain.setNewIconVisibility(3, (v == View.GONE && !Main.isLatestVersion) ? View.VISIBLE : v);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.setHandling(Util.Handling.HANDLING_NONE).execute("Notice/read");
		
		util.new RequestTask() {
			@Override
			protected void onResponse(JSONObject response) {
				try {
					super.onResponse(response);

					// This request writes the same tab 3 badge as the notice request, so whichever
					// response arrives last decides that badge.
					boolean r = response.optBoolean("shown");
					int v = r ? View.GONE : View.VISIBLE;
					
					findViewById(R.id.ic_new4).setVisibility(v);
					mMain.setNewIconVisibility(3, (v == View.GONE && !Main.isLatestVersion) ? View.VISIBLE : v);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.setHandling(Util.Handling.HANDLING_NONE).execute("Sticker/notification");
	}
}
