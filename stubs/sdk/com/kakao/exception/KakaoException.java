// Stand-in for the Kakao SDK 1.x KakaoException.
package com.kakao.exception;

public class KakaoException extends Exception {
	public KakaoException(String message) {
		super(message);
	}
}
