/*
 * Zips a temporary folder holding sub/note.txt, passing its path with a trailing separator, then
 * unzips the archive into another folder through a listener that records every entry name.
 */
package com.weldanex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFolderGivenWithATrailingSeparatorIsZippedAndUnzippedWithItsNames() throws Exception {
		File source = tmp.newFolder("source");
		new File(source, "sub").mkdir();
		FileOutputStream out = new FileOutputStream(new File(source, "sub/note.txt"));
		out.write("hello".getBytes("UTF-8"));
		out.close();
		File zip = new File(tmp.getRoot(), "source.zip");
		// The trailing separator must not leak into entry names: the listener below must see
		// exactly sub/note.txt, with no leading slash and no folder prefix.
		ZipUtils.zip(source.getPath() + File.separator, zip.getPath());

		final List<String> names = new ArrayList<String>();
		File target = new File(tmp.getRoot(), "target");
		ZipUtils unzip = new ZipUtils(zip);
		// filter gets each entry's name and returns the name to write it under; returning it
		// unchanged keeps the zipped layout.
		unzip.unzip(target.getPath(), new ZipUtils.Listener() {
			@Override
			public String filter(String name) {
				names.add(name);
				return name;
			}

			@Override
			public void notifiySize(long processedCount) {
			}
		});
		// Closes the ZipUtils opened on the archive once unzipping is done.
		unzip.close();
		assertEquals("[sub/note.txt]", names.toString());
		assertEquals("hello", new String(Files.readAllBytes(new File(target, "sub/note.txt").toPath()), "UTF-8"));
	}
}
