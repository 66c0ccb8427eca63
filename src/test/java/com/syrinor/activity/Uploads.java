package com.syrinor.activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Sends a multipart POST to the stand-in server as a device, as other users' apps upload
 * pictures and videos: name, value pairs, where a value starting with "file:" is sent as a file
 * part of that name and a few bytes.
 */
class Uploads {

	static JSONObject post(String serverUrl, String device, String path, String... form) throws Exception {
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
