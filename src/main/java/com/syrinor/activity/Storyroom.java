/*
 * Shows a paginated feed of story postings in a pull-to-refresh list, either as a tab inside Main
 * (type > 0, with filter buttons, for friends' news or the user's own news) or as a standalone
 * story room for one owner with a custom title bar. afterViews wires the header, footer and
 * listeners, then loadPostings builds a request path from type, filter and an optional before-time
 * cursor and runs a LoadTask whose response replaces or extends postingAdapter. requestUserData
 * fetches a profile into the shared user field, which loadHeaderView and loadHeaderButton render
 * and which the friend toggle and profile edit read later. Scrolling to the end loads the next
 * page, guarded by invalidMore until the pending task answers or fails. Context menus and activity
 * results drive block, unfriend, delete, edit and portfolio upload, each followed by a reload of
 * the header or the list.
 */
package com.syrinor.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PullToRefreshListView;
import android.widget.RelativeLayout;
import android.widget.SpannableView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.GCMIntentService;
import com.syrinor.PGObject;
import com.syrinor.SyrinorApp;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.EditDialog;
import com.syrinor.dialog.ProfileDialog;
import com.syrinor.posting.PostingAdapter;
import com.syrinor.posting.Story;
import com.syrinor.util.PhotoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.PullToRefreshBase;
import syrinor.android.PullToRefreshBase.OnRefreshListener;

import roboguice.activity.RoboListActivity;

@EActivity(R.layout.storyroom)
public class Storyroom extends RoboListActivity
implements View.OnClickListener, OnScrollListener, OnItemClickListener {
    /**
     * Request code for the profile edit screen; an OK result reloads the header's user data.
     */
    private static final int REQUEST_CODE_REGISTER = 3861;
    public static final int MENU_REFRESH = 0b0000;
    /**
     * Values of type that embed this screen as a Main tab; FILTER_FRIENDS_NEWS is also the group
     * id of the context menu items offered on other people's rows.
     */
    public static final int FILTER_FRIENDS_NEWS = 0xf001;
    public static final int FILTER_MY_NEWS = 0xf002;
    public static final int IMAGE_IS_EMPTY = 0;
    public static final int IMAGE_IS_PICTURE = 1;
    public static final int IMAGE_IS_STICKER = 2;
    /**
     * Filter values sent as the filter query parameter; the selected one is kept in filter by
     * setVisibleFilterLayout.
     */
    private static final int FILTER_STORY_LEFT = 0;
    private static final int FILTER_STORY_CENTER = 1;
    private static final int FILTER_STORY_RIGHT = 2;
    @ViewById(R.id.list_posting)
    PullToRefreshListView mPtRpostingListView;
    @ViewById(android.R.id.empty)
    ViewAnimator viewEmpty;
    @Extra long ownerId;
    @Extra String ownerName;
    /**
     * Zero opens one owner's standalone story room; FILTER_FRIENDS_NEWS or FILTER_MY_NEWS open a
     * Main tab.
     */
    @Extra int type;
    @Inject Util util;
    @Inject ActivityManager am;
    @Inject PostingAdapter postingAdapter;
    private LoadTask mLoadTask;
    private ListView postingListView;
    private Button btnAddnProfile;
    private JSONObject user;
    private LinearLayout layoutPortfolio;
    private LinearLayout layoutPortfolioPicture;
    private View layoutUserInfo;
    private View layoutFilter;
    private View layoutCount;
    /**
     * Picture URLs of the portfolio as last rendered; its size decides whether the add button is
     * shown.
     */
    private ArrayList <String> portfolioList = new ArrayList<String>();
    private ImageView btnFilter, btnPost, btnNotify, btnLeftOfTitle;
    private TextView tvTitle; 
    /**
     * Cursor of the most recent loadPostings call; null means the first page, which LoadTask uses
     * to decide whether to replace or append rows.
     */
    private String event_time;
    private int mScrollState;
    /**
     * Set before the four print calls so only the first empty section of one's own profile shows
     * the completion hint.
     */
    private boolean isFirstMessage;
    private boolean isFriend;
    private boolean isMain;
    /**
     * True while a next-page load is pending, so onScroll does not start another; LoadTask clears
     * it on response or failure.
     */
    private boolean invalidMore;
    /**
     * Whether the header shows the manage-profile button and own-profile behaviour instead of the
     * friend toggle.
     */
    private boolean me;
    private boolean isScrollBottom;
    private Main mMain;
    private int filter;
    Button btnFilterLeft;
    Button btnFilterCenter;
    Button btnFilterRight;
    /**
     * Location of the image that is cropped and then uploaded to the portfolio.
     */
    public Uri cropUri;
    
    @AfterViews void afterViews() {
        // Any nonzero type counts as the user's own view; otherwise only when the owner is the
        // logged-in user.
        me = type != 0 || Util.userId == ownerId;
        mPtRpostingListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Friends' news has no user header, so only the other modes reload the profile
                // before reloading the list from its first page.
                if (Util.userId > 0 && type != FILTER_FRIENDS_NEWS) {
                    requestUserData(type == FILTER_MY_NEWS ? Util.userId : ownerId);
                }
                loadPostings(null, false);
            }
        });
        postingListView = mPtRpostingListView.getRefreshableView();
        // Header and footer are added before setListAdapter near the end of this method; older
        // ListView versions reject headers added after an adapter is set.
        postingListView.addHeaderView(am.inflate(R.layout.storyroom_header));
        // These views live in the inflated header, so they can only be found after addHeaderView.
        layoutFilter = am.findViewById(R.id.layout_filter);
        layoutUserInfo = am.findViewById(R.id.user_info);
        layoutPortfolio = (LinearLayout)am.findViewById(R.id.layout_portfolio);
        layoutPortfolioPicture = (LinearLayout)am.findViewById(R.id.layout_portfolio_icon);
        btnAddnProfile = (Button)am.findViewById(android.R.id.button1);
        btnAddnProfile.setOnClickListener(this);
        if (isMain) {
            mMain = (Main)getParent();
            btnFilterLeft = (Button)am.findViewById(R.id.filter_left);
            btnFilterCenter = (Button)am.findViewById(R.id.filter_center);
            btnFilterRight = (Button)am.findViewById(R.id.filter_right);            
            btnFilterLeft.setOnClickListener(this);
            btnFilterCenter.setOnClickListener(this);
            btnFilterRight.setOnClickListener(this);
            // Selecting the left filter also calls loadPostings, whose task is then cancelled and
            // replaced by the loadPostings call at the end of this method.
            setVisibleFilterLayout(FILTER_STORY_LEFT);
            layoutFilter.setVisibility(View.VISIBLE);
            if (type == FILTER_MY_NEWS) {
                layoutUserInfo.setVisibility(View.VISIBLE);
                requestUserData(Util.userId);
            } else {
                layoutUserInfo.setVisibility(View.GONE);
            }
            btnFilterLeft.setText(R.string.recommend_filter_all);
            // Friends' news hides the center filter and its separator, so only the left and right
            // filter values are sent in that mode.
            if (type == FILTER_FRIENDS_NEWS) {
                btnFilterCenter.setVisibility(View.GONE);
                am.setViewVisibility(R.id.separator, View.GONE);
            } else {
                btnFilterCenter.setVisibility(View.VISIBLE);
                am.setViewVisibility(R.id.separator, View.VISIBLE);
            }
            btnFilterCenter.setText(R.string.storage_box);
            btnFilterRight.setText(type == FILTER_FRIENDS_NEWS ? R.string.friend_mutual : R.string.myStory);
        } else {
            // Opening someone's room clears the add-friend and visit notifications posted under
            // that owner's id as tag.
            am.getNotificationManager().cancel(Long.toString(ownerId), GCMIntentService.NOTIFICATION_ADD_TO_FRIEND_ID);
            am.getNotificationManager().cancel(Long.toString(ownerId), GCMIntentService.NOTIFICATION_VISIT_MY_STORY_ROOM);
            // Works only because onCreate requested FEATURE_CUSTOM_TITLE for the standalone case.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_story);  
            tvTitle = (TextView) am.findViewById(android.R.id.title);
            btnLeftOfTitle = (ImageView) am.findViewById(R.id.btn_title_left);
            btnNotify = (ImageView) am.findViewById(R.id.btn_title_right_third);
            btnFilter = (ImageView) am.findViewById(R.id.btn_title_right_second);
            btnPost = (ImageView) am.findViewById(R.id.btn_title_right_first);
            tvTitle.setText(ownerName);
            tvTitle.setVisibility(View.VISIBLE);
            btnNotify.setVisibility(View.GONE);
            btnFilter.setVisibility(View.GONE);
            btnPost.setVisibility(View.VISIBLE);
            btnPost.setImageResource(R.drawable.sel_btn_write);
            layoutFilter.setVisibility(View.GONE);
            layoutUserInfo.setVisibility(View.VISIBLE);
            requestUserData(ownerId);            
        }
        
        postingListView.addFooterView(am.inflate(R.layout.progress_footer));
        postingListView.setOnScrollListener(this);
        
        registerForContextMenu(postingListView);
        setListAdapter(postingAdapter);
        loadPostings(null, false);
    }
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom title must be requested before the content view is set, so the mode is decided
        // here rather than in afterViews.
        isMain = type > 0;
        if (!isMain) getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
    }
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are passed to super only; every OK result triggers some
        // reload.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // Both the profile edit screen and the portfolio screen, opened with 3909 from
            // loadPortfolioPicture, change what the header shows, so the header is fetched again.
            case REQUEST_CODE_REGISTER: 
            case 3909:
                requestUserData(type == FILTER_MY_NEWS ? Util.userId : ownerId);
                break;
            case 0xf111:
                // The returned image is copied and kept in cropUri, then cropped; the crop's result
                // uploads it.
                if (data != null) {
                    cropUri = PhotoUtil.copyImageFile(this, data.getData());
                    startActivityForResult(PhotoUtil.createIntentToCrop(cropUri), 0xf113);
                }
                break;
            case 0xf112:
                // Crops whatever cropUri currently holds; the crop's result arrives as 0xf113.
                startActivityForResult(PhotoUtil.createIntentToCrop(cropUri), 0xf113);
                break;
            case 0xf113:
                // Uploads the cropped image under a progress dialog; a failure forgets cropUri,
                // and a non-null response reloads the header so the new portfolio picture appears.
                util.new RequestTask(am.progressDialog()) {
                    @Override
                    public void onException(Throwable t) {
                        super.onException(t);
                        cropUri = null;
                    }
                    
                    @Override protected JSONObject request(String path) throws Throwable {
                        return uploadPicture();
                    }
                    
                    @Override protected void onResponse(JSONObject result) {
                        if (result != null) {
                            requestUserData(type == FILTER_MY_NEWS ? Util.userId : ownerId);
                        }
                    }
                }.execute();
                break;
            default:
                // Other OK results, including the post editor opened with
                // R.id.btn_title_right_first, drop all rows and reload the first page.
                postingAdapter.clear();
                loadPostings(null, false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override public void onBackPressed() {
        if (isMain) {
            // As a tab, back handling belongs to the parent Main activity.
            mMain.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override public void onClick(final View v) {
        switch (v.getId()) {
        case android.R.id.button1:
            // Both branches read the user field, so they rely on requestUserData having answered
            // first.
            if (me) {
                Signup_.intent(this).title(R.string.edit_profile).user(new PGObject(this.user)).startForResult(REQUEST_CODE_REGISTER);
            } else {              
                // Toggles friendship with the profile owner at User/<id>/friends, then flips
                // isFriend, mirrors it into user and updates the button.
                util.new RequestTask() {
                    @Override
                    protected void onResponse(JSONObject response) {
                        // 친구추가 클릭
                        isFriend = !isFriend;
                        try {
                            user.put("is_friend", isFriend);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        btnAddnProfile.setSelected(isFriend);
                        
                        if (isFriend) {
                            btnAddnProfile.setText(R.string.unfriend);

                            // After adding, a non-negative value is shown in the limit message,
                            // for example 3 gives the message formatted with 3; a missing value
                            // reads as 0 and a negative one shows the maximum-reached message.
                            int count = response.optInt("value");
                            
                            if (count >= 0)
                                am.makeToast(am.getString(R.string.message_add_to_friends_limit, count)).show();
                            else
                                am.makeToast(R.string.message_add_to_friends_max).show();
                        } else {
                            btnAddnProfile.setText(R.string.add_friend);

                            am.makeToast(R.string.message_unfriend).show();
                        }
                    }
                    
                    @Override protected JSONObject request(String path) throws Throwable {
                        String url = Util.getApiUrl(path);
                        // isFriend still holds the state before the click here, so an existing
                        // friend gets DELETE and anyone else POST.
                        HttpUriRequest request = isFriend ? new HttpDelete(url) : new HttpPost(url);

                        return util.executeForJSON(request);
                    }
                }.setButton(v).execute("User/", user.optLong("id"), "/friends");
            }
            break;
        // As a tab this opens the friends list; standalone it closes the room.
        case R.id.btn_title_left:
            if (isMain) {
                FriendsMain_.intent(this).start();
            } else finish();
            break;
        case R.id.btn_title_right_third: 
            NotificationActivity_.intent(this).start();
            break;
        case R.id.btn_title_right_first: 
            final WritingPost_.IntentBuilder_ intent = WritingPost_.intent(this);
            
            if (isMain) {
                intent.startForResult(R.id.btn_title_right_first);
            } else {
                // Posting in someone else's room is checked against User/<ownerId> first, and the
                // editor is opened with the owner prefilled only if no check refuses.
                if (ownerId != Util.userId) {
                    intent.ownerId(ownerId).ownerName(ownerName);
                    
                    util.new RequestTask() { 
                        @Override protected void onResponse(JSONObject response) {
                            // Checks run in order: can_send false asks the user to complete their
                            // profile, even when a block message is also present, then the two
                            // block messages show a toast.
                            if (!response.optBoolean("can_send")) {    
                                new EditDialog(Storyroom.this, 0, am.getString(R.string.message_can_post_one_or_more)) {
                                    @Override public void onPositive(LinearLayout layout) {
                                        // The confirm button fetches the logged-in user's record
                                        // and opens the profile editor with it, dismissing the
                                        // dialog whether that succeeds or fails.
                                        util.new RequestTask() {
                                            @Override public void onException(Throwable t) {
                                                dismiss();
                                                super.onException(t);
                                            }
                                            
                                            @Override protected void onResponse(JSONObject response) {
                                                Signup_.intent(getContext()).title(R.string.edit_profile).user(new PGObject(response)).start();
                                                dismiss();
                                            }                                            
                                        }.setProgressDialog(am.progressDialog()).execute("User/", Util.userId);
                                    }
                                }.setOk(R.string.complete_profile).setVisibilityBtn2(View.GONE).show();
                            } else if (!response.optBoolean("is_mutual_friend") && response.optString("block_msg").equals("just friends")) {
                                // 친구가 아닌데 블락은 아니고 블락웹이면...
                                am.makeToast(getString(R.string.message_post_status_friends, ownerName)).show();
                            } else if (response.optString("block_msg").equals("block all")) {
                                am.makeToast(getString(R.string.message_post_status_no_one, ownerName)).show();
                            } else {
                                intent.startForResult(R.id.btn_title_right_first);
                            }
                        }
                    }.execute("User/", ownerId);
                } else {
                    intent.startForResult(R.id.btn_title_right_first);
                }
            }
            break;
        // Each filter button selects its filter, clears the rows and reloads from the first page.
        case R.id.filter_left: {
            setVisibleFilterLayout(FILTER_STORY_LEFT);
            break;
        }
        case R.id.filter_center: {
            setVisibleFilterLayout(FILTER_STORY_CENTER);
            break;
        }
        case R.id.filter_right: {
            setVisibleFilterLayout(FILTER_STORY_RIGHT);
            break;
        }
        default:
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
        // The long-pressed row's Story; menu items exist only for rows that onCreateContextMenu
        // accepted.
        final Story s = (Story)getListView().getItemAtPosition(info.position);
        long uid;
        
        // The group id tells which branch of onCreateContextMenu built the item: own rows use
        // android.R.id.list, others' rows FILTER_FRIENDS_NEWS.
        switch (item.getGroupId()) {
        case Storyroom.FILTER_FRIENDS_NEWS:

            // For a commend row the target is the first commender; for a story it is its writer.
            if (s.commenders != null) {    // 커멘드        
                uid = s.commenders.optJSONObject(0).optLong("id");
            } else {                   // 스토리
                uid = s.user.writer;
            }
            
            switch (item.getItemId()) {
            case R.string.block:
                util.setBlockUser(uid, true);
                break;
            case R.string.unfriend:
                // Removes the friend relation for uid and confirms with a toast; the list is not
                // reloaded.
                util.new DeleteTask() {
                    @Override protected void onResponse(JSONObject response) {
                        am.makeToast(R.string.message_unfriend).show();
                    }
                }.execute("User/", uid, "/friends");
            }
            
            break;
        case android.R.id.list:
            switch (item.getItemId()) {
            case R.string.modify:
                // Opens the editor on this post's id and text; its OK result reloads the list
                // through the default case of onActivityResult.
                WritingPost_.intent(this)
                .id(s.id).content(s.content).startForResult(R.id.btn_title_right_first);
                break;
            case R.string.block:
                util.setBlockUser(s.user.writer, true);
                break;
            case R.string.delete:
                new EditDialog(this, 0, getString(R.string.message_delete_check)) {
                    public void onPositive(LinearLayout layout) {
                        dismiss();
                        
                        String url;
                        
                        // The delete URL depends on the type, for example a collection with id 42
                        // gives "Post/42/collections"; any other type closes the dialog without a
                        // request.
                        if (s.type == syrinor.Util.TYPE_POSTING || s.type == syrinor.Util.TYPE_POSTING_PROFILE_UPDATE) {
                            url = String.format("Post/%d", s.id);
                        } else if (s.type == syrinor.Util.TYPE_POSTING_COLLECTION) {
                            url = String.format("Post/%d/collections", s.id);
                        } else {
                            return;
                        }
                        
                        util.new DeleteTask() {
                            @Override
                            protected void onResponse(JSONObject response) {
                                // A successful delete reloads the first page.
                                loadPostings(null, false);
                            }
                        }.execute(url);
                    }
                }.setOk(getString(R.string.delete)).show();
                break;
            }
            break;
        }
        // Returns the superclass result after handling the item.
        return super.onContextItemSelected(item);
    }

    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
        Story s = (Story)getListView().getItemAtPosition(info.position);
        // Header and footer rows have no Story and get no items.
        if (s == null) return;

        // Own-row menu: a posting the user wrote or that sits in their room, or a collection or
        // profile update in their room.
        if ((s.type == syrinor.Util.TYPE_POSTING && (s.user.writer == Util.userId || s.user.owner == Util.userId))
            || (s.type == syrinor.Util.TYPE_POSTING_COLLECTION && s.user.owner == Util.userId)
            || (s.type == syrinor.Util.TYPE_POSTING_PROFILE_UPDATE && s.user.owner == Util.userId)) {
            
            // Only postings the user wrote can be modified.
            if (s.type == syrinor.Util.TYPE_POSTING
                    && s.user.writer == Util.userId)  menu.add(android.R.id.list, R.string.modify, 0, R.string.modify);
            // Blocking is offered only to the room owner, for rows written by someone else; delete
            // is offered on every row in this branch.
            if (s.user.owner == Util.userId && s.user.owner != s.user.writer)
                menu.add(android.R.id.list, R.string.block, 0, R.string.block);
            menu.add(android.R.id.list, R.string.delete, 0, R.string.delete);
            menu.setHeaderTitle(R.string.select_task);
        } else if (type == FILTER_FRIENDS_NEWS) {
            menu.add(FILTER_FRIENDS_NEWS, R.string.block, 0, R.string.block);
            menu.add(FILTER_FRIENDS_NEWS, R.string.unfriend, 0, R.string.unfriend);
            
            if (s.commenders != null) {
                // A commend row is titled with its first commender's name, falling back to the
                // select-task text when the name is missing.
                menu.setHeaderTitle(s.commenders.optJSONObject(0).optString("name", getString(R.string.select_task)));
            } else {
                menu.setHeaderTitle(s.user.writer_name);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the posting whose adapter id sits at the clicked position.
        Intent intent = PostingItem.createIntent(this, parent.getItemIdAtPosition(position));
        am.startActivity(intent);
    }
    
    @Override protected void onListItemClick(ListView l, View v, int position, long id) {
        // Header and footer rows yield null and are ignored.
        Story story = (Story)l.getItemAtPosition(position);
        
        if (story != null) {
            // A friend-type row opens a profile dialog built from the story's object id and writer
            // name instead of a posting.
            if (story.type == syrinor.Util.TYPE_FRIEND) {
                PGObject obj = new PGObject("id", story.object);
                obj.put("name", story.user.writer_name);
                new ProfileDialog(this, obj).show();
            } else {
                Intent intent = PostingItem.createIntent(this, id);
                am.startActivity(intent);
            }
        }
    }
    
    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onRestoreInstanceState(Bundle state) {
        // A failure while restoring state is printed and swallowed so the screen still opens.
        try {
            super.onRestoreInstanceState(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Viewing a tab hides Main's new-content indicator for that tab: index 1 for friends'
        // news, 2 otherwise.
        if (isMain) {
            if (type == FILTER_FRIENDS_NEWS) {
                mMain.setNewIconVisibility(1, View.GONE);
            } else {
                mMain.setNewIconVisibility(2, View.GONE);
            }        
        }
    }
    
    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When every row, header and footer included, fits on screen there is nothing to page, so
        // the progress footer is hidden.
        if (visibleItemCount == totalItemCount) {
            setVisibleMoreFooterView(false);
        } else {
            // For example first 18, visible 7, total 25 gives 25 >= 25, so the bottom is reached.
            isScrollBottom = ((firstVisibleItem + visibleItemCount) >= totalItemCount);
            if (!invalidMore) {
                // Paging starts only while the user is actively scrolling, so a list that merely
                // rests at the bottom after a load does not trigger further loads.
                if (isScrollBottom && mScrollState != SCROLL_STATE_IDLE) {
                    invalidMore = true;
                    setVisibleMoreFooterView(true);
                    // The adapter's oldest event time is the cursor for the next, older page.
                    loadPostings(postingAdapter.getBeforeEventTime(), false);
                    // 글 추가시 허용이건 불허용이건 invalidMore가 false가 되고
                    // 이 메서드가 한번 더 돈다.
                } else {
                    setVisibleMoreFooterView(false);
                }
            }
        }
    }
    
    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Kept for onScroll, which ignores the bottom while idle.
        mScrollState = scrollState;
    }

    @Override protected void onStart() {
        super.onStart();
        
        // Send a screen view.
        Tracker t = ((SyrinorApp) am.getActivity().getApplication()).getTracker(SyrinorApp.TrackerName.APP_TRACKER);
        
        if (isMain) {
            if (type == FILTER_MY_NEWS) {
                t.setScreenName("/MyNews");        
            } else {
                t.setScreenName("/FriendNews");          
            }
        } else {
            t.setScreenName("/StoryRoom");
        }
        
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Own profiles get the manage-profile label; otherwise is_friend is cached in isFriend, which
     * the friend toggle in onClick reads and flips.
     */
    private void loadHeaderButton(JSONObject user) {
        if (me) {
            btnAddnProfile.setText(R.string.manage_profile);
            btnAddnProfile.setSelected(true);
        } else {
            isFriend = user.optBoolean("is_friend");

            btnAddnProfile.setSelected(isFriend);
            if (isFriend) {
                btnAddnProfile.setText(R.string.unfriend);
            } else {
                btnAddnProfile.setText(R.string.add_friend);
            }
        }
    }
    
    private void loadHeaderView(final JSONObject user) {
        // A blank profile picture gets the default icon and no click action; otherwise tapping it
        // opens the picture screen for this user.
        String strProfile = user.optString("profile");
        ImageView ivProfile = (ImageView)am.findViewById(android.R.id.icon);
        
        if (!StringUtils.isBlank(strProfile)) {
            ivProfile.setImageDrawable(null);
            util.loadIcon(ivProfile, strProfile, R.drawable.ic_person, false);
            ivProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManagePicture_.intent(Storyroom.this).friendId(user.optLong("id")).start();;
                }
            });
        } else {
            ivProfile.setImageResource(R.drawable.ic_person);
        }
        
        // Missing counts show as 0 because optInt defaults to it.
        am.setTextViewText(R.id.count_story, String.valueOf(user.optInt("posting_count")));
        am.setTextViewText(R.id.count_follower, String.valueOf(user.optInt("follower_count")));
        am.setTextViewText(R.id.count_compliment, String.valueOf(user.optInt("commend_count")));
        // The four sections are printed in this order, so the completion hint can only land on the
        // first empty one.
        isFirstMessage = true;
        print(user, R.string.my_history, R.string.key_resume, R.id.my_history, ", ");
        print(user, R.string.my_talent, R.string.key_my_abilities, R.id.my_talent, ", ");
        print(user, R.string.interest, R.string.key_interests, R.id.interest, ", ");
        print(user, R.string.preferred_talent, R.string.key_req_abilities, R.id.preferred_talent, ", ");
        
        JSONArray arrPortfolio = user.optJSONArray("portfolio");    // 포트폴리오 이미지 리스트
        loadPortfolioPicture(arrPortfolio);
    }
    
    /**
     * Ids of zero or less, such as when no user is logged in, fetch nothing.
     */
    private void requestUserData(long uid) {
        if (uid > 0L) {
            util.new RequestTask() { 
                @Override protected void onResponse(JSONObject response) {
                    // Stored before rendering because the friend toggle, profile edit and
                    // portfolio code read this field later.
                    user = response;
                    
                    loadHeaderView(response);
                    loadHeaderButton(response);
               }
            }.execute("User/", uid, "?is_storyroom=true");
        }
    }
    
    private void loadPostings(String event_time, boolean clickFilter) {
        // Kept on the instance because LoadTask reads it when the response arrives; a later call
        // overwrites it and cancels the earlier task.
        this.event_time = event_time;
        viewEmpty.setDisplayedChild(0);
        
        // Only the newest task may apply its response; LoadTask also checks that it is still
        // mLoadTask.
        if (mLoadTask != null) mLoadTask.cancel(true);
        mLoadTask = new LoadTask();
        
        String timeParam = "";
        try {
            // A non-null cursor becomes "&before=" followed by its URL-encoded form; null adds
            // nothing.
            timeParam = event_time != null ? String.format("&before=%s", URLEncoder.encode(event_time, "UTF-8")) : "";
        } catch (UnsupportedEncodingException e) {}
        
        String path;
        if (type == FILTER_FRIENDS_NEWS) {
            // For example filter 2 with no cursor gives "friendnews.jsp?filter=2".
            path = String.format("friendnews.jsp?filter=%d%s", filter, timeParam);
        } else if (type == FILTER_MY_NEWS) {
            path = String.format("User/%d/postings?filter=%d%s", Util.userId, filter, timeParam);
        } else {
            // The owner path has no other query, so the cursor's leading & becomes ?, giving
            // "User/7/postings?before=..." for owner 7.
            path = event_time == null
                    ? String.format("User/%d/postings", ownerId)
                    : String.format("User/%d/postings", ownerId) + timeParam.replace("&", "?");
        }
        
        // Switching filters empties the list at once so rows of the old filter do not stay until
        // the response.
        if (clickFilter) {
            postingAdapter.clear();
            postingAdapter.notifyDataSetChanged();
        }
        
        mLoadTask.execute(path);
    }
    
    private void loadPortfolioPicture(JSONArray arrPortfolio) {
        // Others with no pictures see no portfolio row; one's own row is always shown so the add
        // button is reachable.
        if (!me && ((arrPortfolio == null) || (arrPortfolio.length() == 0))) {
            layoutPortfolio.setVisibility(View.GONE);
            return;
        } else {
            layoutPortfolio.setVisibility(View.VISIBLE);
        }
            
        // Each tile is 60dp square with 2dp above and below and 5dp to the right.
        LinearLayout.LayoutParams paramsPortfolio = new LinearLayout.LayoutParams(util.toIntDIP(60), util.toIntDIP(60));
        paramsPortfolio.topMargin = paramsPortfolio.bottomMargin = util.toIntDIP(2);
        paramsPortfolio.rightMargin = paramsPortfolio.rightMargin = util.toIntDIP(5);
        
        // Tiles and the URL list are rebuilt from scratch on every header load.
        layoutPortfolioPicture.removeAllViews();
        portfolioList.clear();
        
        // 아이템이 있을 때...
        for (int i = 0, lengthPortfolio = arrPortfolio == null ? 0 : arrPortfolio.length(); i < lengthPortfolio; i++) {
            String urlPicture = arrPortfolio.optJSONObject(i).optString("picture");
            
            // Captured per tile so a tap opens the picture screen at that picture; its OK result
            // with 3909 reloads the header.
            final int index = i;
            
            portfolioList.add(urlPicture);
            
            ImageView imgPicture = new ImageView(this);
            imgPicture.setScaleType(ScaleType.CENTER_CROP);
            util.loadIcon(imgPicture, urlPicture, R.drawable.bg_loading_picture, false, 0.1f);
            imgPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManagePicture_.intent(am.getBaseContext()).friendId(me ? Util.userId : ownerId)
                        .isPortfolio(true).index(index).startForResult(3909);
                }
            });
            layoutPortfolioPicture.addView(imgPicture, paramsPortfolio);
        }
        
        // 10개 미만으로 사진이 있는데, 본인 대시보드인 경우 + 버튼 넣어줌...
        if (portfolioList.size() < ManagePicture.MAX_PICTURE_COUNT && me) {
            ImageView imgAddPortfolio = new ImageView(this);
            imgAddPortfolio.setImageResource(R.drawable.add_picture_story);
            imgAddPortfolio.setBackgroundResource(R.drawable.border_posting_pic);
            imgAddPortfolio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManagePicture_.intent(am.getBaseContext()).friendId(me ? Util.userId : ownerId)
                        .isPortfolio(true).index(0).startForResult(3909);
                }
            });
            layoutPortfolioPicture.addView(imgAddPortfolio, paramsPortfolio);
        }
    }
    
    /**
     * Renders one profile section into a SpannableView: a bold title, then either the tag names
     * joined by delimiter or, on one's own empty profile, the completion hint.
     */
    private void print(JSONObject user, int titleId, int keyId, int tvId, String delimiter) {
        int len;
        String key = am.getString(keyId);
        // The JSON key comes from a string resource; a missing or non-array value counts as empty.
        JSONArray arr = user.optJSONArray(key);
        
        if (arr == null) len = 0;
        else len = arr.length();
        
        SpannableView tv = (SpannableView)findViewById(tvId);

        tv.setText("");
        tv.appendWithSpan(am.getString(titleId) + " | ", new CharacterStyle() {
            @Override
            public void updateDrawState(TextPaint tp) {
                // Size is 12 scaled by display density, for example density 2.0 gives 24 pixels.
                tp.setTextSize(12 * am.getResources().getDisplayMetrics().density);
                tp.setFlags(tp.getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            }
        });
        
        if (len == 0) {
            // Others' empty sections show only the title; on one's own profile every empty section
            // after the first gets an empty span.
            if (me) {
                tv.appendWithSpan(isFirstMessage ? am.getString(R.string.message_complete_profile_improve_reliability) : "", new CharacterStyle() {
                    @Override
                    public void updateDrawState(TextPaint tp) {
                        tp.setTextSize(12 * am.getResources().getDisplayMetrics().density);
                        tp.setColor(getResources().getColor(R.color.lighter_gray));
                    }
                });
                isFirstMessage = false;
            }
        } else {
            // Names are joined in array order, for example names A and B with ", " give "A, B".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; ++i) {
                if (i > 0) sb.append(delimiter);
                String tagName = arr.optJSONObject(i).optString("name");
                sb.append(tagName);
            }
            tv.append(sb.toString());
        }
    }
    
    /**
     * Loads one page of postings and puts it into postingAdapter, ending the pull-to-refresh and
     * reopening scroll paging on both success and failure.
     */
    private class LoadTask extends Util.RequestTask {
        LoadTask() {
            // RequestTask is an inner class of Util, so its constructor must be called on this
            // activity's util instance.
            Storyroom.this.util.super();
        }

        @Override public void onException(Throwable t) {
            super.onException(t);
            // A failed page reopens scroll paging and ends any pull-to-refresh, as a response does.
            invalidMore = false;
            mPtRpostingListView.onRefreshComplete();
        }

        @Override protected void onResponse(JSONObject result) {
            // A response from a task replaced by a newer loadPostings call is dropped.
            if (mLoadTask != this) return;
            
            JSONArray posts = result.optJSONArray("data");
            
            viewEmpty.setDisplayedChild(1);
            RelativeLayout rlytFooter = (RelativeLayout)viewEmpty.findViewWithTag("footer");
            
            // The first page replaces the rows; change notification is switched off so the clear
            // and adds are shown by the single notifyDataSetChanged below.
            if (event_time == null) {
                postingAdapter.setNotifyOnChange(false); 
                postingAdapter.clear();
            }
            
            // Only an empty first page shows the empty view; an empty later page keeps the rows.
            if (posts.length() <= 0 && event_time == null) {                
                TextView tv1 = (TextView)rlytFooter.findViewById(android.R.id.text1);
                TextView tv2 = (TextView)rlytFooter.findViewById(android.R.id.text2);
                
                if (type == FILTER_FRIENDS_NEWS) {
                    tv1.setText(R.string.message_no_friends_news);
                    tv2.setText(R.string.message_no_friends_news_content);
                } else {
                    // Someone else's empty room shows just one line; one's own room and my news
                    // show a title and a hint.
                    if (type != FILTER_MY_NEWS && ownerId != Util.userId) {
                        tv1.setText(R.string.message_no_stories);
                        tv2.setVisibility(View.GONE);
                    }
                    else {
                        tv1.setText(R.string.message_no_my_stories);
                        tv2.setText(R.string.message_no_my_stories_content);
                    }
                }
                am.findViewById(android.R.id.list).setVisibility(View.GONE);
                rlytFooter.setVisibility(View.VISIBLE);
            } else {
                am.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                rlytFooter.setVisibility(View.GONE);
                int count = posts.length();
                
                // An empty later page means there is nothing older, so the footer is hidden and
                // the last-page toast shown.
                if (count == 0) {
                    setVisibleMoreFooterView(false);
                    am.makeToast(R.string.message_last_page).show();
                }
               
                for (int i = 0; i < count; ++i) {
                    // Entries that Story.fromJSON cannot build are skipped.
                    Story post = Story.fromJSON(posts.optJSONObject(i));
                    if (post != null) {
                        postingAdapter.add(post);
                    }
                }
            }
           
            postingAdapter.notifyDataSetChanged();
            // Reopens paging only after the rows are in, so onScroll measures the new total.
            invalidMore = false;
            mPtRpostingListView.onRefreshComplete();
        }
    }

    /**
     * Uses the three filter buttons, which are looked up only in the tab mode of afterViews, so it
     * must not be called in a standalone room.
     */
    private void setVisibleFilterLayout(int changedFilter) {
        filter = changedFilter;
        
        if (filter == FILTER_STORY_LEFT) {
            btnFilterLeft.setSelected(true);
            btnFilterCenter.setSelected(false);
            btnFilterRight.setSelected(false);
        } else if (filter == FILTER_STORY_CENTER) {
            btnFilterLeft.setSelected(false);
            btnFilterCenter.setSelected(true);
            btnFilterRight.setSelected(false);
        } else {
            btnFilterLeft.setSelected(false);
            btnFilterCenter.setSelected(false);
            btnFilterRight.setSelected(true);
        }
        
        // Every filter change clears the rows and reloads from the first page.
        loadPostings(null, true);
    }
    
    private void setVisibleMoreFooterView(boolean visible) {
        // The progress bar sits in the footer added in afterViews.
        findViewById(R.id.progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Called by the crop result's RequestTask; reads the cropped image at cropUri and uploads it
     * to the logged-in user's portfolio.
     */
    private JSONObject uploadPicture() throws IOException {    
        InputStream is = getContentResolver().openInputStream(cropUri);                                   
        return util.uploadImage("User/" + Util.userId + "/portfolio", is);
    }
}
