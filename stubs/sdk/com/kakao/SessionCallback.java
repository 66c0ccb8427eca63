// Stand-in for the Kakao SDK 1.x SessionCallback.
package com.kakao;

import com.kakao.exception.KakaoException;

public interface SessionCallback {
	void onSessionOpened();

	void onSessionClosed(KakaoException exception);
}
