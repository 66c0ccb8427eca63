/*
 * Copies text from a URL or a Reader into a buffered character writer over an output stream.
 * fromURL opens the URL, pumps it through fromInputStream, then closes both ends. FileStreamWriter
 * only adds constructors that open a file stream. Both the writer and the URL reader use the
 * platform default charset.
 */
package com.weldanex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;

public class StreamWriter extends BufferedWriter {
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	/**
	 * Buffer size given to the constructor, reused as the length of the read buffer in
	 * fromInputStream.
	 */
	private int iSize;

	public static class FileStreamWriter extends StreamWriter {
		public FileStreamWriter(String fileName) throws FileNotFoundException {
			this(new FileOutputStream(fileName));
		}

		public FileStreamWriter(File file) throws FileNotFoundException {
			this(new FileOutputStream(file));
		}

		public FileStreamWriter(String fileName, boolean append)
				throws FileNotFoundException {
			this(new FileOutputStream(fileName, append));
		}

		public FileStreamWriter(File file, boolean append)
				throws FileNotFoundException {
			this(new FileOutputStream(file, append));
		}

		public FileStreamWriter(String fileName, boolean append,
				int bufferSize) throws FileNotFoundException {
			this(new File(fileName), append, bufferSize);
		}

		public FileStreamWriter(File file, boolean append,
				int bufferSize) throws FileNotFoundException {
			this(new FileOutputStream(file, append), bufferSize);
		}
		
		public FileStreamWriter(FileOutputStream out) {
			super(out);
		}

		public FileStreamWriter(FileOutputStream out, int size) {
			super(out, size);
		}
	}

	public StreamWriter(OutputStream out) {
		this(out, DEFAULT_BUFFER_SIZE);
	}

	public StreamWriter(OutputStream out, int size) {
		super(new OutputStreamWriter(out), size);
		this.iSize = size;
	}

	public void fromURL(String url) throws IOException {
		fromURL(new URL(url));
	}

	/**
	 * The writer is closed even when copying fails, and before the reader, so one StreamWriter can
	 * serve only one fromURL call.
	 */
	public void fromURL(URL url) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
		try {
			fromInputStream(reader);
		} finally {
			// close the writer
			close();
			// close the reader
			reader.close();
		}
	}

	/**
	 * Copies chunks of up to iSize chars until read returns -1, which returns true, or until the
	 * thread's interrupt flag is seen, which returns false. Thread.interrupted clears that flag,
	 * and a chunk read just before the check is not written. The writer is flushed but not closed
	 * on either path.
	 */
	public boolean fromInputStream(Reader reader) throws IOException {
		char[] buffer = new char[this.iSize];
		
		try {
			int bytesRead;
			while (true) {
				bytesRead = reader.read(buffer);
				// InputStream has been consumed
				if (bytesRead < 0) {
					return true;
				}
	
				// Thread has been interrupted
				if (Thread.interrupted()) {
					return false;
				}
				this.write(buffer, 0, bytesRead);
			}
		} finally {
			this.flush();
		}
	}
}
