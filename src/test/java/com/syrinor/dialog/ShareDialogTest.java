/*
 * Tests ShareDialog opened from a posting screen (sharePosting) or from a ProfileDialog
 * (shareProfile), checking what each target button sends. Targets count as installed once install
 * registers an activity taking text/plain ACTION_SEND. Facebook requests are read from
 * Request.POSTED, KakaoTalk messages from KakaoLink.SENT, and the other apps from the
 * ACTION_CHOOSER intent the posting screen starts. item holds the PostingItem activity a helper
 * built, and chosen reads its started intents, so sharePosting or shareProfile must run first.
 */
package com.syrinor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;

import com.facebook.Request;
import com.kakao.KakaoLink;
import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.activity.PostingItem;
import com.syrinor.activity.PostingItem_;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ShareDialogTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private PostingItem item;
	private long me, ben;

	/** Puts an app on the device that takes shared text. */
	static void install(String pkg) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The activity's class name is just the package plus ".Share"; the tests check only the
		// package.
		ComponentName share = new ComponentName(pkg, pkg + ".Share");
		pm.addActivityIfNotPresent(share);
		// The filter matches a text/plain ACTION_SEND in the default category, so a lookup for a
		// plain-text share finds the package.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(share, filter);
	}

	/** Opens the posting screen of a new story of mine and shares it. */
	private Dialog sharePosting(long story) throws Exception {
		item = Robolectric.buildActivity(PostingItem_.class, PostingItem.createIntent(app, story)).setup().get();
		// A filled name view shows the story has loaded, so the share starts with its content
		// available.
		Host.waitUntil(() -> ((TextView) item.findViewById(R.id.name)).length() > 0);
		item.onClick(item.findViewById(R.id.share));
		return ShadowDialog.getLatestDialog();
	}

	private long story(String content) throws Exception {
		me = signUp("Mina");
		return call(DEVICE, "POST", "User/" + me + "/postings", "content", content).getLong("id");
	}

	/** Opens Ben's profile and shares it. */
	private Dialog shareProfile() throws Exception {
		// story() also signs up Mina, so Mina is the sharer and Ben the profile being shared.
		long story = story("My day");
		ben = otherUser("Ben");
		item = Robolectric.buildActivity(PostingItem_.class, PostingItem.createIntent(app, story)).setup().get();
		PGObject user = new PGObject("id", ben);
		user.put("name", "Ben");
		final ProfileDialog profile = new ProfileDialog(item, user);
		profile.show();
		Host.waitUntil(profile::isShowing);
		profile.findViewById(R.id.share_profile).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		// The share dialog's private myName field is read by reflection; profile messages use the
		// sharer's name, so clicks must wait until it is set.
		Host.waitUntil(() -> ReflectionHelpers.getField(share, "myName") != null);
		return share;
	}

	private Intent chosen() {
		Intent chooser = shadowOf(item).getNextStartedActivity();
		// The first started intent must be a chooser; callers unwrap the app intent from its
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser;
	}

	@Test
	public void facebookPostsTheStoryToTheFeedAfterAskingToPublish() throws Exception {
		install("com.facebook.katana");
		Dialog share = sharePosting(story("A walk in the park"));
		// Recording the size before the click puts this click's request at index before, whatever
		// earlier tests left in POSTED.
		int before = Request.POSTED.size();
		share.findViewById(R.id.num_1).performClick();
		Host.waitUntil(() -> Request.POSTED.size() > before);
		Request posted = Request.POSTED.get(before);
		assertEquals("me/feed", posted.getGraphPath());
		// A story without a picture goes to the feed as the author's name, " wrote:", a newline
		// and the content.
		assertEquals("Mina wrote:\nA walk in the park", posted.getParameters().getString("message"));
		// Extra driving lets the toast shown after posting appear.
		Host.drive(200);
		assertEquals("Shared.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStoryWithAPictureGoesToThePhotos() throws Exception {
		install("com.facebook.katana");
		me = signUp("Mina");
		JSONObject story = pictureStory();
		Dialog share = sharePosting(story.getLong("id"));
		int before = Request.POSTED.size();
		share.findViewById(R.id.num_1).performClick();
		Host.waitUntil(() -> Request.POSTED.size() > before);
		Request posted = Request.POSTED.get(before);
		assertEquals("me/photos", posted.getGraphPath());
		// The url parameter must equal the picture URL the server stored for the story.
		String picture = call(DEVICE, "GET", "Post/" + story.getLong("id")).getJSONArray("pictures").getString(0);
		assertEquals(picture, posted.getParameters().getString("url"));
	}

	@Test
	public void kakaoTalkSendsTheStoryLink() throws Exception {
		install("com.kakao.talk");
		long story = story("A walk in the park");
		Dialog share = sharePosting(story);
		share.findViewById(R.id.num_2).performClick();
		String sent = KakaoLink.SENT.get(KakaoLink.SENT.size() - 1);
		assertTrue(sent, sent.contains("story=" + story));
		assertTrue(sent, sent.contains("A walk in the park"));
	}

	@Test
	public void kakaoTalkSendsTheProfileLink() throws Exception {
		install("com.kakao.talk");
		Dialog share = shareProfile();
		share.findViewById(R.id.num_2).performClick();
		String sent = KakaoLink.SENT.get(KakaoLink.SENT.size() - 1);
		assertTrue(sent, sent.contains("user=" + ben));
		assertTrue(sent, sent.contains("Mina shared a profile"));
	}

	@Test
	public void kakaoStoryGetsTheStoryText() throws Exception {
		install("com.kakao.story");
		Dialog share = sharePosting(story("A walk in the park"));
		share.findViewById(R.id.num_3).performClick();
		Intent text = chosen().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.kakao.story", text.getPackage());
		// startsWith is used because the text may go on after the content.
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("Mina wrote:\nA walk in the park"));
	}

	@Test
	public void gmailGetsTheProfileWithItsSubject() throws Exception {
		install("com.google.android.gm");
		Dialog share = shareProfile();
		share.findViewById(R.id.num_4).performClick();
		Intent mail = chosen().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.google.android.gm", mail.getPackage());
		assertEquals("Mina shared a profile", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Ben"));
	}

	@Test
	public void theChooserOffersOnlyTheOtherApps() throws Exception {
		install("com.facebook.katana");
		install("com.kakao.talk");
		install("com.example.notes");
		install("com.example.chat");
		Dialog share = sharePosting(story("A walk in the park"));
		share.findViewById(R.id.more).performClick();
		Intent chooser = chosen();
		// The packages of the main and initial intents are gathered; exactly two, the example
		// apps, must remain, so Facebook and KakaoTalk, which have their own buttons, are left
		// out.
		StringBuilder offered = new StringBuilder(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		for (Parcelable each : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
			offered.append(' ').append(((Intent) each).getPackage());
		assertEquals(2, offered.toString().split(" ").length);
		assertTrue(offered.toString(), offered.toString().contains("com.example.notes"));
		assertTrue(offered.toString(), offered.toString().contains("com.example.chat"));
	}

	@Test
	public void theChooserGetsTheProfileWithItsSubject() throws Exception {
		install("com.example.notes");
		Dialog share = shareProfile();
		share.findViewById(R.id.more).performClick();
		Intent notes = chosen().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Mina shared a profile", notes.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void anAppThatIsNotInstalledIsSaid() throws Exception {
		Dialog share = sharePosting(story("A walk in the park"));
		share.findViewById(R.id.num_2).performClick();
		assertEquals("That app is not installed on this device.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aResultForTheScreenBeforeAnyFacebookShareIsLeftToTheScreen() throws Exception {
		Dialog share = sharePosting(story("A walk in the park"));
		// Request code 1 is delivered before any Facebook share; nothing may be logged at ERROR or
		// above and the share dialog must stay open.
		shadowOf(item).callOnActivityResult(1, Activity.RESULT_OK, null);
		for (ShadowLog.LogItem log : ShadowLog.getLogs())
			assertTrue(log.msg, log.type < Log.ERROR);
		assertTrue(share.isShowing());
	}

	/** Writes a story with one picture in my story room, as the app's multipart upload does. */
	private JSONObject pictureStory() throws Exception {
		// The PNG bytes are read from the server's catalog and then posted as one multipart part
		// with boundary b0 and the imei header set to DEVICE.
		InputStream in = new URL(server.getUrl() + "/files/catalog/p.png").openStream();
		byte[] png = in.readAllBytes();
		in.close();
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/User/" + me + "/postings").openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("imei", DEVICE);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// The part header names the field "picture" with filename p.png and type image/png, and a
		// blank line separates it from the bytes.
		out.write(("--b0\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"p.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		out.write(png);
		// The closing boundary is "--b0--".
		out.write("\r\n--b0--\r\n".getBytes("UTF-8"));
		out.close();
		in = c.getInputStream();
		// The response body is parsed as JSON, from which the caller reads the new story's id.
		JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		return answer;
	}
}
