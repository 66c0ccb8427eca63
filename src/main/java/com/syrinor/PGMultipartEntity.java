package com.syrinor;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Multipart form body with text parameters, stream parts and an optional listener that hears
 * how many bytes of the body have been written so far while it is sent.
 */
public class PGMultipartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener listener;

	public PGMultipartEntity(HttpMultipartMode mode) {
		this(mode, null);
	}

	public PGMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	/**
	 * Adds a UTF-8 text part holding String.valueOf(value), so numbers are sent as their
	 * decimal text. A null value adds nothing.
	 */
	public void addParameter(String name, Object value) {
		if (value != null) {
			addPart(name, new StringBody(String.valueOf(value), ContentType.create("text/plain", Consts.UTF_8)));
		}
	}

	/**
	 * Adds the stream as a file part named after the parameter; it is read while the body is
	 * written.
	 */
	public void addPart(String name, InputStream in) {
		addPart(name, new InputStreamBody(in, name));
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(listener == null ? out : new CountingOutputStream(out, listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
