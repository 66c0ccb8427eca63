// Stand-in for the Kakao SDK 1.x APIErrorResult.
package com.kakao;

public class APIErrorResult {
	private final String errorMessage;

	APIErrorResult(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "APIErrorResult{errorMessage='" + errorMessage + "'}";
	}
}
