// Stand-in for the Kakao SDK 1.x AuthType.
package com.kakao;

public enum AuthType {
	KAKAO_TALK
}
