package com.syrinor.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

	/**
	 * Opens a picker for one openable document of the given MIME type; the pick comes back as
	 * the result's data Uri.
	 */
	public static Intent createGetContentIntent(String mimeType) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(mimeType);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/**
	 * Returns the file path behind a file Uri, a media or external-storage document, or a
	 * content Uri with a MediaStore DATA column; null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			// Document ids look like "video:42" or "primary:DCIM/a.mp4".
			String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				if ("primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				Uri contentUri;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				return getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri);
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the extension of the file name with its leading dot, e.g. ".mp4"; "" when the name
	 * has none.
	 */
	public static String getExtension(String path) {
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return "";
		}
		return path.substring(dot);
	}
}
