/*
 * Shows an incoming chat message as a popup, even on a locked screen, then closes itself after
 * five seconds. The sender's icon, name and either the text or a sticker come from intent extras.
 * When a sticker is given it replaces the text.
 */
package com.syrinor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.syrinor.R;
import com.syrinor.Util;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboActivity;

public class MessagePopup extends RoboActivity {
	@Inject
	ActivityManager am;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView; requesting it after the
		// content is set throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// These flags let the popup appear over the keyguard, dismiss it and switch the screen on.
		getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_DISMISS_KEYGUARD |
				LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.message_popup);
		
		Intent intent = getIntent();
		String userIcon = intent.getStringExtra("user_icon");
		String userName = intent.getStringExtra("user_name");
		String message 	= intent.getStringExtra("message");
		String sticker  = intent.getStringExtra("sticker");
		
		ImageView iconSticker = (ImageView) am.findViewById(R.id.picture);
		TextView tvMessage = (TextView) am.findViewById(R.id.message);;
		
		Util util = new Util(am);
		util.loadIcon(findViewById(android.R.id.icon), userIcon);
		// A sticker hides the text view, so the message text is only seen when there is no
		// sticker.
		if (sticker != null) {
			util.loadIcon(iconSticker, sticker);
			iconSticker.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.GONE);
		}
		
		((TextView) am.findViewById(R.id.name)).setText(userName);
		tvMessage.setText(message);
		
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The check skips finish when the user has already closed the popup within the
				// 5000 ms delay.
				if (!isFinishing()) {
					finish();
				}
			}
		}.sendEmptyMessageDelayed(0, 5000);
	}

}
