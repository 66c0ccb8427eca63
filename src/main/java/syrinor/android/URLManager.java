/*
 * URL helper that keeps one session cookie for the whole process. When a connection closes, the
 * first Set-Cookie header seen is stored statically. That cookie is then added to every later
 * connection opened here, until clearSession drops it. The class can also decode the URL's content
 * as a bitmap.
 */
package syrinor.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class URLManager extends com.weldanex.URLManager {

	private static String sharedCookie;

	public URLManager(final String url) throws MalformedURLException {
		this(new URL(url));
	}
	public URLManager(final URL url) {
		super(url);
		LogManager.method("URLManager", url);
	}

	static public void clearSession() {
		sharedCookie = null;
	}
	@Override
	protected void closeHttpConnection(HttpURLConnection conn) {
		super.closeHttpConnection(conn);
		// Only the first cookie is kept; later Set-Cookie headers are ignored while one is stored,
		// and a response without the header leaves it null for the next response.
		if(sharedCookie == null)
			sharedCookie = conn.getHeaderField("Set-Cookie");
	}

	public Bitmap decodeBitmap() throws IOException {
		// Reads through URL.openStream rather than this class's openConnection, so no cookie
		// header is added here; the stream is closed even when decoding fails.
		InputStream is = getURL().openStream();
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends URLConnection> T openConnection() throws IOException {
		final T conn = super.openConnection();
		if(sharedCookie != null)
			conn.addRequestProperty("cookie", sharedCookie);
		return conn;
	}

	static public String sharedCookie(){ return sharedCookie; }
}
