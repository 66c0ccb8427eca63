/*
 * Builds a message from a JSON object by copying its type, id, text, sticker, picture, author and
 * timestamp into public fields. The generic fromJSON fills an entity supplied by the caller, so a
 * subclass such as Story can pass its own instance and then add its own fields.
 */
package com.syrinor.posting;

import com.syrinor.PGObject;
import com.syrinor.Util;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class Message extends PGObject {
	private static final long serialVersionUID = 998457145785666516L;

	public long type;
	public long id;
	public String content;
	public String sticker;
	public String picture;
	public User user;
	public Date time;
	
	public static Message fromJSON(JSONObject json){
		return fromJSON(json, new Message(json));
	}
	/**
	 * Returns null only when json or entity is null. A missing key becomes 0 or "", because the
	 * opt getters are used. User is read from the same top-level object, and if the timestamp
	 * fails to parse, time stays null and the failure is logged.
	 */
	protected static <P extends Message> P fromJSON(JSONObject json, P entity){
		if(json==null || entity==null) return null;
		entity.type = json.optLong("type");
		entity.id = json.optLong("id");
		entity.user = User.fromJSON(json);
		entity.content = json.optString("content");
		entity.picture = json.optString("picture");
		entity.sticker = json.optString("sticker");
		String time = json.optString("time");
		try {
			entity.time = Util.parseStamp(time);
		}catch (ParseException e) {
			Util.log(Message.class, "failed to parse date string: " + time, e);
		}
		return entity;
	}
	
	public Message(JSONObject json){
		super(json);
	}

	@Override public String toString() {
		// Relies on user having been filled by fromJSON.
		return user.writer_name;
	}
}
