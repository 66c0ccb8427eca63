// Stand-in for the Kakao SDK 1.x KakaoStoryProfile.
package com.kakao;

public class KakaoStoryProfile {
	private final String nickName;

	KakaoStoryProfile(String nickName) {
		this.nickName = nickName;
	}

	public String getNickName() {
		return nickName;
	}
}
