/*
 * Offers two invite-sharing buttons and a back button, and every click closes the dialog. On
 * construction it fetches the user's name in the background with error handling turned off, and
 * that name fills the invitation text. Each share button looks for an installed app that accepts a
 * plain-text send intent and whose package starts with a given prefix. It then starts the flow for
 * that app, or shows a not-installed toast when no package matches.
 */
package com.syrinor.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.google.inject.Inject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.activity.InviteToApp_;

import java.util.List;

import org.json.JSONObject;

public class InviteDialog extends RoboDialog implements android.view.View.OnClickListener {

    @Inject
    Util util;

    private String name;

    public InviteDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.invite_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_edit_dialog);
        setCanceledOnTouchOutside(false);

        findViewById(R.id.num_1).setOnClickListener(this);
        findViewById(R.id.num_2).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        // The name arrives asynchronously and is read only when a share button builds its message.
        util.new RequestTask() {
            @Override
            protected void onResponse(JSONObject response) {
                InviteDialog.this.name = response.optString("name");
            }
        }.setHandling(Util.Handling.HANDLING_NONE).execute("User?fields=name");
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.num_1:
                shareViaApp(am.getString(R.string.share_via_facebook), "com.facebook");
                break;
            case R.id.num_2:
                shareViaApp(am.getString(R.string.share_via_kakaotalk), "com.kakao.talk");
                break;
            default:
        }

        // Runs after every click, back included, so the dialog closes whether or not sharing
        // starts.
        dismiss();
    }

    private void shareViaApp(String appName, String... appPackageNames) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");

        String message = am.getString(R.string.message_send_invitation, name);
        message += "\n\n" + am.getString(R.string.app_name) + ": http://app.friendlink.example";

        intent.putExtra(Intent.EXTRA_TEXT, message);

        // Only activities that accept this plain-text send intent count as installed, so an app
        // without such a handler leads to the toast.
        List<ResolveInfo> resInfos = am.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Use the first installed app matching one of the package prefixes
        verifyAppName:
        {
            for (String appPackageName : appPackageNames) {
                String packageName;

                for (ResolveInfo resInfo : resInfos) {
                    packageName = resInfo.activityInfo.packageName;

                    if (packageName == null || !packageName.startsWith(appPackageName)) {
                        continue;
                    }

                    // The flow is chosen by comparing appName with the two share labels. The
                    // intent built above is sent only in the last branch, restricted to the
                    // matched package and wrapped in a chooser.
                    if (appName.equalsIgnoreCase(am.getString(R.string.share_via_facebook))) {
                        InviteToApp_.intent(am.getActivity()).start();
                    } else if (appName.equalsIgnoreCase(am.getString(R.string.share_via_kakaotalk))) {
                        shareViaKakaoTalk();
                    } else {
                        intent.setPackage(packageName);

                        am.startActivity(Intent.createChooser(intent, am.getString(R.string.share_via)));
                    }

                    // Leaving the labelled block skips the toast, so the toast is reached only
                    // when no package matched any prefix.
                    break verifyAppName;
                }
            }

            am.makeToast(R.string.message_app_not_installed_in_the_device).show();
        }
    }

    private void shareViaKakaoTalk() {
        // Uses a separate invitation string from the plain-text send message built in shareViaApp.
        String message = am.getString(R.string.message_send_invitation_to_kakaotalk, name);

        util.sendAppDataToKakaoTalk(message, "syrinor://startSyrinor");
    }

    @Override
    public void show() {
        util.setFirstLoginAndInvitePopup(false);
        super.show();
    }
}
