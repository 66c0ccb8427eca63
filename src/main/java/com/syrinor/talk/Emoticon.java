/*
 * One emoticon or sticker group entry: an id, a name, an image url and a group id, read from JSON
 * (sid, name, url, and gid only when isGroup, otherwise -1) or given directly.
 */
package com.syrinor.talk;

import com.syrinor.PGObject;

import org.json.JSONObject;

public class Emoticon extends PGObject
{
	private static final long serialVersionUID = -500920620064395880L;

	public final int id;
	public final String name, url;
	public final int groupid;
	
	public Emoticon(JSONObject obj, boolean isGroup) {
		super(obj);
		this.id = obj.optInt("sid");
		this.name = obj.optString("name");
		this.url = obj.optString("url");
		this.groupid = isGroup ? obj.optInt("gid") : -1;
	}
	
	public Emoticon(int id, String name, String url, int group) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.groupid = group;
	}
}
