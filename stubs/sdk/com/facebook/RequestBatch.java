// Stand-in for the Facebook SDK 3.x RequestBatch: its requests are answered by the Request stand-in.
package com.facebook;

public class RequestBatch {
	private final Request[] requests;

	public RequestBatch(Request... requests) {
		this.requests = requests;
	}

	/** The stand-in answers at once, so there is nothing to time out. */
	public void setTimeout(int timeoutInMilliseconds) {
	}

	public void executeAsync() {
		Request.executeBatchAsync(requests);
	}
}
