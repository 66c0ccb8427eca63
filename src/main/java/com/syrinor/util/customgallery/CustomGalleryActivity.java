/*
 * onCreate picks the mode from the intent action and builds a GalleryAdapter in that mode. It
 * wires the grid and the done button to this activity, then loads every image row from MediaStore
 * into the adapter before returning. Grid taps go to onItemClick and the button goes to onClick.
 * Both end the screen with RESULT_OK, and the selection state lives in the adapter's items.
 */
package com.syrinor.util.customgallery;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.syrinor.R;

import java.util.ArrayList;

/**
 * Picture picker over the device's images in MediaStore, newest first. For
 * Action.ACTION_PICK a tap answers with the path in "single_path"; for
 * Action.ACTION_MULTIPLE_PICK taps toggle pictures and the button answers with the selected
 * paths in the String[] "all_path".
 */
public class CustomGalleryActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private GalleryAdapter adapter;
	private boolean isMultiplePick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		// Any other action, including none, gives single-pick mode.
		isMultiplePick = Action.ACTION_MULTIPLE_PICK.equals(getIntent().getAction());
		adapter = new GalleryAdapter(this);
		adapter.setMultiplePick(isMultiplePick);

		GridView grid = (GridView) findViewById(android.R.id.list);
		grid.setEmptyView(findViewById(android.R.id.empty));
		grid.setOnItemClickListener(this);
		grid.setAdapter(adapter);

		View done = findViewById(android.R.id.button1);
		// The button appears only in multiple-pick mode, because a single pick answers on the tap
		// itself.
		done.setVisibility(isMultiplePick ? View.VISIBLE : View.GONE);
		done.setOnClickListener(this);

		adapter.addAll(getGalleryPhotos());
	}

	private ArrayList<CustomGallery> getGalleryPhotos() {
		ArrayList<CustomGallery> photos = new ArrayList<CustomGallery>();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		// Sorting by _ID descending puts the most recently added images first. A null cursor
		// leaves the list empty, and the grid then shows its empty view.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				null, null, MediaStore.Images.Media._ID + " DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					CustomGallery item = new CustomGallery();
					// Each item keeps a content Uri built from the row id and the file path from
					// DATA; only the path is sent back to the caller.
					item.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
					item.sdcardPath = cursor.getString(1);
					photos.add(item);
				}
			} finally {
				cursor.close();
			}
		}
		return photos;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isMultiplePick) {
			adapter.changeSelection(position);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("single_path", adapter.getItem(position).sdcardPath));
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		ArrayList<CustomGallery> selected = adapter.getSelected();
		// An empty selection still answers RESULT_OK, with a zero-length array.
		String[] allPath = new String[selected.size()];
		for (int i = 0; i < allPath.length; i++) {
			allPath[i] = selected.get(i).sdcardPath;
		}
		setResult(RESULT_OK, new Intent().putExtra("all_path", allPath));
		finish();
	}
}
