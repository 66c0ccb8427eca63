/*
 * Checks that a posting's video plays. Ana posts a story with a picture and an mp4 through
 * Media.post, and PostingItem_ opens on it. Its play button must start VideoPlayer_, whose
 * VideoView must then hold the video address the server stores and be in the START state.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.syrinor.AppTestBase;
import com.syrinor.Host;
import com.syrinor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

public class VideoPlayerTest extends AppTestBase {

	@Test
	public void aPostingsVideoPlays() throws Exception {
		signUp("Mina");
		otherUser("Ana");
		long story = Media.post(server.getUrl(), "Ana", "User/postings", "content", "Ana plays the guitar",
				"picture", "file:thumb.jpg", "video", "file:song.mp4", "name", "guitar").getLong("id");
		final PostingItem item = Robolectric.buildActivity(PostingItem_.class,
				PostingItem.createIntent(RuntimeEnvironment.getApplication(), story)).setup().get();
		// A non-empty name field shows the posting has loaded, so the play button below acts on
		// it.
		Host.waitUntil(() -> ((TextView) item.findViewById(R.id.name)).getText().length() > 0);

		item.findViewById(R.id.play_video).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoPlayer_.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so a VideoPlayer_ is built from it by hand.
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer_.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
		String url = call(DEVICE, "GET", "Post/" + story).getString("video");
		assertTrue(url.endsWith(".mp4"));
		assertEquals(url, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
