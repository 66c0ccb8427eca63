/*
 * Shows the friend list as three tabs in a tab activity group, each tab with a badge for new
 * entries. Once the views are ready, it requests the friends summary. The response stores the
 * check time and visitor flag, builds the tabs in the order mutual, interests, fan, and sets each
 * badge from the matching count. While started, the activity stays bound to the GCM service, whose
 * pushes show the mutual badge for a new friend or the fan badge for a new follower.
 */
package com.syrinor.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.syrinor.GCMIntentService;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.gcm.IMessageConnection;
import com.syrinor.gcm.IReceiver;

import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.TabActivityGroup;

@EActivity(R.layout.friends_main)
public class FriendsMain extends TabActivityGroup implements ServiceConnection, View.OnClickListener {
    /**
     * The tab type strings also serve as keys in the friends response, where each holds the
     * new-entry count for its tab.
     */
    public static final String TAB_TYPE_FRIEND_MUTUAL = "mutual_friends";
    public static final String TAB_TYPE_FRIEND_FAN = "fan_friends";
    public static final String TAB_TYPE_FRIEND_INTERESTS = "common_interests_friends";
    public static final String KEY_STORYROOM_VISITORS = "storyroom_visitors";

    @Inject ActivityManager am;
    @Inject Util util;
    public boolean isNewVisitedFirends;
    /**
     * Wraps the check_time object of the friends response and stays null until that response
     * arrives.
     */
    public PGObject checkTime;

    @AfterInject
    void afterInject(){
        // requestFeature has to run before the content view is set, or Android throws; the custom
        // title bar set in afterViews needs this feature.
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @AfterViews
    void afterViews(){
        am.setTitleBar(R.layout.custom_titlebar_story);
        TextView tvTitle = (TextView)am.findViewById(android.R.id.title);
        tvTitle.setText(R.string.friend_list);

        tvTitle.setVisibility(View.VISIBLE);
        am.setViewVisibility(R.id.layout_right_of_title, View.GONE);

        // tabs are created once the friend news arrive
        refreshFriendNews();
    }

    private void addTab(int resId, String type) {
        String tabName = getString(resId);
        View indicator = am.inflate(R.layout.tab);
        indicator.setBackgroundResource(R.drawable.sel_tab_friends);
        indicator.findViewById(android.R.id.icon).setVisibility(View.GONE);
        TextView tv = (TextView)indicator.findViewById(android.R.id.text1);
        ColorStateList csl = getResources().getColorStateList(R.color.sel_friends_tab_text);
        tv.setTextColor(csl);

        tv.setText(tabName);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        tv.setLayoutParams(lp);

        // The count badge is a 20 by 20 dp square beside the label, raised 3 dp above the label's
        // top and placed 3 dp to its right.
        lp = new LayoutParams(util.toIntDIP(20), util.toIntDIP(20));
        View count = indicator.findViewById(R.id.count);
        lp.addRule(RelativeLayout.RIGHT_OF, android.R.id.text1);
        lp.addRule(RelativeLayout.ALIGN_TOP, android.R.id.text1);
        lp.topMargin = util.toIntDIP(-3);
        lp.leftMargin = util.toIntDIP(3);
        count.setLayoutParams(lp);

        // Every tab runs Friends_, and the builder's type call tells it which list to show.
        Intent intent = Friends_.intent(this).type(type).get();

        am.addTab(tabName, intent, indicator);
    }

    private void initTabs() {
        addTab(R.string.friend_mutual, TAB_TYPE_FRIEND_MUTUAL);
        addTab(R.string.friend_interests, TAB_TYPE_FRIEND_INTERESTS);
        addTab(R.string.friend_fan, TAB_TYPE_FRIEND_FAN);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.btn_title_left:
            finish();
            break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop keeps the push receiver registered only between
        // start and stop; BIND_AUTO_CREATE creates the service if it isn't running.
        bindService(new Intent(this, GCMIntentService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast directly, so the service has to return an object that implements
        // IMessageConnection.
        IMessageConnection conn = (IMessageConnection)service;
        try{
            conn.setReceiver(new IReceiver.Stub(){
                @Override
                public boolean receiveMessage(final Intent intent) throws RemoteException {
                    // Receiver calls may arrive off the main thread, so the badge change is posted
                    // to the UI thread. Tab indices follow initTabs, where 0 is mutual friends and
                    // 2 is fans, and other gcm_type values are ignored.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            String type = intent.getStringExtra("gcm_type");
                            if("add_friend".equalsIgnoreCase(type)){
                                setNewIconVisibility(0, View.VISIBLE);
                            }else if("add_following".equalsIgnoreCase(type)){
                                setNewIconVisibility(2, View.VISIBLE);
                            }
                        }
                    });
                    return false;
                }
            });
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onTabChanged(String tabId) {
        // Without a positive Util.userId the change is dropped: the base class never sees it and
        // the title keeps its old text.
        if(Util.userId > 0){
            super.onTabChanged(tabId);
            setTitle(tabId);
        }
    }

    private void refreshFriendNews(){
        util.new RequestTask(am.progressDialog()){
            @Override
            protected void onResponse(JSONObject json) {
                checkTime = new PGObject(json.optJSONObject("check_time"));
                isNewVisitedFirends = json.optInt(KEY_STORYROOM_VISITORS) > 0;

                // initTabs must run before the badge calls, because setNewIconVisibility finds no
                // tab views until they exist. optInt reads a missing count as 0, which hides that
                // badge; for example, {"mutual_friends":2} shows tab 0's badge and hides the
                // badges of tabs 1 and 2.
                initTabs();
                setNewIconVisibility(0, json.optInt(TAB_TYPE_FRIEND_MUTUAL) > 0 ? View.VISIBLE : View.GONE);
                setNewIconVisibility(1, json.optInt(TAB_TYPE_FRIEND_INTERESTS) > 0 ? View.VISIBLE : View.GONE);
                setNewIconVisibility(2, json.optInt(TAB_TYPE_FRIEND_FAN) > 0 ? View.VISIBLE : View.GONE);
            }

        }.execute("User/friends?is_main=true");
    }

    /**
     * The index is the tab position set by initTabs. Before the tabs are built this does nothing:
     * the friend news that build them set every badge.
     */
    public void setNewIconVisibility(int index, int visibility){
        TabWidget tw = getTabWidget();
        View tab = tw.getChildAt(index);
        if (tab != null) tab.findViewById(R.id.count).setVisibility(visibility);
    }
}
