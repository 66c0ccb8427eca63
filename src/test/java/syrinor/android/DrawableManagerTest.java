package syrinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DrawableManagerTest extends AppTestBase {

	@Test
	public void anImageFromThisMachineIsShownAndKeptInAFile() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		String url = server.getUrl() + "/files/catalog/x.png";
		new DrawableManager(view, true).load(url);
		Host.waitUntil(() -> view.getDrawable() != null);
		BitmapDrawable image = (BitmapDrawable) ((TransitionDrawable) view.getDrawable()).getDrawable(1);
		assertEquals(32, image.getBitmap().getWidth());
		assertTrue(new File(view.getContext().getFilesDir(), URLEncoder.encode(url, "UTF-8")).length() > 0);
	}

	@Test
	public void aMissingImageLeavesTheViewEmpty() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		new DrawableManager(view).load(server.getUrl() + "/files/nothing-here.png");
		Host.drive(1000);
		assertNull(view.getDrawable());
	}
}
