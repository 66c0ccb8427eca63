/*
 * Shows a dialog of share targets for either a post or a user profile, as chosen by the isPosting
 * flag, and turns a tap into a share. Facebook goes through a session that is opened for read,
 * granted publish_actions and then posted to. KakaoTalk goes through Util, while Gmail, Kakao
 * Story and the More list use ACTION_SEND intents. The constructor reads content, writer and first
 * picture from the PGObject, and for a profile it fetches myName in the background. The Facebook
 * path keeps parameters, fDialog and mSession in fields, which call and publishOnFacebook read
 * when the session or request completes.
 */
package com.syrinor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.inject.Inject;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.weldanex.StringManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import syrinor.android.LogManager;

import roboguice.activity.event.OnActivityResultEvent;
import roboguice.event.Observes;

/**
 * Acts as both click listener and Facebook session status callback, so the same instance gets the
 * button taps and the login or permission outcomes.
 */
public class ShareDialog extends RoboDialog implements View.OnClickListener, Session.StatusCallback {

	private PGObject data;
	private String postingText;
	private Object postingWriter;
	private String postingPicture;
	private String myName;

	/**
	 * True shares a post built from content, writer and pictures; false shares a profile and also
	 * shows the Gmail button.
	 */
	private boolean isPosting;
	private Dialog fDialog;

	@Inject Util util;
	/**
	 * Package prefixes left out of the More chooser because they have their own buttons; matching
	 * uses startsWith, so com.facebook also excludes any package beginning with com.facebook.
	 */
	private ArrayList<String> exceptedApps = new ArrayList<String>();

	public ShareDialog(Activity act, PGObject data, boolean isPosting) {
		super(act);
		setContentView(R.layout.share_dialog);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_edit_dialog);
		setCanceledOnTouchOutside(true);

		this.data = data;
		postingText   = data.getString("content");
		postingWriter = data.get("writer");
		// Only the first picture is shared; a null or empty list leaves postingPicture null, which
		// later selects the picture-less Facebook and KakaoTalk paths.
		List<String> postingPictures = (List<String>) data.get("pictures");
		if (! syrinor.Util.isEmpty(postingPictures)) {
			postingPicture = postingPictures.get(0);
		}
		this.isPosting = isPosting;

		TextView vTitle = (TextView) findViewById(R.id.title);
		View vMail = findViewById(R.id.num_4);

		if (isPosting) {
			vTitle.setText(R.string.share_via);

			// Gmail has no button for posts and is not in exceptedApps here, so it stays in the
			// More list.
			vMail.setVisibility(View.GONE);

			exceptedApps.add("com.facebook");
			exceptedApps.add("com.kakao.talk");
			exceptedApps.add("com.syrinor");
			exceptedApps.add("com.kakao.story");

		} else {
			vTitle.setText(R.string.share_profile_title_dialog);
			vTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			vMail.setVisibility(View.VISIBLE);

			exceptedApps.add("com.facebook");
			exceptedApps.add("com.kakao.talk");
			exceptedApps.add("com.syrinor");
			exceptedApps.add("com.kakao.story");
			// Gmail is excluded from More only in profile mode, where it has its own button.
			exceptedApps.add("com.google.android.gm");
			exceptedApps.add("com.google.android.gm.ComposeActivityGmail");

			// Fetches the current user's name asynchronously; until onResponse runs, myName is
			// still null for any profile text built from it.
			util.new RequestTask() {
				@Override
				protected void onResponse(JSONObject response) {
					myName = response.optString("name");
				}
			}.execute("User?fields=", "name");
		}

		findViewById(R.id.num_1).setOnClickListener(this);
		findViewById(R.id.num_2).setOnClickListener(this);
		findViewById(R.id.num_3).setOnClickListener(this);
		findViewById(R.id.num_4).setOnClickListener(this);
		findViewById(R.id.more).setOnClickListener(this);
	}

	private static final String PERMISSION = "publish_actions";

	// parameters are for Facebook share
	Session mSession;
	private Bundle parameters;

	/**
	 * On a session error the progress dialog closes and a new session from Util replaces mSession,
	 * so the next Facebook share starts over. An opened state, reached after login or a permission
	 * grant, resumes the post with the parameters saved by shareViaFacebook.
	 */
	@Override
	public void call(Session session, SessionState state, Exception e) {
		if (e != null) {
			e.printStackTrace();
			fDialog.dismiss();
			mSession = util.createFacebookSession();

		} else if (state.isOpened()) {
			publishOnFacebook(parameters);

		} else {
			LogManager.method("call", session, state);
		}
	}

	/**
	 * Forwards the activity result so the session's login or permission flow can finish; before a
	 * Facebook share has set mSession there is no such flow.
	 */
	void onActivityResult(@Observes OnActivityResultEvent result) {
		if (mSession != null) {
			mSession.onActivityResult(am.getActivity(), result.getRequestCode(), result.getResultCode(), result.getData());
		}
	}

	/**
	 * Each tap starts one share path and then closes this dialog; the Facebook flow keeps running
	 * afterwards through callbacks on this instance.
	 */
	@Override
	synchronized public void onClick(View v) {
		switch (v.getId()) {
		case R.id.num_1:
			shareViaApp(am.getString(R.string.share_via_facebook), "com.facebook");
			break;
		case R.id.num_2:
			shareViaApp(am.getString(R.string.share_via_kakaotalk), "com.kakao.talk");
			break;
		case R.id.num_3:
			shareViaApp(am.getString(R.string.share_via_kakaostory), "com.kakao.story");
			break;
		case R.id.num_4:
			// Both names are tried as package prefixes, in this order.
			shareViaApp(am.getString(R.string.share_via_gmail), "com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
			break;
		case R.id.more:
			shareViaOthers();
		}
		dismiss();
	}

	/**
	 * Joins the name field of each entry in the list stored under the key read from resKey, with
	 * separator between entries. For entries named A and B and ", " the result is "A, B"; a
	 * missing or empty list, or a blank result, gives "".
	 */
	private String print(int resId, int resKey, String separator) {
		String key = am.getString(resKey);
		List<HashMap<String, Object>> arr = (List<HashMap<String, Object>>) data.getValue(key);
		int len = arr == null ? 0 : arr.size();

		if (len == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// Entries are cast to PGObject, so the stored list must hold PGObject instances
			// despite its HashMap element type.
			String tagName = ((PGObject) arr.get(i)).getString("name");
			sb.append(tagName);
		}

		return StringManager.isBlankString(sb.toString()) ? "" : sb.toString();
	}

	/**
	 * Posts only once the session holds publish_actions; otherwise it requests that permission,
	 * and call re-enters here when the session reports opened. With no picture the post goes to
	 * me/feed, else to me/photos.
	 */
	private void publishOnFacebook(Bundle parameters) {
		Request.Callback callback= new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					error.getException().printStackTrace();
					// On error code 200 publish permission is requested again, with the result
					// routed back through call.
					if (error.getErrorCode() == 200) {
						mSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(am.getActivity(), PERMISSION).setCallback(ShareDialog.this));
					} else {
						am.makeToast(R.string.error_fail_to_request).show();
					}
				} else {
					// After a successful post this instance stops receiving session updates.
					mSession.removeCallback(ShareDialog.this);
					am.makeToast(R.string.shared).show();
				}
				// The progress dialog closes on every outcome, including the permission
				// re-request.
				fDialog.dismiss();
			}
		};

		if (mSession.getPermissions().contains(PERMISSION) == false) {
			Session.NewPermissionsRequest builder = new Session.NewPermissionsRequest(am.getActivity(), PERMISSION);
			mSession.requestNewPublishPermissions(builder.setCallback(this));
		} else {
			Request request = new Request(mSession, StringUtils.isBlank(postingPicture) ? "me/feed" : "me/photos", parameters, HttpMethod.POST, callback);
			Request.executeBatchAsync(request);
		}
	}

	/**
	 * Builds the share text for the mode, then checks the package prefixes in the given order
	 * against every activity that handles text/plain ACTION_SEND. The first match runs the branch
	 * picked by comparing title with the button strings, then returns. The Facebook and KakaoTalk
	 * branches use their own flows and ignore this intent; no match shows a not-installed toast.
	 */
	private void shareViaApp(String title, String... appPackage) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		if (isPosting) {
			shareIntent.putExtra(Intent.EXTRA_TEXT,
				am.getString(R.string.share_text, postingWriter, postingText)
				+ "\n\n"
				+ am.getString(R.string.app_name) + ": http://app.sharebox.example");
		} else {
			shareIntent.putExtra(Intent.EXTRA_TEXT,
				am.getString(R.string.share_profile_subject, myName)
				+ "\n\n"
				+ am.getString(R.string.share_profile_text,
					data.getString("name"),
					print(R.string.history, R.string.key_resume, ", "),
					print(R.string.my_talent, R.string.key_my_abilities, ", "),
					print(R.string.preferred_talent, R.string.key_req_abilities, ", ")
				));
		}
		List<ResolveInfo> resInfo = am.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

		for (String each : appPackage) {
			for (ResolveInfo resolveInfo : resInfo) {

				String packageName = resolveInfo.activityInfo.packageName;

				if (packageName == null || ! packageName.startsWith(each)) {
					continue;
				}

				if (title.equalsIgnoreCase(am.getString(R.string.share_via_facebook))) {
					shareViaFacebook();

				} else if (title.equalsIgnoreCase(am.getString(R.string.share_via_kakaotalk))) {

					shareViaKakaoTalk();

				} else if (title.equalsIgnoreCase(am.getString(R.string.share_via_gmail))) {

					// Pinning the package limits the chooser to that app's activities.
					shareIntent.setPackage(packageName);

					shareViaGmail(shareIntent);

				} else { // kakao story

					// Kakao Story is the only remaining caller, so it takes this branch.
					shareIntent.setPackage(packageName);

					am.startActivity(Intent.createChooser(shareIntent, am.getString(R.string.share_via)));
				}

				return;
			}
		}
		// If run to this line, none of the requested apps is installed in the device
		am.makeToast(R.string.message_app_not_installed_in_the_device).show();

	}

	/**
	 * Adds the profile subject; the Gmail button is hidden in post mode, so onClick only reaches
	 * this in profile mode.
	 */
	private void shareViaGmail(Intent shareIntent) {
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, am.getString(R.string.share_profile_subject, myName));
		am.startActivity(Intent.createChooser(shareIntent, am.getString(R.string.share_profile)));
	}

	/**
	 * Shows a progress dialog, stores the post in parameters, and creates and activates a session
	 * if none exists. An open session posts at once; otherwise openForRead triggers call, which
	 * posts when the state becomes opened.
	 */
	private void shareViaFacebook() {
		// When the store strings match, a caption is added and a different link is used.
		boolean isTstore = am.getString(R.string.store).equals(am.getString(R.string.store_t));
		String subject = am.getString(R.string.share_subject);
		String content = "";
		if (isPosting) {
			content = am.getString(R.string.share_text, postingWriter, postingText);
		} else {
			content = am.getString(R.string.share_profile_subject, myName)
				+ "\n\n"
				+ am.getString(R.string.share_profile_text,
					data.getString("name"),
					print(R.string.history, R.string.key_resume, ", "),
					print(R.string.my_talent, R.string.key_my_abilities, ", "),
					print(R.string.preferred_talent, R.string.key_req_abilities, ", ")
				);
		}

		fDialog = am.progressDialog();
		fDialog.show();

		parameters = new Bundle();
		// Without a picture a link post with name, link and logo picture is built; with one, only
		// message and url are set, matching the me/photos path in publishOnFacebook.
		if (StringUtils.isBlank(postingPicture)) {
			parameters.putString("message", content);
			parameters.putString("name", subject);
			if (isTstore) {
				parameters.putString("caption", "http://app.sharebox.example");
				parameters.putString("link", "http://tsto.re/APP_ID");
			} else {
				parameters.putString("link", "http://app.sharebox.example");
			}
			parameters.putString("picture", "http://image.sharebox.example/logo.png");

		} else {
			parameters.putString("message", content);
			parameters.putString("url", postingPicture);
		}

		if (mSession == null) {
			mSession = new Session(am.getContext());
			Session.setActiveSession(mSession);
		}

		if (mSession.getState().isOpened()) {
			publishOnFacebook(parameters);

		} else {
			Session.OpenRequest builder = new Session.OpenRequest(am.getActivity());
			builder.setCallback(this);
			mSession.openForRead(builder);
		}
	}

	/**
	 * The execute URL carries the id, so a post with id 42 sends "story=42" and a profile sends
	 * "user=42". A post picture is passed only when present; a profile always passes its profile
	 * picture.
	 */
	private void shareViaKakaoTalk() {
		if (isPosting) {
			String content  = am.getString(R.string.share_text_kakaotalk, postingWriter, postingText);
			String executeURL = "story=" + data.getLong("id");

			if (StringUtils.isBlank(postingPicture)) {
				util.sendAppDataToKakaoTalk(content, executeURL);
			} else {
				util.sendAppDataToKakaoTalk(content, postingPicture, executeURL);
			}

		} else {
			String content = am.getString(R.string.share_profile_subject, myName)
				+ "\n\n"
				+ am.getString(R.string.share_profile_text,
					data.getString("name"),
					print(R.string.history, R.string.key_resume, ", "),
					print(R.string.my_talent, R.string.key_my_abilities, ", "),
					print(R.string.preferred_talent, R.string.key_req_abilities, ", ")
				);

			String userPicture = data.getString("profile");
			String executeURL = "user=" + data.getLong("id");
			util.sendAppDataToKakaoTalk(content, userPicture, executeURL);
		}
	}

	/**
	 * Offers every text/plain ACTION_SEND target whose package starts with no excepted prefix,
	 * each with its own package-pinned intent. The last intent becomes the chooser's main target
	 * and the rest go in EXTRA_INITIAL_INTENTS.
	 */
	private void shareViaOthers() {
		PackageManager pm = am.getPackageManager();
		List<Intent> targetedShareIntents = new ArrayList<Intent>();

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		List<ResolveInfo> resInfo = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

		if (! resInfo.isEmpty()) {

			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;

				boolean contain = false;
				for (String exceptApp : exceptedApps) {
					if (packageName.startsWith(exceptApp)) {
						contain = true;
						break;
					}
				}

				if (! contain) {
					targetedShareIntents.add(getShareIntent(packageName));
				}
			}

			// every installed target may be among the excepted apps
			if (targetedShareIntents.isEmpty()) {
				return;
			}

			// Removing the last intent before converting keeps it from appearing twice, as both
			// the main target and an initial intent.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), am.getString(R.string.share_via));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));

			am.startActivity(chooserIntent);
		}
	}

	/**
	 * Builds the same text as shareViaApp plus a subject, and sets NEW_TASK on each intent.
	 */
	private Intent getShareIntent(String packageName) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.setType("text/plain");
		if (isPosting) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, am.getString(R.string.share_subject));
			shareIntent.putExtra(Intent.EXTRA_TEXT, am.getString(R.string.share_text, postingWriter, postingText)
					+ "\n\n"
					+ am.getString(R.string.app_name) + ": http://app.sharebox.example");
			shareIntent.putExtra(Intent.EXTRA_TITLE, "TITLE");
		} else {

			shareIntent.putExtra(Intent.EXTRA_SUBJECT, am.getString(R.string.share_profile_subject, myName));
			shareIntent.putExtra(Intent.EXTRA_TEXT, am.getString(R.string.share_profile_subject, myName)
					+ "\n\n"
					+ am.getString(R.string.share_profile_text, data.getString("name"),
							print(R.string.history, R.string.key_resume, ", "),
							print(R.string.my_talent, R.string.key_my_abilities, ", "),
							print(R.string.preferred_talent, R.string.key_req_abilities, ", ")
							));
			shareIntent.putExtra(Intent.EXTRA_TITLE, "TITLE");
		}
		shareIntent.setPackage(packageName);

		return shareIntent;
	}

}
