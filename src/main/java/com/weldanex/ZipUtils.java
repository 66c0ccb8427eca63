/*
 * Zips a file or directory tree into an archive with the static zip method, and as a
 * ZipInputStream extracts its own entries into a directory with unzip. Extraction is steered by a
 * Listener that maps each entry name to a target name and is told the compressed size of each file
 * written.
 */
package com.weldanex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils extends ZipInputStream{
	private static final int COMPRESSION_LEVEL = 8;

    public interface Listener {
        String filter(String name);
        void notifiySize(long processedCount);
    }

	public ZipUtils(File zipFile) throws FileNotFoundException {
		this(new FileInputStream(zipFile));
	}

	public ZipUtils(InputStream in) {
		super(in);
	}

	private static final int BUFFER_SIZE = 2048;
	/**
	 *
	 * @param sourcePath
	 *            source path
	 * @param output
	 *            output file path
	 * @throws IOException
	 */
	public static void zip(String sourcePath, String output)
			throws IOException {
		File sourceFile = new File(sourcePath);
		if (sourceFile.isFile() || sourceFile.isDirectory()) {
            FileOutputStream fos = new FileOutputStream(output);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(fos,
                        BUFFER_SIZE);
                try {
                    ZipOutputStream zos = new ZipOutputStream(bos);
                    try {
                        zos.setLevel(COMPRESSION_LEVEL);
                        zipEntry(sourceFile, sourceFile.getPath(), zos);
                        zos.finish();
                    } finally {
                        zos.close();
                    }
                } finally {
                    bos.close();
                }
            } finally {
                fos.close();
            }
		} else {
			throw new IOException(sourcePath + " is not file or directory.");
		}
	}

	private static void zipEntry(File sourceFile, String sourcePath,
								 ZipOutputStream zos) throws IOException {
		if (sourceFile.isDirectory()) {
			// Directories named .metadata, in any letter case, are skipped together with all their
			// contents.
			if (sourceFile.getName().equalsIgnoreCase(".metadata")) {
				return;
			}
			File[] fileArray = sourceFile.listFiles();
			for (File file : fileArray) {
				zipEntry(file, sourcePath, zos);
			}
		} else { // file
			// Names are relative to the base: a base of data and a file data/a/b.txt give the
			// entry a/b.txt, with the platform separator. Only files become entries, so empty
			// directories leave no trace in the archive.
			String sFilePath = sourceFile.getPath();
			// a single source file has no path below sourcePath, so use its name
			String zipEntryName = sFilePath.length() > sourcePath.length()
					? sFilePath.substring(sourcePath.length() + 1, sFilePath.length())
					: sourceFile.getName();

			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(sourceFile));
			try {
				ZipEntry zentry = new ZipEntry(zipEntryName);
				zentry.setTime(sourceFile.lastModified());
				zos.putNextEntry(zentry);

				byte[] buffer = new byte[BUFFER_SIZE];
				int cnt;
				while ((cnt = bis.read(buffer)) != -1) {
					zos.write(buffer, 0, cnt);
				}

				zos.closeEntry();
			} finally {
				bis.close();
			}
		}
	}

    public void unzip(String targetDir, Listener listener) throws FileNotFoundException, IOException {
        unzip(mkdirs(targetDir), listener);
    }

	/**
	 * Reads until getNextEntry returns null. The name returned by filter must not be null, because
	 * new File rejects a null child.
	 */
	public void unzip(File targetDir, Listener listener) throws FileNotFoundException, IOException {
		while(true){
            ZipEntry zentry = getNextEntry();
            if (zentry == null) {
                return;
            }
            String fileNameToUnzip = listener.filter(zentry.getName());
            File targetFile = new File(targetDir, fileNameToUnzip);
            // An entry is written only inside targetDir.
            if (!targetFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                // Example: the entry ../x under target t resolves outside t and throws here, which
                // ends extraction with earlier entries already written. A name that resolves to t
                // itself also fails, because of the trailing separator.
                throw new IOException("Entry outside the target directory: " + zentry.getName());
            }
            if (zentry.isDirectory()) {
                mkdirs(targetFile.getAbsolutePath());
                continue;
            }
            unzipEntry(targetFile);
            // Receives each entry's own compressed size, not a running total, and ZipEntry reports
            // -1 when that size is unknown.
            listener.notifiySize(zentry.getCompressedSize());
		}
	}

	/**
	 * Reading from this stream yields only the current entry's bytes and returns -1 at the entry's
	 * end. An existing file is overwritten.
	 */
	protected void unzipEntry(File targetFile) throws FileNotFoundException, IOException {
		mkdirs(targetFile.getParent());
		WriteStream.FileWriteStream fws = new WriteStream.FileWriteStream(targetFile, false);
		try {
			fws.fromInputStream(this);
		} finally {
			fws.close();
		}
	}
	/**
	 * The result of mkdirs is ignored, so the File is returned whether or not the directories
	 * could be created.
	 */
	private static File mkdirs(String path){
		File f = new File(path);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
		return f;
	}
}
