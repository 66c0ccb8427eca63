/*
 * Shows a settings screen as an expandable list of three groups with two rows each: app
 * information, general settings and account settings. Rows open other screens, a dialog for who
 * may post, or confirmation dialogs for logout and account deletion. The block setting is read
 * from the server when the screen is built and is written back on each choice. Logout and deletion
 * both end in LogoutTask, which clears the social login session and the user id and finishes the
 * activity after the caller's result code is set.
 */
package com.syrinor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.EditDialog;

import java.util.ArrayList;

import org.json.JSONObject;

@EActivity(R.layout.setting)
public class Setting extends GroupedListActivity implements View.OnClickListener {
    /**
     * These indexes match the order of the newGroup calls in afterViews.
     */
    private static final int GROUP_APP_INFO = 0;
    private static final int GROUP_GENERAL_SETTING = 1;
    private static final int GROUP_ACCOUNT_SETTING = 2;
    /**
     * Result codes returned to the caller so it can tell logout from account deletion.
     */
    public static final int RESULT_LOGOUT = 241;

    public static final int RESULT_WITHDRAW = 242;

    /**
     * Values exchanged with the server; each index matches the dialog labels and iBlock.
     */
    private String[] codeBlock = new String[] { "connect all", "just friends", "block all" };
    /**
     * The group currently being filled; newGroup replaces it and newChild appends to it.
     */
    private ArrayList<PGObject> groupChildren;
    /**
     * Index into codeBlock of the current setting; it stays 0 until the server answers.
     */
    private int iBlock;

    @AfterInject
    void afterInject() {
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @AfterViews
    void afterViews() {
        am.setTitleBar(R.layout.custom_titlebar_story);
        TextView tvTitle = (TextView) am.findViewById(android.R.id.title);
        tvTitle.setText(R.string.setting);
        tvTitle.setVisibility(View.VISIBLE);
        am.setViewVisibility(R.id.layout_right_of_title, View.GONE);

        // application information
        newGroup(getString(R.string.setting_group_0));
        newChild(getString(R.string.setting_child_0_0), getString(R.string.setting_child_0_0_desc));
        newChild(getString(R.string.setting_child_0_1), getString(R.string.setting_child_0_1_desc));

        // general settings
        newGroup(getString(R.string.setting_group_1));
        newChild(getString(R.string.setting_child_1_0), getString(R.string.setting_child_1_0_desc));
        newChild(getString(R.string.setting_child_1_1), getString(R.string.setting_child_1_1_desc));

        // account settings
        newGroup(getString(R.string.setting_group_2));
        newChild(getString(R.string.setting_child_2_0), getString(R.string.setting_child_2_0_desc));
        newChild(getString(R.string.setting_child_2_1), getString(R.string.setting_child_2_1_desc));

        // Finds the index of block_msg ignoring case, so "Just Friends" gives 1; an unmatched
        // value leaves iBlock at 3, the array length.
        util.new RequestTask() {
            @Override
            protected void onResponse(JSONObject response) {
                iBlock = 0;
                while (iBlock < codeBlock.length && !codeBlock[iBlock].equalsIgnoreCase(response.optString("block_msg")))
                    iBlock++;
            }
        }.execute("User?fields=block_msg");

        Adapter adapter = new Adapter(R.layout.list_group_empty, R.layout.setting_list_item, from) {

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                ViewGroup vg = (ViewGroup) super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                View iv = vg.findViewById(R.id.ic_new);
                // For the version row the icon is only made visible when Main.isLatestVersion is
                // false; all other rows always hide it.
                if (groupPosition == GROUP_APP_INFO && childPosition == 0) {
                    if (!Main.isLatestVersion) {
                        iv.setVisibility(View.VISIBLE);
                    }
                } else {
                    iv.setVisibility(View.GONE);
                }

                return vg;
            }
        };
        setListAdapter(adapter);
        getExpandableListView().setSelector(R.drawable.sel_selector);
        // Groups start expanded, and onGroupClick consuming clicks keeps them that way.
        expandAll();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog id is turned into an alert by am.alertWithMessage.
        return am.alertWithMessage(id).create();
    }

    /**
     * Adds to the group from the last newGroup call, so calling this before any newGroup throws on
     * the null list.
     */
    private void newChild(String title, String desc) {
        PGObject map = new PGObject();
        map.put("name", title);
        map.put("desc", desc);
        groupChildren.add(map);
    }

    private PGObject newGroup(String title) {
        // addGroup keeps this list, so rows added by newChild afterwards show up under this group.
        groupChildren = new ArrayList<PGObject>();
        return addGroup(title, groupChildren);
    }

    /**
     * DELETE request whose success signs the user out locally and closes the screen; subclasses
     * set a result code before calling super.
     */
    class LogoutTask extends Util.DeleteTask {
        public LogoutTask() {
            // Binds the inner DeleteTask to this activity's util as its enclosing instance.
            Setting.this.util.super();
        }

        @Override
        protected void onResponse(JSONObject response) {
            util.setFirstLoginAndInvitePopup(true);
            // Any active social login session is closed with its token cleared and then unset.
            Session session = Session.getActiveSession();
            if (session != null) {
                session.closeAndClearTokenInformation();
                Session.setActiveSession(null);
            }
            // Reset to 0, the value SearchMain checks before acting on a suggestion click.
            Util.userId = 0;

            finish();
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
        // Returning true consumes group clicks, so groups can't be collapsed.
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        switch (groupPosition) {
        case GROUP_APP_INFO:
            switch (childPosition) {
            case 0:
                VersionInfo_.intent(Setting.this).start();
                return true;
            case 1:
                WebActivity_.intent(Setting.this).title(R.string.introduction).url(com.syrinor.Util.getApiUrl("Notice/introduction")).start();
                return true;
            }
            break;
        case GROUP_GENERAL_SETTING:
            switch (childPosition) {
            case 0:
                PushSetting_.intent(this).start();
                return true;
            case 1:
                // Labels are in the same order as codeBlock, so the chosen index picks the server
                // value directly.
                String[] txtBlock = new String[] { getString(R.string.status_connectAll), getString(R.string.status_just_friends), getString(R.string.status_blockAll) };
                new AlertDialog.Builder(this).setSingleChoiceItems(txtBlock, iBlock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        final String toast;
                        if (which == 0)
                            toast = getString(R.string.message_posting_allowed_everyone);
                        else if (which == 1)
                            toast = getString(R.string.message_posting_allowed_friends);
                        else
                            toast = getString(R.string.message_posting_allowed_no_one);

                        // Sends the chosen code as value; iBlock changes only once the server
                        // replies.
                        util.new PostTask(new PGObject("value", codeBlock[which])) {
                            @Override
                            protected void onResponse(JSONObject response) {
                                iBlock = which;
                                am.makeToast(toast).show();
                            }
                        }.setProgressDialog(am.progressDialog()).execute("User/block");
                        // The choice dialog closes right away instead of waiting for the request.
                        dialog.dismiss();
                    }

                }).setTitle(R.string.posting_allowed).create().show();
                return true;
            }
            break;
        // The account group continues to the switch below; the other two groups return for both of
        // their rows before it.
        case GROUP_ACCOUNT_SETTING:
            break;
        default:
            return true;
        }

        switch (childPosition) {
        case 0: // logout
            new EditDialog(this, getString(R.string.logout), 0, getString(R.string.message_logout_confirm)) {
                @Override
                public void onPositive(LinearLayout viewGroup) {
                    // The result code is set only once the server has logged out, before
                    // LogoutTask finishes the activity.
                    new LogoutTask() {
                        @Override
                        protected void onResponse(JSONObject response) {
                            setResult(RESULT_LOGOUT);
                            super.onResponse(response);
                        }
                    }.execute("User/logout");
                }
            }.setOk(getString(android.R.string.yes)).setCancel(getString(android.R.string.no)).show();
            break;
        case 1: // delete account
            new EditDialog(this, getString(R.string.delete_account), 0, getString(R.string.message_withdraw_membership_confrim)) {
                @Override
                public void onPositive(LinearLayout viewGroup) {
                    // Whether the account uses a social login decides if a password is asked
                    // before deletion.
                    util.new RequestTask() {
                        @Override
                        protected void onResponse(JSONObject response) {
                            boolean isSnsLogin = response.optBoolean("is_sns_login");
                            if (isSnsLogin) {
                                // Social login accounts are deleted with no password step.
                                new LogoutTask() {
                                    @Override
                                    protected void onResponse(JSONObject response) {
                                        util.setFirstLoginAndInvitePopup(true);
                                        GCMRegistrar.unregister(Setting.this);
                                        util.setFirstLoginAndInvitePopup(true);
                                        SharedPreferences.Editor edit = am.getDefaultSharedPreferences().edit();
                                        // Clears all default preferences before the result is set
                                        // and the screen finishes.
                                        edit.clear().commit();
                                        setResult(RESULT_WITHDRAW);
                                        super.onResponse(response);
                                    }
                                }.execute("User");
                            } else {
                                // The confirmation dialog closes before the password dialog opens.
                                dismiss();
                                // password is required to confirm the deletion
                                new EditDialog(Setting.this, getString(R.string.delete_account), 1) {
                                    @Override
                                    public void onPositive(LinearLayout viewGroup) {
                                        // The password field is the second child of the dialog's
                                        // layout.
                                        final String password = ((EditText) viewGroup.getChildAt(1)).getText().toString();
                                        // An invalid password sends nothing and the dialog does
                                        // not move on.
                                        if (util.validatePassword(password)) {
                                            // The password is posted to the password check first,
                                            // and the account is deleted only after that request
                                            // succeeds.
                                            util.new PostTask(new PGObject("password", password)) {
                                                @Override
                                                protected void onResponse(JSONObject response) {
                                                    dismiss();
                                                    new LogoutTask() {
                                                        @Override
                                                        protected void onResponse(JSONObject response) {
                                                            util.setFirstLoginAndInvitePopup(true);
                                                            GCMRegistrar.unregister(Setting.this);
                                                            SharedPreferences.Editor edit = am.getDefaultSharedPreferences().edit();
                                                            edit.clear().commit();
                                                            setResult(RESULT_WITHDRAW);
                                                            super.onResponse(response);
                                                        }
                                                    }.execute("User");
                                                }
                                            }.setProgressDialog(am.progressDialog()).execute("User/password");
                                        }
                                    }
                                }.setOk(R.string.ok).setHint(getString(R.string.hint_password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                                        .show();
                            }
                        }
                    }.execute("User?fields=is_sns_login");
                }
            }.setOk(getString(android.R.string.yes)).setCancel(getString(android.R.string.no)).show();
            break;
        }
        // Every child click is consumed, including those with no action.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_title_left:
            finish();
            break;
        }
    }
}
