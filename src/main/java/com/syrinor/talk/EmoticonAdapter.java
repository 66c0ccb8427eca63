/*
 * Supplies the emoticon grid for the selected tab group and caches each group's items under the
 * group index. Group 0 holds the built-in emoticons, built once in the constructor from resources.
 * Other groups are fetched through RemoteImageAdapter.fetchImages using the current group id, and
 * the resulting list is stored back in the cache when the fetch finishes. setGroup shows cached
 * items at once, and a later non-empty response replaces them.
 */
package com.syrinor.talk;

import android.util.SparseArray;

import com.google.inject.Inject;
import com.syrinor.R;
import com.syrinor.Util;

import java.util.List;

public class EmoticonAdapter extends RemoteImageAdapter
{
	public static final int GROUP_LOCAL_EMOTICONS = 0;
	public static final int GROUP_UNDEFINED = -1;
	
	public String[] patterns;
	public String[] names;
	public int[] icons;
	
	private int currentGroup = GROUP_UNDEFINED;
	private int currentGroupId = GROUP_UNDEFINED;
	/**
	 * Created in init(), which the superclass constructor calls before this class's field
	 * initializers run. An initializer here would run after init() and reset the field.
	 */
	private SparseArray<Emoticon[]> emoticonCache;
	private int fetchRequestedGroup;
	
	@Inject
	public EmoticonAdapter(Util util) {
		super(util, false, false);
		// The local emoticons: each drawable emoticon_<name> has a string of the same name.
		icons = util.getResourceIds(R.array.emoticons);
		names = new String[icons.length];
		// The first group shows them: each is inserted as its text, the image kept under that text.
		Emoticon[] local = new Emoticon[icons.length];
		for (int i = 0; i < icons.length; i++) {
			// Entry names start with "emoticon_" and the remainder is the name. For example, a
			// drawable emoticon_smile gives "smile", whose text comes from the string resource
			// emoticon_smile.
			names[i] = getContext().getResources().getResourceEntryName(icons[i]).substring("emoticon_".length());
			String text = getContext().getString(util.getActivityManager().getResourceId("emoticon_" + names[i], "string"));
			local[i] = new Emoticon(icons[i], text, text, GROUP_LOCAL_EMOTICONS);
			// The image is cached under the emoticon's text, which is also its url, so getView
			// finds it without a download.
			getImageCache().put(text, getContext().getResources().getDrawable(icons[i]));
		}
		emoticonCache.put(GROUP_LOCAL_EMOTICONS, local);
	}
	
	@Override
	protected void init() {
		emoticonCache = new SparseArray<Emoticon[]>();
	}
	
	public void setGroup(int group, int groupid) {
		// Selecting the current group again does nothing. Any other group swaps the list to that
		// group's cached items before a fetch starts.
		if (currentGroup == GROUP_UNDEFINED ||
				currentGroup != group) {
			currentGroup = group;
			currentGroupId = groupid;
			clear();
			Emoticon[] cache = emoticonCache.get(group);
			if (cache != null) {
				for (Emoticon e : cache) {
					add(e);
				}
			}
			notifyDataSetChanged();
			fetchRequestedGroup = group;
			// The built-in group is never fetched. Other groups request items with isGroup false,
			// so their group ids stay -1.
			if (group != GROUP_LOCAL_EMOTICONS)
				fetchImages(false);
		}
	}

	public int determineNumColumns(int group) {
		return 4;
	}

	private int getCurrentGroup() {
		return currentGroup;
	}
	
	private int getCurrentGroupId() {
		return currentGroupId;
	}
	
	@Override
	protected boolean shouldAbortFetching() {
		// A response for a group other than the current one is dropped.
		return fetchRequestedGroup != getCurrentGroup();
	}
	
	@Override
	protected void onFinishDataFetch() {
		// The adapter's whole current list is cached under the group the fetch was made for.
		int group = fetchRequestedGroup;
		if (group != GROUP_UNDEFINED) {
			List<Emoticon> dataList = getDataList();
			Emoticon[] cacheValues = dataList.toArray(new Emoticon[dataList.size()]);
			emoticonCache.put(group, cacheValues);
		}
	}
	
	@Override
	protected String getUrl(Emoticon item) {
		return item.url;
	}

	@Override
	protected String getRequestPath()
	{
		return "sticker?group=" + getCurrentGroupId();
	}
}
