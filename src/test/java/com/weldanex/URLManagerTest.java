/*
 * Checks that a resumed download gets exactly the served file when the server sends all of it
 * again: download(saved, true) must replace the partial bytes, not append to them.
 */
package com.weldanex;

import static org.junit.Assert.assertArrayEquals;

import com.syrinor.AppTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class URLManagerTest extends AppTestBase {

	@Test
	public void resumingFromAServerThatSendsTheWholeFileKeepsOneCopy() throws Exception {
		String url = server.getUrl() + "/files/catalog/x.png";
		byte[] whole = Files.readAllBytes(new File("stubs/server/stubserver/placeholder.png").toPath());
		File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.png");
		FileOutputStream partial = new FileOutputStream(saved);
		// Ten bytes make a partial file; appending the whole image after them would leave the
		// result ten bytes too long.
		partial.write(whole, 0, 10);
		partial.close();
		new URLManager(url).new FileDownloader().download(saved, true);
		assertArrayEquals(whole, Files.readAllBytes(saved.toPath()));
	}
}
