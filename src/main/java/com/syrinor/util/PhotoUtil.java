package com.syrinor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The steps of changing a picture: pick it from the gallery (request 0xF111), copy it to a file
 * of this app, crop the copy in place (request 0xF113) and upload it.
 */
public class PhotoUtil {

	/**
	 * Each copy replaces the last one, at the root of the cache directory.
	 */
	private static final String CROP_FILE = "crop_image.jpg";

	/**
	 * Opens the gallery for one image; the pick comes back as the result's data Uri.
	 */
	public static Intent takeGalleryAction() {
		return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	/**
	 * Copies the image at uri into this app's cache and returns the copy's content Uri, served by
	 * the FileProvider of authority "<package>.fileprovider" so that a crop activity may read and
	 * overwrite it. Returns null when the copy fails.
	 */
	public static Uri copyImageFile(Activity activity, Uri uri) {
		File file = new File(activity.getCacheDir(), CROP_FILE);
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(PhotoUtil.class.getSimpleName(), "cannot copy " + uri, e);
			return null;
		}

		return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
	}

	/**
	 * Opens a square crop of the image at uri that writes the cropped JPEG back to the same uri,
	 * with leave to read and write it.
	 */
	public static Intent createIntentToCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", "JPEG");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return intent;
	}
}
