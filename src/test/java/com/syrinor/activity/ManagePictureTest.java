/*
 * Drives the picture-management screen under Robolectric against the test server from AppTestBase,
 * checking both what the screen shows and what the server then holds. setUp writes one JPEG into
 * the cache directory, makes it the only MediaStore picture through Media.Provider, and signs up
 * the user whose picture lists the tests read. Tests reach the screen from the story room or open
 * it directly with an intent. They then hand it picker and crop results by calling
 * onActivityResult themselves, since no other app runs. The "shown/total" count label is what the
 * tests wait on after each server round trip.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.util.customgallery.CustomGalleryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class ManagePictureTest extends AppTestBase {

	private Application app;
	/**
	 * Id of the user signed up in setUp, also put in Util.userId so the screens act as that user
	 * without a launch.
	 */
	private long me;
	/**
	 * Path of the JPEG setUp writes; the provider lists it as a picture, and the profile test
	 * returns it as the picked file.
	 */
	private String photo;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		photo = Media.picture(app.getCacheDir(), "beach.jpg").getPath();
		// IMAGES is static, so it is cleared first or pictures from an earlier test would stay
		// listed.
		Media.IMAGES.clear();
		Media.IMAGES.add(photo);
		// Registers the provider under MediaStore's authority, so the app's MediaStore queries
		// reach Media.Provider.
		Robolectric.setupContentProvider(Media.Provider.class, MediaStore.AUTHORITY);
		me = signUp("Mina");
		Util.userId = me;
	}

	/**
	 * Reads one of the user's lists ("portfolio" or "picture") from the server as the device and
	 * returns its "data" array.
	 */
	private JSONArray pictures(String list) throws Exception {
		return call(DEVICE, "GET", "User/" + me + "/" + list).getJSONArray("data");
	}

	/**
	 * Posts count pictures straight to the server, named p0.jpg, p1.jpg and so on, so a test
	 * starts with a list of known size without the UI.
	 */
	private void upload(String list, int count) throws Exception {
		for (int i = 0; i < count; i++)
			Media.post(server.getUrl(), DEVICE, "User/" + me + "/" + list, "picture", "file:p" + i + ".jpg");
	}

	/**
	 * Builds the generated ManagePicture_ and waits until a dialog has been shown and is no longer
	 * showing, so the load has finished before the test acts.
	 */
	private static ManagePicture open(Intent intent) throws Exception {
		final ManagePicture manage = Robolectric.buildActivity(ManagePicture_.class, intent).setup().get();
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		return manage;
	}

	private static String count(ManagePicture manage) {
		return ((TextView) manage.findViewById(R.id.count)).getText().toString();
	}

	@Test
	public void aPortfolioPictureAddedThroughThePickerShowsInTheStoryRoom() throws Exception {
		final Storyroom room = Robolectric.buildActivity(Storyroom_.class,
				Storyroom_.intent(app).ownerId(me).ownerName("Mina").get()).setup().get();
		final ViewGroup portfolio = (ViewGroup) room.findViewById(R.id.layout_portfolio_icon);
		Host.waitUntil(() -> portfolio.getChildCount() == 1);
		portfolio.getChildAt(0).performClick();
		IntentForResult manageIntent = shadowOf(room).getNextStartedActivityForResult();
		// The request code is kept, because the room's onActivityResult below is given it back.
		assertEquals(3909, manageIntent.requestCode);

		final ManagePicture manage = open(manageIntent.intent);
		manage.findViewById(R.id.btn_add).performClick();
		IntentForResult pick = shadowOf(manage).getNextStartedActivityForResult();
		// Adding opens the app's own picker action, not the system picker.
		assertEquals("syrinor.ACTION_PICK", pick.intent.getAction());
		// The gallery lists the one provider picture, and clicking position 0 selects it.
		CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, pick.intent).setup().get();
		((GridView) gallery.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		// The gallery's result is forwarded by hand, as the system would on return.
		manage.onActivityResult(pick.requestCode, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		// "1/1" means the first of one picture is shown, so the upload has finished.
		Host.waitUntil(() -> count(manage).equals("1/1"));
		assertEquals(1, pictures("portfolio").length());

		manage.onBackPressed();
		Host.waitUntil(() -> manage.isFinishing());
		// Leaving the screen has the server record a posting; the first one it lists must carry
		// the expected type.
		assertEquals(151, call(DEVICE, "GET", "User/" + me + "/postings").getJSONArray("data").getJSONObject(0).getInt("type"));
		// Hands the room the manage screen's result under the original request code, so the room
		// reloads its strip.
		room.onActivityResult(manageIntent.requestCode, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
		Host.waitUntil(() -> portfolio.getChildCount() == 2);
	}

	@Test
	public void deletingAPortfolioPictureReloadsTheRest() throws Exception {
		upload("portfolio", 2);
		final ManagePicture manage = open(ManagePicture_.intent(app).friendId(me).isPortfolio(true).index(1).get());
		// index(1) opens the second picture, shown 1-based as "2/2".
		Host.waitUntil(() -> count(manage).equals("2/2"));
		manage.findViewById(R.id.btn_delete).performClick();
		// button1 is the dialog's positive button and confirms the delete.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Host.waitUntil(() -> count(manage).equals("1/1"));
		assertEquals(1, pictures("portfolio").length());
		// RESULT_OK tells the caller that the list changed.
		assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
	}

	@Test
	public void aFullPortfolioOpensNoPicker() throws Exception {
		// Ten pictures reach the limit checked below, so adding must refuse.
		upload("portfolio", 10);
		final ManagePicture manage = open(ManagePicture_.intent(app).friendId(me).isPortfolio(true).get());
		Host.waitUntil(() -> count(manage).equals("1/10"));
		manage.findViewById(R.id.btn_add).performClick();
		// The limit dialog's text is the string formatted with the limit 10.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(manage.getString(R.string.message_writing_limit_pictures, 10)));
		// No picker was started after the refusal.
		assertEquals(null, shadowOf(manage).getNextStartedActivityForResult());
	}

	@Test
	public void theProfilePictureIsChangedThroughPickCopyCropAndUpload() throws Exception {
		upload("picture", 1);
		// The current picture's URL, which must later move to second place.
		String before = pictures("picture").getJSONObject(0).getString("picture");
		final Storyroom room = Robolectric.buildActivity(Storyroom_.class,
				Storyroom_.intent(app).ownerId(me).ownerName("Mina").get()).setup().get();
		// The icon gets its click listener only after the room has loaded.
		Host.waitUntil(() -> room.findViewById(android.R.id.icon).hasOnClickListeners());
		room.findViewById(android.R.id.icon).performClick();

		final ManagePicture manage = open(shadowOf(room).getNextStartedActivity());
		View change = manage.findViewById(R.id.btn_delete);
		// In profile mode the delete button is labelled "change" and starts the replacement.
		assertEquals(manage.getString(R.string.change), ((TextView) change).getText().toString());
		change.performClick();
		IntentForResult pick = shadowOf(manage).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// The picked result is a plain file uri of the setUp photo.
		manage.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
		IntentForResult crop = shadowOf(manage).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(0xf113, crop.requestCode);
		// The crop output is the same uri as its input, so the crop writes over the copy it was
		// given.
		assertEquals(crop.intent.getData(), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// The uri comes from the app's FileProvider, so the copy, not the picked file, is cropped.
		assertEquals(app.getPackageName() + ".fileprovider", crop.intent.getData().getAuthority());
		// The crop app writes the square picture over the copy behind the uri it was given.
		ByteArrayOutputStream cropped = new ByteArrayOutputStream();
		// A 48x48 JPEG stands for the square the crop app would write.
		Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cropped);
		try (OutputStream out = app.getContentResolver().openOutputStream(crop.intent.getData())) {
			out.write(cropped.toByteArray());
		}

		// The crop returns no intent, so the screen must read the uri it handed out.
		manage.onActivityResult(crop.requestCode, Activity.RESULT_OK, null);
		Host.waitUntil(() -> pictures("picture").length() == 2);
		JSONArray now = pictures("picture");
		// The new picture is listed first and the old one moves to index 1.
		assertEquals(before, now.getJSONObject(1).getString("picture"));
		assertEquals(now.getJSONObject(0).getString("picture"), call(DEVICE, "GET", "User/" + me).getString("profile"));
		try (InputStream uploaded = new URL(now.getJSONObject(0).getString("picture")).openStream()) {
			// The server holds exactly the cropped bytes written above.
			assertArrayEquals(cropped.toByteArray(), uploaded.readAllBytes());
		}
		Host.waitUntil(() -> count(manage).equals("1/2"));
	}
}
