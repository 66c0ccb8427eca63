/*
 * Holds one search hit, either a user or a user's posting, built from a server JSON object by
 * fromJSON. User fields are always read. The posting fields (picture, counts, content, time) are
 * read only when pid is above 0, so for a user-only result they keep their Java defaults. Missing
 * keys get the org.json opt defaults: 0, false, an empty string, or null for the tag array.
 */
package com.syrinor.search;

import com.syrinor.PGObject;
import com.syrinor.Util;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResult extends PGObject
{
	private static final long serialVersionUID = 1226971374983887502L;

	private static final String KEY_UID = "uid";
	private static final String KEY_PID = "pid";
	private static final String KEY_BADGE = "badge";
	private static final String KEY_PROFILE_PICTURE = "profile_picture";
	private static final String KEY_IS_FRIEND = "is_friend";
	private static final String KEY_PICTURE_COUNT = "picture_count";
	private static final String KEY_COMMEND_COUNT = "commend_count";
	private static final String KEY_COMMENT_COUNT = "comment_count";
	
	/**
	 * SearchAdapter reads these public fields directly and sets is_friend after a friend request
	 * succeeds.
	 */
	public long uid;
	public long pid;
	public int badge;
	public String name;
	public String profile_picture;
	public String greeting;
	public boolean is_friend;
	public String picture;
	public int picture_count;
	public String content;
	public Date time;
	public int commend_count;
	public int comment_count;
	public JSONArray tag;
	
	public SearchResult() {
		super();
	}
	
	public SearchResult(JSONObject result) {
		super(result);
	}

	/**
	 * Returns null for null input. The result is made with the no-argument constructor, so the
	 * JSON object is not handed to PGObject.
	 */
	public static SearchResult fromJSON(JSONObject jsonSearchResult) {
		if (jsonSearchResult == null) {
			return null;
		}

		SearchResult result = new SearchResult();
		result.uid = jsonSearchResult.optLong(KEY_UID);
		result.badge = jsonSearchResult.optInt(KEY_BADGE);
		result.name = jsonSearchResult.optString("name");
		result.profile_picture = jsonSearchResult.optString(KEY_PROFILE_PICTURE);
		result.greeting = jsonSearchResult.optString("greeting");
		result.is_friend = jsonSearchResult.optBoolean(KEY_IS_FRIEND);
		result.tag = jsonSearchResult.optJSONArray("tag");
		
		result.pid = jsonSearchResult.optLong(KEY_PID);
		if (result.pid > 0) {
			result.picture = jsonSearchResult.optString("picture");
			result.picture_count = jsonSearchResult.optInt(KEY_PICTURE_COUNT);
			result.content = jsonSearchResult.optString("content");
			result.commend_count = jsonSearchResult.optInt(KEY_COMMEND_COUNT);
			result.comment_count = jsonSearchResult.optInt(KEY_COMMENT_COUNT);
			String timeString = jsonSearchResult.optString("time");
			try {
				// If the time string cannot be parsed, the failure is logged and time stays null;
				// the rest of the result is still returned.
				result.time = Util.parseStamp(timeString);
			} catch (ParseException e) {
				Util.log(SearchResult.class, "failed to parse date string: " + timeString, e);
			}
		}
		return result;
	}
}
