/*
 * An AndroidAnnotations activity with no title bar. The framework binds video from the layout and
 * fills videoUrl from the launching intent's extras, then calls afterViews once both are set.
 */
package com.syrinor.activity;

import android.app.Activity;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.NoTitle;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.R;

/**
 * Plays the video at videoUrl, with the standard playback controls.
 */
@EActivity(R.layout.video_player)
@NoTitle
public class VideoPlayer extends Activity {
    @ViewById VideoView video;

    @Extra String videoUrl;

    @AfterViews void afterViews() {
        // The controller is attached before start, so the playback controls are available from the
        // first frame.
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(videoUrl));
        video.start();
    }
}
