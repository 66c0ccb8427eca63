// Stand-in for the Kakao SDK 1.x KakaoLink: KakaoTalk is not started; every message sent is kept
// in SENT (the JSON text that KakaoTalkLinkMessageBuilder.build made), which a test can read.
package com.kakao;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KakaoLink {
	/** Every message sent, in order. */
	public static final List<String> SENT = new CopyOnWriteArrayList<String>();

	public static KakaoLink getKakaoLink(Context context) {
		return new KakaoLink();
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder();
	}

	public void sendMessage(String message, Activity activity) {
		SENT.add(message);
	}
}
