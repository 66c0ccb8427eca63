// Stand-in for the Kakao SDK 1.x AppActionInfoBuilder: one platform's action of a KakaoTalk
// message's app button, as JSON {"os", "execparam"}.
package com.kakao;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActionInfoBuilder {
	private final String os;
	private String executeParam;

	private AppActionInfoBuilder(String os) {
		this.os = os;
	}

	public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
		return new AppActionInfoBuilder("android");
	}

	public static AppActionInfoBuilder createiOSActionInfoBuilder() {
		return new AppActionInfoBuilder("ios");
	}

	public AppActionInfoBuilder setExecuteParam(String executeParam) {
		this.executeParam = executeParam;
		return this;
	}

	public JSONObject build() {
		try {
			return new JSONObject().put("os", os).put("execparam", executeParam);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
