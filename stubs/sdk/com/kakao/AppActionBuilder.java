// Stand-in for the Kakao SDK 1.x AppActionBuilder: the actions of a KakaoTalk message's app button,
// as JSON.
package com.kakao;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppActionBuilder {
	private final JSONArray actions = new JSONArray();

	/** The action info comes from AppActionInfoBuilder.build(). */
	public AppActionBuilder addActionInfo(JSONObject actionInfo) {
		actions.put(actionInfo);
		return this;
	}

	public JSONArray build() {
		return actions;
	}
}
