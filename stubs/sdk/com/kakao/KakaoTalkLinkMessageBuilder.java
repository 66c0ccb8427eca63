// Stand-in for the Kakao SDK 1.x KakaoTalkLinkMessageBuilder: builds the message as JSON text
// {"text", "image": {"src", "width", "height"}, "button": {"text", "actions": [...]}}.
package com.kakao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoTalkLinkMessageBuilder {
	private final JSONObject message = new JSONObject();

	KakaoTalkLinkMessageBuilder() {
	}

	public KakaoTalkLinkMessageBuilder addText(String text) {
		return put("text", text);
	}

	public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) {
		try {
			return put("image", new JSONObject().put("src", src).put("width", width).put("height", height));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The actions come from AppActionBuilder.build(). */
	public KakaoTalkLinkMessageBuilder addAppButton(String text, JSONArray actions) {
		try {
			return put("button", new JSONObject().put("text", text).put("actions", actions));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A message needs a text or an image. */
	public String build() throws KakaoParameterException {
		if (!message.has("text") && !message.has("image")) {
			throw new KakaoParameterException("a message needs a text or an image");
		}
		return message.toString();
	}

	private KakaoTalkLinkMessageBuilder put(String key, Object value) {
		try {
			message.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}
}
