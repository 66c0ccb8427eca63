/*
 * Tests DrawableManager against the test server. A loaded image is shown through a
 * TransitionDrawable whose second layer is the bitmap. A manager made with true also writes the
 * image to a file in the files folder, named by the URL-encoded URL. Other tests cover a missing
 * image, repeated loads of an image already on disk, and two loads in a row on one manager.
 */
package syrinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DrawableManagerTest extends AppTestBase {

	@Test
	public void anImageFromThisMachineIsShownAndKeptInAFile() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		String url = server.getUrl() + "/files/catalog/x.png";
		// true is what makes this load write a file; the 32-pixel width checked below is the width
		// of the image served at x.png.
		new DrawableManager(view, true).load(url);
		Host.waitUntil(() -> view.getDrawable() != null);
		BitmapDrawable image = (BitmapDrawable) ((TransitionDrawable) view.getDrawable()).getDrawable(1);
		assertEquals(32, image.getBitmap().getWidth());
		assertTrue(new File(view.getContext().getFilesDir(), URLEncoder.encode(url, "UTF-8")).length() > 0);
	}

	@Test
	public void aMissingImageLeavesTheViewEmpty() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// There is nothing to wait for, so the host is driven for a fixed time before checking
		// that a path with no file leaves no drawable.
		new DrawableManager(view).load(server.getUrl() + "/files/nothing-here.png");
		Host.drive(1000);
		assertNull(view.getDrawable());
	}

	/**
	 * The file an image for this URL is kept under, the same name the first test checks.
	 */
	private static File cacheFile(String url) throws Exception {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), URLEncoder.encode(url, "UTF-8"));
	}

	private static int openFiles() {
		// Counts this process's open descriptors by listing /proc/self/fd, so it only works where
		// that folder exists, as on Linux.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void imagesReadFromTheirFilesLeaveNoFileOpen() throws Exception {
		String url = server.getUrl() + "/files/catalog/kept.png";
		// Writing the cache file first means each load can read the image from disk.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", cacheFile(url));
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		int before = openFiles();
		for (int i = 0; i < 40; i++)
			new DrawableManager(view).load(url);
		// Forty loads must not leave forty files open; a margin under 20 allows for other files
		// opened in between.
		assertTrue(openFiles() - before < 20);
	}

	@Test
	public void aSecondLoadOnTheSameManagerKeepsEachImageUnderItsOwnURL() throws Exception {
		String first = server.getUrl() + "/files/catalog/first.png";
		String second = server.getUrl() + "/files/catalog/second.png";
		// Two loads in a row on one caching manager must save each image under its own URL's file,
		// not both under the last one.
		DrawableManager caching = new DrawableManager(new ImageView(RuntimeEnvironment.getApplication()), true);
		caching.load(first);
		caching.load(second);
		Host.waitUntil(() -> cacheFile(first).exists() && cacheFile(second).exists());

		String third = server.getUrl() + "/files/catalog/third.png";
		String onDisk = server.getUrl() + "/files/catalog/on-disk.png";
		// The 8x8 image exists only on disk for onDisk, so a width of 8 below shows it came from
		// that file.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", cacheFile(onDisk));
		DrawableManager plain = new DrawableManager(new ImageView(RuntimeEnvironment.getApplication()));
		plain.load(third);
		plain.load(onDisk);
		Host.drive(2000);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		new DrawableManager(view).load(onDisk);
		// The drawable is read straight after load returns, with no wait, so an image already on
		// disk must be set before load returns.
		BitmapDrawable image = (BitmapDrawable) ((TransitionDrawable) view.getDrawable()).getDrawable(1);
		assertEquals(8, image.getBitmap().getWidth());
	}
}
