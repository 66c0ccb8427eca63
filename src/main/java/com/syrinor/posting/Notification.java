/*
 * Holds one notification read from JSON: its type, a new flag, a timestamp, a related object (id,
 * name, picture), the related posting and its writer, and a text. fromJSON builds the entity with
 * the no-argument constructor, so the JSON is not passed to the PGObject constructor. Every field
 * is read with an opt getter, so missing keys become 0, false or "" rather than throwing. It
 * returns null only for null input.
 */
package com.syrinor.posting;

import com.syrinor.PGObject;
import com.syrinor.Util;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class Notification extends PGObject {
	private static final long serialVersionUID = 1226971374983887502L;
	
	/**
	 * Key names for the related-object, posting and new-flag fields; type, time and content are
	 * read with literal keys.
	 */
	private static final String KEY_OBJECT_ID = "obj_id";
	private static final String KEY_OBJECT_NAME = "obj_name";
	private static final String KEY_OBJECT_PICTURE = "obj_picture";
	private static final String KEY_POSTING_ID = "posting_id";
	private static final String KEY_POSTING_WRITER_ID = "posting_writer_id";
	private static final String KEY_POSTING_WRITER_NAME = "posting_writer_name";
	private static final String KEY_IS_NEW = "is_new";
	
	public Notification() {
	}
	public Notification(JSONObject json) {
		super(json);
	}

	public long type;
	public boolean isNew;
	public Date time;
	
	public long obj_id;
	public String obj_name;
	public String obj_picture;

	public long posting_id;
	public long posting_writer_id;
	public String posting_writer_name;
	
	public String content;
	
	public static Notification fromJSON(JSONObject json){
		if(json==null) return null;
		Notification entity = new Notification();
		entity.type = json.optLong("type");
		entity.isNew = json.optBoolean(KEY_IS_NEW);
		// A missing time reads as "". If parsing fails, the failure is logged and time stays null.
		String time = json.optString("time");
		try {
			entity.time = Util.parseStamp(time);
		}catch (ParseException e) {
			Util.log(Notification.class, "failed to parse date string: " + time, e);
		}

		// Any of these ids missing from the JSON becomes 0.
		entity.obj_id = json.optLong(KEY_OBJECT_ID);
		entity.obj_name = json.optString(KEY_OBJECT_NAME);
		entity.obj_picture = json.optString(KEY_OBJECT_PICTURE);
		
		entity.posting_id = json.optLong(KEY_POSTING_ID);
		entity.posting_writer_id = json.optLong(KEY_POSTING_WRITER_ID);
		entity.posting_writer_name = json.optString(KEY_POSTING_WRITER_NAME);
		
		entity.content = json.optString("content");
		return entity;
	}
}
