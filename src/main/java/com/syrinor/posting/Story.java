/*
 * Adds posting fields to Message: title, sticker, video, commend and comment counts, commenders,
 * visibility and paging time. fromJSON first runs the shared Message parsing on a new Story. Then,
 * unless the type is an ad, it reads the remaining fields. An ad story keeps the defaults: sticker
 * -1, null strings and arrays, zero counts, and false flags.
 */
package com.syrinor.posting;

import org.json.JSONArray;
import org.json.JSONObject;

public class Story extends Message{
	private static final long serialVersionUID = 1226971374983887502L;
	
	private static final String KEY_TITLE = "name";
	private static final String KEY_STICKER = "sticker";
	private static final String KEY_STICKER_URL = "stickerUrl";
	private static final String KEY_COMMENDERS = "commenders";

	public String event_time;
	public String title;
	/**
	 * optLong returns 0 when the key is missing, and PostingAdapter shows a sticker only when this
	 * value is above 0.
	 */
	public long sticker = -1;
	public String stickerUrl;
	public String videoUrl;
	public long commendCount;
	public long commentCount;
	public JSONArray commenders;
	public boolean isCommend;
	public long object;
	public long value;
	public boolean are_friends;
	public String visibility;
	
	public static Story fromJSON(JSONObject json){
		Story post = fromJSON(json, new Story(json));
		if(post == null){
			return null;
		}else if(post.type != syrinor.Util.TYPE_POSTING_AD){
			
			post.title = json.optString(KEY_TITLE);
			post.sticker = json.optLong(KEY_STICKER);
			post.stickerUrl = json.optString(KEY_STICKER_URL);
			post.videoUrl = json.optString("video");
			// A missing count becomes 0.
			post.commendCount = json.optLong("commendCount", 0);
			post.commentCount = json.optLong("commentCount", 0);
			// Null when the key is absent or does not hold an array; PostingAdapter checks for
			// this.
			post.commenders = json.optJSONArray(KEY_COMMENDERS);
			post.isCommend = json.optBoolean("isCommended");
			post.object = json.optLong("object");//object属性，暂本Client未知用意
			post.value = json.optLong("value");
			post.are_friends = json.optBoolean("are_friends");
			post.visibility = json.optString("visibility");
			// PostingAdapter hands the last item's value to the request for the next page.
			post.event_time = json.optString("event_time");
		}
		return post;
	}
	
	public Story(JSONObject json) {
		super(json);
	}
	
	
}
