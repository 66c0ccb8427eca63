// Stand-in for the Kakao SDK 1.x UserProfile.
package com.kakao;

public class UserProfile {
	private final long id;
	private final String nickname;
	private final String profileImagePath;

	UserProfile(long id, String nickname, String profileImagePath) {
		this.id = id;
		this.nickname = nickname;
		this.profileImagePath = profileImagePath;
	}

	public long getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getProfileImagePath() {
		return profileImagePath;
	}
}
