// Stand-in for the Kakao SDK 1.x UserManagement: requestMe answers the profile of the stand-in
// account of /stand-in-account.properties.
package com.kakao;

import android.os.Handler;
import android.os.Looper;

public class UserManagement {
	public static void requestMe(final MeResponseCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!Session.isCurrentOpened()) {
					callback.onSessionClosedFailure(new APIErrorResult("session is not opened"));
				} else {
					callback.onSuccess(new UserProfile(Long.parseLong(Session.account("kakao.id")),
							Session.account("kakao.nickname"), Session.account("kakao.picture")));
				}
			}
		});
	}
}
