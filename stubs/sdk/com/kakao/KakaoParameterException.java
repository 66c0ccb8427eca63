// Stand-in for the Kakao SDK 1.x KakaoParameterException: a message or post missing its content.
package com.kakao;

public class KakaoParameterException extends Exception {
	public KakaoParameterException(String message) {
		super(message);
	}
}
