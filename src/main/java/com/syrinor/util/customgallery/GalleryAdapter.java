/*
 * Holds the picture list, each item carrying its own isSelected flag. CustomGalleryActivity fills
 * it with addAll, toggles items with changeSelection and reads the result with getSelected. Each
 * of these changes calls notifyDataSetChanged so the grid redraws. getView reuses recycled cells
 * and asks the shared ImageLoader to load each file path into the cell's thumbnail.
 */
package com.syrinor.util.customgallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.syrinor.R;

import java.util.ArrayList;

/**
 * Grid cells of the picture picker: a thumbnail of each picture and, when several may be
 * picked, a check box showing whether it is selected.
 */
public class GalleryAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
	/**
	 * Thumbnails stay in the loader's memory cache, so scrolling back shows them without decoding
	 * again.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).build();
	private boolean isMultiplePick;

	public GalleryAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// Thumbnails are decoded off the main thread by the image loader.
		if (!ImageLoader.getInstance().isInited()) {
			// The loader is a process-wide singleton, set up only once and given the application
			// context rather than the activity.
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public void setMultiplePick(boolean isMultiplePick) {
		// getView reads this flag for every cell; setting it does not redraw the grid by itself.
		this.isMultiplePick = isMultiplePick;
	}

	public void addAll(ArrayList<CustomGallery> files) {
		data.addAll(files);
		notifyDataSetChanged();
	}

	public void changeSelection(int position) {
		CustomGallery item = data.get(position);
		// The flag lives on the shared item object, so getItem and getSelected see the change at
		// once.
		item.isSelected = !item.isSelected;
		notifyDataSetChanged();
	}

	/**
	 * The selected pictures, in grid order.
	 */
	public ArrayList<CustomGallery> getSelected() {
		ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
		for (CustomGallery item : data) {
			if (item.isSelected) {
				selected.add(item);
			}
		}
		return selected;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public CustomGallery getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, not MediaStore row ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its old children, so every one of them is reset below for the new
		// item.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.gallery_item, parent, false);
		CustomGallery item = data.get(position);

		ImageView thumbnail = (ImageView) view.findViewById(android.R.id.icon);
		// wrap turns the plain path into the file-scheme URI that the loader reads from.
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(item.sdcardPath), thumbnail, options);

		CheckBox check = (CheckBox) view.findViewById(android.R.id.checkbox);
		check.setVisibility(isMultiplePick ? View.VISIBLE : View.GONE);
		// Set on every bind, so a recycled check box never keeps the previous item's state.
		check.setChecked(item.isSelected);
		return view;
	}
}
