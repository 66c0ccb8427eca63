/*
 * Shows the current user's notifications in a pull-to-refresh list and opens the matching posting
 * or story room when a row is tapped. afterViews sets up the custom title bar, the refresh
 * listener and the adapter, then calls loadNotification, and each later pull calls it again.
 * loadNotification sends a request, and its response handler refills the shared
 * NotificationAdapter. While the request runs, the empty-view ViewAnimator shows its first child,
 * and afterwards its second. Each row's text and background come from the item's type and isNew
 * flag, and tapping a row clears isNew and redraws the list.
 */
package com.syrinor.activity;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PullToRefreshListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.posting.Notification;

import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.InjectById;
import syrinor.android.PullToRefreshBase;
import syrinor.android.ViewManager;

import roboguice.activity.RoboListActivity;

@EActivity(value = R.layout.notification)
public class NotificationActivity extends RoboListActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    @Inject ActivityManager am;
    @Inject Util util;

    @InjectById(R.id.list_notification) PullToRefreshListView mPtRnotiListView;
    private NotificationAdapter mAdapter;
    private ListView notiListView;

    /**
     * requestFeature has to be called before the content view is set, so it lives in the
     * after-injection hook rather than in afterViews.
     */
    @AfterInject void afterInject() {
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    /**
     * Empty view for the list: child 0 is shown while a request is running, and child 1, which
     * holds the layout tagged "footer", is shown once a response arrives.
     */
    @InjectById(android.R.id.empty) ViewAnimator viewEmpty;

    @AfterViews void afterViews() {
        am.setTitleBar(R.layout.custom_titlebar_story);

        final TextView tvTitle = (TextView) am.findViewById(android.R.id.title);
        tvTitle.setText(R.string.alert);
        tvTitle.setVisibility(View.VISIBLE);

        am.setViewVisibility(R.id.layout_right_of_title, View.GONE);

        mPtRnotiListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                loadNotification();
            }
        });

        // The click listener goes on this inner ListView, and onItemClick maps the positions it
        // reports to adapter items with position - 1.
        notiListView = mPtRnotiListView.getRefreshableView();

        // 어뎁터 달기
        mAdapter = new NotificationAdapter();
        setListAdapter(mAdapter);

        notiListView.setOnItemClickListener(this);

        loadNotification();
    }

    /**
     * Nothing is requested unless Util.userId is positive, so the list and the refresh indicator
     * stay as they are.
     */
    private void loadNotification() {
        if(Util.userId > 0) {
            viewEmpty.setDisplayedChild(0);

            util.new RequestTask() {
                @Override protected void onResponse(JSONObject response) {
                    final JSONArray arrNotification = response.optJSONArray("data");

                    // With notify-on-change off, the clear and every add skip their own redraw,
                    // and the one notifyDataSetChanged call below refreshes the list once.
                    mAdapter.setNotifyOnChange(false);
                    mAdapter.clear();

                    viewEmpty.setDisplayedChild(1);
                    final RelativeLayout empty = (RelativeLayout) viewEmpty.findViewWithTag("footer");

                    final int count = arrNotification.length();

                    // Entries that Notification.fromJSON turns into null are skipped, so a data
                    // array of 3 with one unreadable entry yields 2 rows.
                    if(count > 0) {
                        empty.setVisibility(View.GONE);
                        mPtRnotiListView.setVisibility(View.VISIBLE);

                        for(int i = 0; i < count; ++i) {
                            final Notification item = Notification.fromJSON(arrNotification.optJSONObject(i));
                            if(item != null) {
                                mAdapter.add(item);
                            }
                        }
                    }

                    else if(mAdapter.isEmpty()) {
                        // Reached when the response has no entries, because the adapter was
                        // cleared just above. The list is hidden and the footer shows a "no
                        // stories" message in its place.
                        mPtRnotiListView.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);

                        final TextView tv1 = (TextView) empty.findViewById(android.R.id.text1);
                        tv1.setTextColor(getResources().getColor(R.color.dark_92));
                        tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        tv1.setText(R.string.message_no_stories);

                        final TextView tv2 = (TextView) empty.findViewById(android.R.id.text2);
                        tv2.setText("");
                    }

                    // A single redraw covers both branches, and ArrayAdapter turns
                    // notify-on-change back on here.
                    mAdapter.notifyDataSetChanged();

                    // Stops the pull-to-refresh indicator whether or not any rows were added.
                    mPtRnotiListView.onRefreshComplete();
                }
                @Override  protected JSONObject request(String path) throws Throwable {
                    // The path given to execute() is sent as an HTTP PUT.
                    final HttpPut request = new HttpPut(Util.getApiUrl(path));
                    return util.executeForJSON(request);
                }
            }.execute("notification.jsp");
        }
    }

    @Override public void onClick(final View v) {
        switch(v.getId()) {
        case R.id.btn_title_left:
            finish();
            break;
        }
    }

    /**
     * Position 1 maps to adapter item 0. Types 3 and 22 open the story room of obj_id, and every
     * other type opens the posting for posting_id.
     */
    @Override public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
        final Notification item = mAdapter.getItem(position - 1);
        if(item.type != 3 && item.type != 22) {
            final Intent intent = PostingItem.createIntent(this, item.posting_id);
            am.startActivity(intent);
        }
        else
            Storyroom_.intent(am.getBaseContext()).ownerId(item.obj_id).ownerName(item.obj_name).start();

        // Only the in-memory item changes, so the gray highlight goes away on the next redraw, but
        // no request is sent from here.
        item.isNew = false;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Passing 0 as the layout resource is fine because getView inflates its own row layout.
     */
    private class NotificationAdapter extends ArrayAdapter<Notification> {

        NotificationAdapter() {
            super(NotificationActivity.this, 0);
        }

        /**
         * Returns the same id that onItemClick navigates with: obj_id for types 3 and 22, and
         * posting_id for every other type.
         */
        @Override public long getItemId(int position) {
            final Notification item = getItem(position);
            if(item.type == 3 || item.type == 22)
                return getItem(position).obj_id;
            else
                return getItem(position).posting_id;
        }

        @Override public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view = (convertView != null) ? convertView : am.inflate(R.layout.notification_list_item);
            final ViewManager vm = new ViewManager(view);

            final Notification notification = getItem(position);

            // The background is set on every call because convertView may be a recycled row that
            // was drawn with the other color.
            final int background = (notification.isNew) ? R.color.gray_e : android.R.color.white;
            view.setBackgroundResource(background);

            util.loadIcon(view, notification.obj_picture, R.drawable.ic_person);

            vm.setTextViewText(R.id.date, Util.stamp2simpleTime(notification.time));

            // Types other than 3, 11, 15 and 22 leave the message empty. For type 15, the wording
            // depends on whether the posting's writer is the current user, and only the
            // other-writer form includes the writer's name.
            String message = "";
            if(notification.type == 3) {
                message = getString(R.string.message_notification_add_friend, notification.obj_name);
            }
            else if(notification.type == 11) {
                message = getString(R.string.message_notification_compliment_my_story, notification.obj_name);
            }
            else if(notification.type == 15) {
                if(notification.posting_writer_id == Util.userId) {
                    message = getString(R.string.posting_notification_comment_my_story, notification.obj_name);
                }
                else {
                    message = getString(R.string.posting_notification_comment_others_story, notification.obj_name, notification.posting_writer_name);
                }
            }
            else if(notification.type == 22) {
                message = getString(R.string.message_notification_visited_my_story_room, notification.obj_name);
            }

            vm.setTextViewText(R.id.message, message);
            vm.setTextViewText(R.id.content, notification.content);

            return view;
        }
    }
}
