// Stand-in for the Facebook SDK 3.x FacebookServiceException: an error the Graph stand-in answered.
package com.facebook;

public class FacebookServiceException extends FacebookException {
	public FacebookServiceException(String message) {
		super(message);
	}
}
