/*
 * A BufferedOutputStream that fills itself by copying from an InputStream or a URL.
 * FileWriteStream targets a file, and StringWriteStream collects the bytes in memory and returns
 * them as text. The buffer size given to the constructor also sets the chunk size that
 * fromInputStream reads with.
 */
package com.weldanex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class WriteStream extends BufferedOutputStream {
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    public static class FileWriteStream extends WriteStream{
        public FileWriteStream(String name) throws FileNotFoundException {
            this(new FileOutputStream(name));
        }

        public FileWriteStream(File file) throws FileNotFoundException {
            this(new FileOutputStream(file));
        }

        public FileWriteStream(String name, boolean append) throws FileNotFoundException {
            this(new FileOutputStream(name, append));
        }

        public FileWriteStream(File file, boolean append) throws FileNotFoundException {
            this(new FileOutputStream(file, append));
        }

        public FileWriteStream(String name, boolean append, int bufferSize) throws FileNotFoundException {
            this(new File(name), append, bufferSize);
        }

        public FileWriteStream(File file, boolean append, int bufferSize) throws FileNotFoundException {
            this(new FileOutputStream(file, append), bufferSize);
        }

        public FileWriteStream(FileOutputStream out) {
            super(out);
        }

        public FileWriteStream(FileOutputStream out, int bufferSize) {
            super(out, bufferSize);
        }
    }

    public static class StringWriteStream extends WriteStream{
        public StringWriteStream() {this(DEFAULT_BUFFER_SIZE);}

        public StringWriteStream(int bufferSize) {
            super(new ByteArrayOutputStream(), bufferSize);
        }

        @Override
        public String toString() {
            // Flushes first so that bytes still in the buffer reach the ByteArrayOutputStream. A
            // flush error is printed and the text is built from what arrived, decoded in the
            // platform default charset.
            try {
                flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
            return new String(baos.toByteArray());
        }
    }

    private int iSize;
    public WriteStream(OutputStream out) {
        this(out, DEFAULT_BUFFER_SIZE);
    }

    public WriteStream(OutputStream out, int size) {
        super(out, size);
        iSize = size;
    }

    public void fromURL(String url) throws IOException{
        fromURL(new URL(url));
    }

    /**
     * Closes this stream and the URL stream afterwards, so a WriteStream can be filled from a URL
     * only once.
     */
    public void fromURL(URL url) throws IOException{
        InputStream is = url.openStream();
        try{
            BufferedInputStream bis = new BufferedInputStream(is);

            fromInputStream(bis);
        }finally{
            close();
            is.close();
        }
    }

    /**
     * Copies until read returns -1, writing each chunk of up to iSize bytes, and returns this for
     * chaining while leaving the input open. The flush in finally pushes buffered bytes to the
     * target even when a read fails, so a partial copy still arrives.
     */
    public WriteStream fromInputStream(InputStream is) throws IOException {
        byte[] bytes = new byte[iSize];
        try{
            int size;
            while(true){
                size = is.read(bytes);
                if(size < 0){
                    return this;
                }
                write(bytes, 0, size);
            }
        }finally{
            flush();
        }
    }
}
