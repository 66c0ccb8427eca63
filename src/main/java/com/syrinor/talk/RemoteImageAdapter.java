/*
 * Base adapter for grids and strips of Emoticon images loaded from the server. fetchImages
 * requests getRequestPath and, on a response, rebuilds the list from the JSON "data" array.
 * Subclasses hook in through init (called during construction), shouldAbortFetching, onExistData
 * and onFinishDataFetch. getView loads each item's image from the url given by getUrl and keeps
 * drawables in a map keyed by url, which subclasses can seed through getImageCache.
 */
package com.syrinor.talk;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.syrinor.R;
import com.syrinor.Util;
import com.weldanex.ObjectManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.DrawableManager;

public abstract class RemoteImageAdapter extends ArrayAdapter<Emoticon>
{
	/**
	 * getView reads and writes this map while synchronized on it.
	 */
	private HashMap<String, Drawable> imageCache =
			new HashMap<String, Drawable>();

	private ArrayList<AsyncTask<?, ?, ?>> runningTasks =
			new ArrayList<AsyncTask<?, ?, ?>>();

	private Util util;

	protected RemoteImageAdapter(Util util, boolean loadInitially, final boolean isGroup)
	{
		super(util.getActivityManager().getActivity(), 0);
		this.util = util;
		// init() runs inside this constructor, before subclass field initializers, so subclasses
		// set up their state there.
		init();
		if (loadInitially)
			fetchImages(isGroup);
	}

	protected View createView(int position) 
	{
		ImageView view = new ImageView(getContext());
		view.setId(android.R.id.icon);
		int size = util.toIntDIP(60);
		view.setLayoutParams(new AbsListView.LayoutParams(size, size));
		view.setAdjustViewBounds(false);
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		return view;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		imageCache.clear();
		
		super.finalize();
	}
	
	protected void init() {
	}

	protected void onExistData(boolean exist) {
	}
	
	protected void onFinishDataFetch() {
	}
	
	protected void fetchImages(final boolean isGroup) {

		// Earlier requests are cancelled first, so only the latest fetch stays in runningTasks.
		for (AsyncTask<?, ?, ?> task : runningTasks)
			task.cancel(true);
		runningTasks.clear();
		
		Util.RequestTask task = util.new RequestTask()
		{
			@Override
			protected void onResponse(JSONObject response)
			{
				// Checked before the list is touched, so a response a subclass rejects leaves the
				// list unchanged.
				if (shouldAbortFetching()) {
					return;
				}
				
				JSONArray data = response.optJSONArray("data");
				boolean empty = Util.isEmpty(data);	
				onExistData(!empty);
				
				// An empty or missing data array only reports that there is no data and keeps the
				// current items. Otherwise the list is replaced and onFinishDataFetch runs before
				// the views are notified, so changes a subclass makes there are included.
				if (!empty) {
					clear();
					Emoticon item;
					int len = data.length();
					for (int i = 0; i < len; i++) {
						item = new Emoticon(data.optJSONObject(i), isGroup);
						if (item != null)
							add(item);
					}
					onFinishDataFetch();
					notifyDataSetChanged();
				}
			}
		};
		
		task.execute(getRequestPath());
		runningTasks.add(task);
	}
	
	protected AbstractMap<String, Drawable> getImageCache() {
		return imageCache;
	}
	
	protected List<Emoticon> getDataList() {
		ObjectManager data = new ObjectManager(this);
		// Reads ArrayAdapter's internal mObjects field through ObjectManager.
		return (List<Emoticon>) data.getValue(ArrayAdapter.class, "mObjects");
	}

	protected boolean shouldAbortFetching() {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Emoticon item = getItem(position);
		View view;
		// Recycled views are reused as they are, so createView's layout applies only to newly made
		// views.
		if (convertView != null) {
			view = convertView;
		} else {
			view = createView(position);
		}
		
		// The item is stored on the view under R.id.data; EmoticonManager reads this tag to find
		// the tapped Emoticon.
		view.setTag(R.id.data, item);
		
		final String url = getUrl(item);
		Drawable d;
		synchronized (imageCache) {
			d = imageCache.get(url);
		}

		ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
		// On a cache miss, DrawableManager loads the url into the icon and the result is stored
		// under that url for later rows.
		if (d == null) {
			new DrawableManager(icon) {
				@Override
				protected void onLoadDrawable(BitmapDrawable result)
				{
					super.onLoadDrawable(result, false);
					synchronized (imageCache) {
						imageCache.put(url, result);
					}
				}
			}.setUseCache(true).load(url);
		} else {
			icon.setImageDrawable(d);
		}

		return view;
	}
	
	protected abstract String getUrl(Emoticon item);
	protected abstract String getRequestPath();
}
