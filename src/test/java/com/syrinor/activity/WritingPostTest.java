/*
 * Tests the WritingPost compose screen against the server: text stories, pictures from
 * CustomGalleryActivity, a video from the system picker, stickers, privacy, shared text and
 * editing. Each result is checked as the newest of the user's postings. setUp fills Media.IMAGES
 * with 11 pictures and a thumbnail, registers Media.Provider under the MediaStore authority and
 * signs up the user before any screen is built. The helpers build the screen from an intent and
 * type into its edit box. They press done, wait for the screen to finish with RESULT_OK, and read
 * entry 0 of the user's postings.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollRadio;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.UploadDialog;
import com.syrinor.util.customgallery.CustomGalleryActivity;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class WritingPostTest extends AppTestBase {

	private Application app;
	private long me;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Grants storage read up front so the screen's reads of picked files are not refused.
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
		// IMAGES is static, so it is cleared first or pictures from an earlier test would carry
		// over.
		Media.IMAGES.clear();
		// 11 pictures, one more than the ten a story may hold.
		for (int i = 0; i < 11; i++)
			Media.IMAGES.add(Media.picture(app.getCacheDir(), "photo" + i + ".jpg").getPath());
		Media.thumbnail = Media.picture(app.getCacheDir(), "thumb.jpg").getPath();
		Robolectric.setupContentProvider(Media.Provider.class, MediaStore.AUTHORITY);
		me = signUp("Mina");
		// Set directly because most tests build WritingPost without Main.
		Util.userId = me;
	}

	/** A video file of the size, with the duration its metadata gives. */
	private File video(String name, long bytes, long millis) throws Exception {
		File file = new File(app.getCacheDir(), name);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// setLength gives the file the exact byte size. The shadow retriever then reports millis
		// as the duration for this path only.
		raf.setLength(bytes);
		raf.close();
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
		return file;
	}

	private static WritingPost writing(Intent intent) {
		return Robolectric.buildActivity(WritingPost_.class, intent).setup().get();
	}

	private WritingPost writing() {
		return writing(WritingPost_.intent(app).get());
	}

	private static void type(WritingPost w, String text) {
		((EditText) w.findViewById(android.R.id.edit)).setText(text);
	}

	/** Presses the title bar's done button and waits until the screen closes. */
	private static void send(final WritingPost w) throws Exception {
		w.findViewById(R.id.btn_title_right_first).performClick();
		Host.waitUntil(() -> w.isFinishing());
		// A finished send must set RESULT_OK as the screen's result.
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
	}

	private JSONObject latest() throws Exception {
		// Entry 0 of the user's postings is taken as the newest story.
		return call(DEVICE, "GET", "User/" + me + "/postings").getJSONArray("data").getJSONObject(0);
	}

	private static ViewGroup tiles(WritingPost w) {
		return (ViewGroup) w.findViewById(R.id.pictures);
	}

	/** Picks the pictures at the indexes through the picture picker the app opens. */
	private static void pickPictures(WritingPost w, int... indexes) {
		// Called with a null view; it must start the gallery for a result.
		w.onClickAddPicture(null);
		Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
		CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, pick).setup().get();
		GridView grid = (GridView) gallery.findViewById(android.R.id.list);
		// Clicks each index in the grid in the order given.
		for (int i : indexes)
			grid.performItemClick(null, i, i);
		gallery.findViewById(android.R.id.button1).performClick();
		// Robolectric does not return the gallery's result by itself, so its result intent is
		// passed to onActivityResult by hand.
		w.onActivityResult(61713, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
	}

	/** Asks for a video with the tag and answers the video picker with the file. */
	private static void pickVideo(final WritingPost w, String tag, File file) throws Exception {
		w.onClickAddVideo(null);
		// The tag box is child 1 of layout_edit, and button1 confirms the dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(R.id.layout_edit)).getChildAt(1)).setText(tag);
		dialog.findViewById(android.R.id.button1).performClick();
		// The picker may start after the confirm returns, so the test waits for it before reading
		// it.
		Host.waitUntil(() -> shadowOf(w).peekNextStartedActivityForResult() != null);
		Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("video/*", pick.getType());
		// Answers the picker with a file URI for the file.
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void aStoryWrittenFromMainIsUploadedWithTheProgressDialog() throws Exception {
		Activity main = launch();
		Host.waitUntil(() -> Util.userId == me);
		main.findViewById(R.id.btn_title_right_first).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WritingPost_.class.getName(), intent.getComponent().getClassName());

		WritingPost w = writing(intent);
		type(w, "Mina went to the sea today");
		send(w);
		// At least one shown dialog must be an UploadDialog.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UploadDialog));
		JSONObject story = latest();
		assertEquals("Mina went to the sea today", story.getString("content"));
		// No privacy click was made, so the default connect all is stored.
		assertEquals("connect all", story.getString("visibility"));
	}

	@Test
	public void aStoryNeedsTenCharactersBesideSpacesUnlessAPictureIsAttached() throws Exception {
		WritingPost w = writing();
		// 9 letters besides spaces is below the 10 needed, so a toast shows, the screen stays open
		// and nothing is posted.
		type(w, "a b c d e f g h i");
		w.findViewById(R.id.btn_title_right_first).performClick();
		assertEquals(string(R.string.message_writing_less_than_min_text), ShadowToast.getTextOfLatestToast());
		assertFalse(w.isFinishing());
		assertEquals(0, call(DEVICE, "GET", "User/" + me + "/postings").getJSONArray("data").length());

		// Adding j gives 10 letters besides spaces, which is enough.
		type(w, "a b c d e f g h i j");
		send(w);
		assertEquals("a b c d e f g h i j", latest().getString("content"));
	}

	@Test
	public void picturesFromThePickerArePostedWithAShortText() throws Exception {
		WritingPost w = writing();
		// Picks index 3 and then 1. The row then holds 3 tiles: the 2 pictures and the add tile.
		pickPictures(w, 3, 1);
		assertEquals(3, tiles(w).getChildCount());
		// Sea has only 3 letters, which is allowed because pictures are attached.
		type(w, "Sea");
		send(w);
		JSONObject story = latest();
		assertEquals(2, story.getJSONArray("pictures").length());
		assertEquals("Sea", story.getString("content"));
	}

	@Test
	public void tenPicturesAreTheMostAndNoStickerOrVideoGoesBesideThem() throws Exception {
		WritingPost w = writing();
		pickPictures(w, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		// Child 10 is the add tile after the ten picture tiles, and it hides once the limit is
		// reached.
		View add = tiles(w).getChildAt(10);
		assertEquals(View.GONE, add.getVisibility());

		w.onClickAddPicture(null);
		assertEquals(w.getString(R.string.message_writing_limit_pictures, 10), ShadowToast.getTextOfLatestToast());
		w.onClickAddVideo(null);
		assertEquals(string(R.string.message_writing_limit_images), ShadowToast.getTextOfLatestToast());
		// Cleared so the sticker check cannot pass on the toast left over from the video attempt.
		ShadowToast.reset();
		w.findViewById(R.id.btn_sticker).performClick();
		assertEquals(string(R.string.message_writing_limit_images), ShadowToast.getTextOfLatestToast());
		// None of the refused attempts may have started a picker.
		assertEquals(null, shadowOf(w).getNextStartedActivityForResult());

		// Deleting one picture brings back the add tile, and 9 pictures are posted.
		tiles(w).getChildAt(0).findViewById(R.id.btn_delete).performClick();
		assertEquals(View.VISIBLE, add.getVisibility());
		send(w);
		assertEquals(9, latest().getJSONArray("pictures").length());
	}

	@Test
	public void aVideoIsPostedWithItsTag() throws Exception {
		WritingPost w = writing();
		// A 1024-byte mp4 of 12 seconds is within both limits.
		pickVideo(w, "guitar", video("song.mp4", 1024, 12000));
		assertEquals(View.VISIBLE, tiles(w).getChildAt(0).findViewById(R.id.play_video).getVisibility());
		send(w);
		JSONObject story = latest();
		assertTrue(story.getString("video").endsWith(".mp4"));
		assertEquals("guitar", story.getString("name"));
		// The video is posted with one entry in pictures.
		assertEquals(1, story.getJSONArray("pictures").length());
	}

	private static String dialogText(Dialog dialog) {
		// Collects all the text in the dialog's window.
		return texts(dialog.getWindow().getDecorView());
	}

	@Test
	public void aVideoMustBeAnMp4OfAtMostThirtySecondsAndSixtyMegabytes() throws Exception {
		WritingPost w = writing();
		// A .3gp file is refused for its format even though its size and length are within the
		// limits.
		pickVideo(w, "guitar", video("song.3gp", 1024, 12000));
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(string(R.string.message_not_apply_format)));

		pickVideo(w, "guitar", video("long.mp4", 1024, 31000));
		// 31 seconds is over 30. The message is formatted with 31 and 0, since 1024 bytes makes 0
		// whole megabytes.
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(w.getString(R.string.message_limit_video_length_and_size, 31, 0)));

		pickVideo(w, "guitar", video("big.mp4", 61L * 1024 * 1024, 12000));
		// 61 MB is over 60, so the message shows 12 seconds and 61.
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(w.getString(R.string.message_limit_video_length_and_size, 12, 61)));
		// Only one tile is left after three refusals, so none of the videos was added.
		assertEquals(1, tiles(w).getChildCount());
	}

	@Test
	public void aVideoWithoutAFilePathOrADurationIsRefused() throws Exception {
		WritingPost w = writing();
		File noDuration = new File(app.getCacheDir(), "clip.mp4");
		// An empty mp4 with no duration given to the shadow retriever.
		new RandomAccessFile(noDuration, "rw").close();
		pickVideo(w, "guitar", noDuration);
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(string(R.string.message_not_apply_format)));

		// Clears the first refusal's dialog so the next check can only see a new one.
		ShadowDialog.reset();
		// Skips the picker and feeds a content URI straight to onActivityResult, and this too must
		// be refused.
		w.onActivityResult(61716, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.videos/video/7")));
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(string(R.string.message_not_apply_format)));
		assertEquals(1, tiles(w).getChildCount());
	}

	@Test
	public void aStickerFromThePaneIsPosted() throws Exception {
		final WritingPost w = writing();
		// The message box has the focus, as on a device.
		shadowOf(w).setCurrentFocus(w.findViewById(android.R.id.edit));
		w.findViewById(R.id.btn_sticker).performClick();
		// Tab 0 holds the local emoticons; the server's sticker groups follow.
		final HorizontalScrollRadio tabs = (HorizontalScrollRadio) w.findViewById(R.id.emoticon_tab_group);
		// More than one tab means at least one server group has loaded beside the local one.
		Host.waitUntil(() -> tabs.getRadioView().getChildCount() > 1);
		tabs.getRadioView().getChildAt(1).performClick();
		final GridView grid = (GridView) w.findViewById(R.id.emoticons);
		// A tag under R.id.data on the first cell shows that its sticker data has arrived before
		// the click.
		Host.waitUntil(() -> grid.getChildCount() > 0 && grid.getChildAt(0).getTag(R.id.data) != null);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		// Choosing the sticker adds one tile to the row.
		assertEquals(2, tiles(w).getChildCount());
		type(w, "A sticker for the sea");
		send(w);
		assertEquals(101, latest().getLong("sticker"));
	}

	@Test
	public void privacyCyclesThroughItsSettingsAndOnARoomTogglesPrivate() throws Exception {
		WritingPost w = writing();
		// From the default, clicks go friends, foreigner, public and then friends again. The
		// default does not come back in the loop.
		int[] labels = { R.string.privacy_friends, R.string.privacy_foreigner, R.string.privacy_public, R.string.privacy_friends };
		for (int label : labels) {
			w.findViewById(R.id.btn_privacy).performClick();
			assertEquals(string(label), text(w, R.id.btn_privacy));
		}
		type(w, "Only for my friends to see");
		send(w);
		// After four clicks the setting is friends, stored as just friends.
		assertEquals("just friends", latest().getString("visibility"));

		long ana = otherUser("Ana");
		// ownerId and ownerName open the screen on Ana's room. There the setting starts at private
		// and toggles with public.
		WritingPost onRoom = writing(WritingPost_.intent(app).ownerId(ana).ownerName("Ana").get());
		assertEquals(string(R.string.privacy_private), text(onRoom, R.id.btn_privacy));
		onRoom.findViewById(R.id.btn_privacy).performClick();
		assertEquals(string(R.string.privacy_public), text(onRoom, R.id.btn_privacy));
		onRoom.findViewById(R.id.btn_privacy).performClick();
		assertEquals(string(R.string.privacy_private), text(onRoom, R.id.btn_privacy));
		type(onRoom, "Hello Ana, from Mina");
		send(onRoom);
		// Read as Ana, since the story is stored under her postings.
		JSONObject story = call("Ana", "GET", "User/" + ana + "/postings").getJSONArray("data").getJSONObject(0);
		assertEquals("Hello Ana, from Mina", story.getString("content"));
		// Private on a room is stored as block all.
		assertEquals("block all", story.getString("visibility"));
	}

	@Test
	public void textSharedFromAnotherAppIsWritten() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "A link worth reading today")
				.setPackage(app.getPackageName());
		// Resolves the SEND intent through the package manager to this app's own handler
		// component, as Android would.
		Intent resolved = new Intent(send).setComponent(app.getPackageManager().resolveActivity(send, 0).getComponentInfo().getComponentName());
		WritingPost w = writing(resolved);
		assertEquals("A link worth reading today", text(w, android.R.id.edit));
		send(w);
		assertEquals("A link worth reading today", latest().getString("content"));
	}

	@Test
	public void editingAStoryChangesItsText() throws Exception {
		long story = call(DEVICE, "POST", "User/postings", "content", "Mina's first try at a story").getLong("id");
		// Passing id and content opens the screen for editing, with the title modify, the toolbar
		// hidden and the text filled in.
		WritingPost w = writing(WritingPost_.intent(app).id(story).content("Mina's first try at a story").get());
		assertEquals(string(R.string.modify), text(w, android.R.id.title));
		assertEquals(View.GONE, w.findViewById(R.id.toolbar).getVisibility());
		assertEquals("Mina's first try at a story", text(w, android.R.id.edit));
		type(w, "Mina's story, now mended");
		send(w);
		// The same posting id now has the new text, so editing changes the story rather than
		// adding a new one.
		assertEquals("Mina's story, now mended", call(DEVICE, "GET", "Post/" + story).getString("content"));
	}
}
