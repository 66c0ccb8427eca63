package com.syrinor.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The steps of changing a picture: pick it from the gallery (request 0xF111), copy it to a file
 * of this app, which then signals request 0xF112, crop that file in place (request 0xF113) and
 * upload it.
 */
public class PhotoUtil {

	private static final int REQUEST_CROP_PHOTO = 0xF112;

	/**
	 * Opens the gallery for one image; the pick comes back as the result's data Uri.
	 */
	public static Intent takeGalleryAction() {
		return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	/**
	 * Copies the image at uri into a new file in the app's cache and returns that file's Uri,
	 * then delivers RESULT_OK for request 0xF112 to the activity, whose handler starts the crop
	 * of the copy. Returns null, with no signal, when the copy fails.
	 */
	public static Uri copyImageFile(Activity activity, Uri uri) {
		File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
		File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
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

		try {
			PendingIntent result = activity.createPendingResult(REQUEST_CROP_PHOTO, new Intent(), PendingIntent.FLAG_ONE_SHOT);
			// Null only where no activity manager answers, as under a test runner.
			if (result != null) {
				result.send(Activity.RESULT_OK);
			}
		} catch (PendingIntent.CanceledException e) {
			Log.e(PhotoUtil.class.getSimpleName(), "cannot signal the copy", e);
		}
		return Uri.fromFile(file);
	}

	/**
	 * Opens a square crop of the image at uri that writes the cropped JPEG back to the same uri.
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
