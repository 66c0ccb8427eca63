// Stand-in for the app's backend (not the real server): a small in-memory HTTP server written from
// the app's own calls, for running and testing the app on this machine. It listens on 127.0.0.1 at
// the port of the URL in the "syrinor" bundle (key com.syrinor.url), the setting the app reads.
package stubserver;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_OK;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start one with {@link #start()} (fresh state each time: only the business account of data.properties and its
 * stories) and end it with {@link #stop()}.
 * {@link #main} starts one and keeps running.
 */
public class Server implements HttpHandler {
	static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private final HttpServer http;
	private final ExecutorService executor;
	private final Api api;
	private final String url;

	private Server(String url) throws IOException {
		URL u = new URL(url);
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		api = new Api(this.url);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", u.getPort() < 0 ? 80 : u.getPort()), 0);
		http.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
	}

	/** Starts a server with fresh state at the URL of the app's setting. */
	public static Server start() throws IOException {
		Server server = new Server(ResourceBundle.getBundle("syrinor").getString("com.syrinor.url"));
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** The base URL the server answers at, as the app's setting names it. */
	public String getUrl() {
		return url;
	}

	public static void main(String[] args) throws Exception {
		Server server = start();
		System.out.println("stand-in server listening at " + server.getUrl());
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Object result;
		int status = HTTP_OK;
		long me = 0;
		String imei = ex.getRequestHeaders().getFirst("imei");
		try {
			Req req = new Req(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), readAll(ex.getRequestBody()));
			synchronized (api) {
				result = api.handle(req);
			}
		} catch (Fail f) {
			status = f.status;
			result = Json.obj("error", Json.obj("message", f.getMessage(), "error", f.getMessage()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = HTTP_INTERNAL_ERROR;
			result = Json.obj("error", Json.obj("message", "server error: " + e, "error", String.valueOf(e)));
		}
		synchronized (api) {
			me = api.userOf(imei);
		}
		byte[] body;
		String type;
		if (result instanceof Page) {
			type = ((Page) result).type;
			body = ((Page) result).bytes;
		} else {
			type = "application/json; charset=UTF-8";
			body = Json.write(result).getBytes(UTF8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("userId", Long.toString(me));
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** A failed request: answered as {"error":{"message":...,"error":...}}. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(String message) {
			this(HTTP_BAD_REQUEST, message);
		}

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** A non-JSON answer: a page, a picture or a video. */
	static class Page {
		final String type;
		final byte[] bytes;

		Page(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}
	}

	/** An uploaded file part of a multipart request. */
	static class Part {
		final String filename;
		final String type;
		final byte[] bytes;

		Part(String filename, String type, byte[] bytes) {
			this.filename = filename;
			this.type = type;
			this.bytes = bytes;
		}
	}

	/** One request: method, path segments, parameters from query, form or multipart, and the imei header. */
	static class Req {
		final String method;
		final String[] path;
		final String[] lower;
		final String imei;
		final String version;
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		final Map<String, List<Part>> files = new LinkedHashMap<String, List<Part>>();
		long me;

		Req(String method, URI uri, Headers headers, byte[] body) {
			this.method = method.toUpperCase(Locale.ROOT);
			String p = uri.getPath() == null ? "" : uri.getPath();
			while (p.startsWith("/"))
				p = p.substring(1);
			path = p.isEmpty() ? new String[0] : p.split("/");
			lower = new String[path.length];
			for (int i = 0; i < path.length; i++)
				lower[i] = path[i].toLowerCase(Locale.ROOT);
			imei = headers.getFirst("imei");
			version = headers.getFirst("version");
			parseForm(uri.getRawQuery());
			String type = headers.getFirst("Content-Type");
			if (type == null || body.length == 0)
				return;
			if (type.toLowerCase(Locale.ROOT).startsWith("multipart/"))
				parseMultipart(body, boundary(type));
			else if (type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(body, UTF8));
		}

		String p(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		String p(String name, String fallback) {
			String value = p(name);
			return value == null ? fallback : value;
		}

		List<String> all(String name) {
			List<String> values = params.get(name);
			return values == null ? Collections.<String>emptyList() : values;
		}

		long num(String name, long fallback) {
			String value = p(name);
			try {
				return value == null || value.trim().isEmpty() ? fallback : Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				throw new Fail("bad number for " + name + ": " + value);
			}
		}

		boolean flag(String name) {
			return "true".equalsIgnoreCase(p(name)) || "1".equals(p(name));
		}

		List<Part> files(String name) {
			List<Part> parts = files.get(name);
			return parts == null ? Collections.<Part>emptyList() : parts;
		}

		private void add(String name, String value) {
			List<String> values = params.get(name);
			if (values == null)
				params.put(name, values = new ArrayList<String>());
			values.add(value);
		}

		private void parseForm(String form) {
			if (form == null || form.isEmpty())
				return;
			for (String pair : form.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			} catch (IllegalArgumentException e) {
				return s;
			}
		}

		private static String boundary(String contentType) {
			for (String piece : contentType.split(";")) {
				piece = piece.trim();
				if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
					String b = piece.substring("boundary=".length());
					return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
				}
			}
			throw new Fail("multipart request without boundary");
		}

		private void parseMultipart(byte[] body, String boundary) {
			byte[] delimiter = ("\r\n--" + boundary).getBytes(LATIN1);
			byte[] blank = "\r\n\r\n".getBytes(LATIN1);
			// The first delimiter may stand at the very start, without the leading CRLF.
			int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
			if (pos < 0)
				return;
			pos += delimiter.length - 2;
			while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
				int headerEnd = indexOf(body, blank, pos);
				if (headerEnd < 0)
					return;
				String head = new String(body, pos, headerEnd - pos, UTF8);
				int dataStart = headerEnd + blank.length;
				int next = indexOf(body, delimiter, dataStart);
				if (next < 0)
					return;
				String name = null, filename = null, type = null;
				for (String line : head.split("\r\n")) {
					String l = line.toLowerCase(Locale.ROOT);
					if (l.startsWith("content-disposition:")) {
						name = attribute(line, "name");
						filename = attribute(line, "filename");
					} else if (l.startsWith("content-type:")) {
						type = line.substring("content-type:".length()).trim();
					}
				}
				byte[] data = Arrays.copyOfRange(body, dataStart, next);
				if (name != null) {
					// Browser-compatible multipart names no filename for a stream without one, so
					// every part is kept as bytes, and those without a filename as text too.
					if (filename == null)
						add(name, new String(data, UTF8));
					List<Part> parts = files.get(name);
					if (parts == null)
						files.put(name, parts = new ArrayList<Part>());
					parts.add(new Part(filename == null ? "" : filename, type, data));
				}
				pos = next + delimiter.length;
			}
		}

		private static String attribute(String header, String key) {
			for (String piece : header.split(";")) {
				piece = piece.trim();
				if (piece.toLowerCase(Locale.ROOT).startsWith(key + "=")) {
					String v = piece.substring(key.length() + 1);
					return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
				}
			}
			return null;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
				if (data[i] != pattern[0])
					continue;
				for (int j = 1; j < pattern.length; j++)
					if (data[i + j] != pattern[j])
						continue outer;
				return i;
			}
			return -1;
		}
	}
}
