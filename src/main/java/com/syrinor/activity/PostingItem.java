/*
 * Loads one posting by its id extra once the views are bound, then fills the header, text, picture
 * tiles, sticker, video button and counts from the response. Clicks go through onClick by view id:
 * back finishes, the video button opens the player, commend toggles on the server and then mirrors
 * the toggle locally, and share opens a share dialog. story and pictureList stay null until the
 * load answers, so commend and share do nothing before then.
 */
package com.syrinor.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.ShareDialog;
import com.syrinor.posting.Story;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboActivity;

/**
 * Shows one posting, loaded from Post/<id>. Commending it sets the result intent, which carries the
 * caller's extras (such as "position") back with is_commended and commend_count.
 */
@EActivity(R.layout.posting_item)
public class PostingItem extends RoboActivity implements View.OnClickListener {

    @Inject ActivityManager am;
    @Inject Util util;

    /**
     * The posting id from the intent extra. It is also used to build the Post/<id> request paths.
     */
    @Extra long id;

    @ViewById(android.R.id.icon) ImageView icon;
    @ViewById TextView name;
    @ViewById TextView date;
    @ViewById TextView content;
    @ViewById LinearLayout pictures;
    @ViewById ImageView sticker;
    @ViewById View play_video;
    @ViewById TextView commend;
    @ViewById TextView commend_count;
    @ViewById TextView comment_count;

    private Story story;
    private List<String> pictureList;

    /**
     * The intent carries only the id, so any other extras the caller needs returned must be added
     * to it.
     */
    public static Intent createIntent(Context context, long postingId) {
        return PostingItem_.intent(context).id(postingId).get();
    }

    /**
     * requestFeature has to be called before the content view is set, which is why it runs here
     * and not in afterViews.
     */
    @AfterInject void afterInject() {
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @AfterViews void afterViews() {
        am.setTitleBar(R.layout.custom_titlebar_story);
        TextView tvTitle = (TextView) am.findViewById(android.R.id.title);
        tvTitle.setText(R.string.story);
        tvTitle.setVisibility(View.VISIBLE);
        am.setViewVisibility(R.id.layout_right_of_title, View.GONE);

        // The pieces "Post/" and the id form the request path. The response sets story and
        // pictureList before showStory reads them.
        util.new RequestTask() {
            @Override protected void onResponse(JSONObject response) {
                story = Story.fromJSON(response);
                pictureList = Util.toList(response.optJSONArray("pictures"));
                showStory();
            }
        }.execute("Post/", id);
    }

    private void showStory() {
        // ic_person is shown as the placeholder for the writer's picture.
        util.loadIcon(icon, story.user.profile_pic, R.drawable.ic_person, false);
        name.setText(story.user.writer_name);
        date.setText(Util.stamp2simpleTime(story.time));
        content.setText(story.content);
        // StringUtils.isBlank treats null, empty and whitespace-only text alike, so each of these
        // hides the content view.
        content.setVisibility(StringUtils.isBlank(story.content) ? View.GONE : View.VISIBLE);

        // Each picture gets its own tile; a tap opens the picture viewer at that picture.
        pictures.removeAllViews();
        // The tiles are removed first so a repeated showStory does not stack a second set.
        for (int i = 0; i < pictureList.size(); i++) {
            // A final copy of i lets each listener keep its own tile's index. For example, the
            // third tile opens the viewer at position 2.
            final int position = i;
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            util.loadIcon(iv, pictureList.get(i), R.drawable.bg_loading_picture, false);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    PostingPicture_.intent(PostingItem.this).pictures(pictureList).position(position).start();
                }
            });
            // Each tile is full width and 240dp high, with 10dp above it.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, util.toIntDIP(240));
            lp.topMargin = util.toIntDIP(10);
            pictures.addView(iv, lp);
        }

        // A positive sticker id shows the sticker image, as in the story list.
        if (story.sticker > 0) {
            sticker.setVisibility(View.VISIBLE);
            util.loadIcon(sticker, story.stickerUrl);
        } else {
            sticker.setVisibility(View.GONE);
        }
        // The video button is shown only when there is a non-blank video URL.
        play_video.setVisibility(StringUtils.isBlank(story.videoUrl) ? View.GONE : View.VISIBLE);

        showCommend();
        comment_count.setText(String.valueOf(story.commentCount));
    }

    private void showCommend() {
        // When the posting is already commended, the button offers cancel.
        commend.setText(story.isCommend ? R.string.cancel_n : R.string.commend);
        commend_count.setText(String.valueOf(story.commendCount));
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_title_left:
            finish();
            break;
        case R.id.play_video:
            VideoPlayer_.intent(this).videoUrl(story.videoUrl).start();
            break;
        case R.id.commend:
            // Before the posting has loaded there is nothing to toggle.
            if (story == null) break;
            // A userId of 0 counts as signed out, so the user is sent to SignupAndLogin instead.
            if (Util.userId == 0) {
                am.startActivity(SignupAndLogin.class);
                break;
            }
            util.new RequestTask() {
                @Override protected JSONObject request(String path) throws Throwable {
                    // Already commended sends DELETE; otherwise POST.
                    String url = Util.getApiUrl(path);
                    // The method is chosen from the state before the toggle, since isCommend flips
                    // only in onResponse.
                    HttpUriRequest req = story.isCommend ? new HttpDelete(url) : new HttpPost(url);
                    return util.executeForJSON(req);
                }

                @Override protected void onResponse(JSONObject response) {
                    // The toggle happens only after the request succeeds. For example, with
                    // isCommend false and a count of 5, a POST goes out, then isCommend becomes
                    // true and the count 6.
                    story.isCommend = !story.isCommend;
                    story.commendCount += story.isCommend ? 1 : -1;
                    showCommend();

                    Intent intent = getIntent();
                    intent.putExtra("is_commended", story.isCommend);
                    intent.putExtra("commend_count", story.commendCount);
                    // The result is set again on every successful toggle, so the caller gets the
                    // latest state. After two toggles that is the original state and count.
                    setResult(RESULT_OK, intent);
                }
            }.setButton(v).execute("Post/", id, "/commenders");
            break;
        case R.id.share:
            if (story == null) break;
            // The shared data carries the id, content, writer name and the picture list.
            PGObject data = new PGObject("id", story.id);
            data.put("content", story.content);
            data.put("writer", story.user.writer_name);
            data.put("pictures", pictureList);
            new ShareDialog(this, data, true).show();
            break;
        }
    }
}
