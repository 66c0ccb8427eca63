// Stand-in for the Kakao SDK 1.x KakaoStoryHttpResponseHandler.
package com.kakao;

public abstract class KakaoStoryHttpResponseHandler<T> {
	protected abstract void onHttpSuccess(T result);

	protected abstract void onNotKakaoStoryUser();

	protected abstract void onFailure(APIErrorResult errorResult);

	protected abstract void onHttpSessionClosedFailure(APIErrorResult errorResult);
}
