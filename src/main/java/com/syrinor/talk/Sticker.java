/*
 * Maps a JSON object onto a Sticker: fromJSON hands the object to the parent constructor, then
 * copies each known key into a public field.
 */
package com.syrinor.talk;

import com.syrinor.PGObject;

import org.json.JSONObject;

public class Sticker extends PGObject {

	private static final long serialVersionUID = 1226971374983887502L;

	private static final String KEY_GID = "gid";
	private static final String KEY_ICON = "icon";
	private static final String KEY_PREVIEW = "preview";
	private static final String KEY_COPYRIGHT = "copyright";
	private static final String KEY_PURCHASED = "purchased";
	private static final String KEY_IS_NEW = "is_new";

	public long gid;
	public String icon;
	public String preview;
	public String name;
	public String copyright;
	public int point;
	public boolean purchased;
	public boolean is_new;

	public Sticker(JSONObject json) {
		super(json);
	}

	public static Sticker fromJSON(JSONObject json) {

		Sticker sticker = new Sticker(json);

		// A null input yields null, not a Sticker with default fields, so the instance built just
		// above is dropped.
		if (json == null) {
			sticker = null;
		} else {
			// The opt accessors do not throw on a missing or mistyped key: numbers fall back to 0,
			// booleans to false and strings to the empty string.
			sticker.gid = json.optLong(KEY_GID);
			sticker.icon = json.optString(KEY_ICON);
			sticker.preview = json.optString(KEY_PREVIEW);
			sticker.name = json.optString("name");
			sticker.copyright = json.optString(KEY_COPYRIGHT);
			sticker.point = json.optInt("point");
			sticker.purchased = json.optBoolean(KEY_PURCHASED);
			sticker.is_new = json.optBoolean(KEY_IS_NEW);
		}

		return sticker;
	}
}
