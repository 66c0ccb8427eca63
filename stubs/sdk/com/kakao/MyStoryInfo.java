// Stand-in for the Kakao SDK 1.x MyStoryInfo: the story a post made.
package com.kakao;

public class MyStoryInfo {
	private final String id;

	MyStoryInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
