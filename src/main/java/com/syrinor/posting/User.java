/*
 * Holds the writer and owner of a message, read from top-level keys of the message's own JSON.
 * fromJSON returns null for null input; missing names become "" and missing ids become 0, so the
 * writer and owner compare equal when both ids are absent.
 */
package com.syrinor.posting;

import org.json.JSONObject;

public class User {
	private static final String KEY_WRITER = "writer";
	private static final String KEY_OWNER = "owner";
	private static final String KEY_WRITER_NAME = "writerName";
	private static final String KEY_OWNER_NAME = "ownerName";
	private static final String KEY_PROFILE_PICTURE = "profilePicture";
	
	public long writer;
	public long owner;
	public String writer_name;
	public String owner_name;
	public String profile_pic;
	
	public static User fromJSON(JSONObject json){
		if(json==null) return null;
		User entity = new User();
		entity.profile_pic = json.optString(KEY_PROFILE_PICTURE);
		entity.writer_name = json.optString(KEY_WRITER_NAME);
		entity.owner_name = json.optString(KEY_OWNER_NAME);
		entity.writer = json.optLong(KEY_WRITER);
		entity.owner = json.optLong(KEY_OWNER);
		return entity;
	}

}
