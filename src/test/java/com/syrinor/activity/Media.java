package com.syrinor.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Pictures and videos for the story tests: the device's MediaStore (its pictures, and a video's
 * thumbnail) as a provider, picture files, and uploads other users' apps make.
 */
public class Media {

	static final List<String> IMAGES = new ArrayList<String>();
	static String thumbnail;

	/** A JPEG picture file in the directory. */
	static File picture(File dir, String name) throws Exception {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** MediaStore: IMAGES as the pictures, one video with the thumbnail. */
	public static class Provider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			String path = uri.getPath();
			if (path.contains("/video/media"))
				cursor.addRow(new Object[] { 7L });
			else if (path.contains("/video/thumbnails"))
				cursor.addRow(new Object[] { thumbnail });
			else
				for (int i = 0; i < IMAGES.size(); i++)
					cursor.addRow(new Object[] { i + 1L, IMAGES.get(i) });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * A multipart POST as the device: name, value pairs, where a value starting with "file:" is
	 * sent as a file part of that name and a few bytes.
	 */
	public static JSONObject post(String serverUrl, String device, String path, String... form) throws Exception {
		String boundary = "----stand-in-test";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < form.length; i += 2) {
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"";
			if (form[i + 1].startsWith("file:"))
				head += "; filename=\"" + form[i + 1].substring(5) + "\"\r\nContent-Type: application/octet-stream";
			body.write((head + "\r\n\r\n").getBytes("UTF-8"));
			body.write((form[i + 1].startsWith("file:") ? "bytes of " + form[i + 1] : form[i + 1]).getBytes("UTF-8"));
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + "/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("imei", device);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(text);
	}
}
