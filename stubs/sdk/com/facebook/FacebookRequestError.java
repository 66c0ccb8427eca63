// Stand-in for the Facebook SDK 3.x FacebookRequestError: the error a Graph stand-in request answers.
package com.facebook;

public class FacebookRequestError {
	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public FacebookException getException() {
		return new FacebookServiceException("(#" + errorCode + ") " + errorMessage);
	}
}
