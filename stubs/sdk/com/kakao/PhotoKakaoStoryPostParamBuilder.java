// Stand-in for the Kakao SDK 1.x PhotoKakaoStoryPostParamBuilder: the parameters of a photo story
// post, as KakaoStoryService.requestPost keeps them.
package com.kakao;

import android.os.Bundle;

public class PhotoKakaoStoryPostParamBuilder {
	private final String[] imageURLs;
	private String content;
	private String androidExecuteParam;
	private String iosExecuteParam;

	public PhotoKakaoStoryPostParamBuilder(String[] imageURLs) {
		this.imageURLs = imageURLs;
	}

	public PhotoKakaoStoryPostParamBuilder setContent(String content) {
		this.content = content;
		return this;
	}

	public PhotoKakaoStoryPostParamBuilder setAndroidExecuteParam(String androidExecuteParam) {
		this.androidExecuteParam = androidExecuteParam;
		return this;
	}

	public PhotoKakaoStoryPostParamBuilder setIOSExecuteParam(String iosExecuteParam) {
		this.iosExecuteParam = iosExecuteParam;
		return this;
	}

	/** A photo post needs at least one image. */
	public Bundle build() throws KakaoParameterException {
		if (imageURLs == null || imageURLs.length == 0) {
			throw new KakaoParameterException("a photo post needs an image");
		}
		Bundle bundle = new Bundle();
		bundle.putStringArray("image_urls", imageURLs);
		bundle.putString("content", content);
		bundle.putString("android_execute_param", androidExecuteParam);
		bundle.putString("ios_execute_param", iosExecuteParam);
		return bundle;
	}
}
