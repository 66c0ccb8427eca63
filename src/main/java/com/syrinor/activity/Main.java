/*
 * Runs the app's main screen: five tabs under a custom title bar whose buttons and "new" markers
 * depend on the signed-in state. Once READ_PHONE_STATE is granted, either at once or in
 * onRequestPermissionsResult, a SessionTask calls session.jsp. Its response sets the static
 * Util.userId and the version state, then either starts the marker refreshes and deep-link
 * handling or shows UpdateDialog. Markers are also set by push messages from a receiver registered
 * on GCMIntentService, which is bound from onResume to onPause. While Util.userId is not positive,
 * title buttons and every tab but the first send the user to SignupAndLogin.
 */
package com.syrinor.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.syrinor.GCMIntentService;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.EditDialog;
import com.syrinor.dialog.IntroDialog;
import com.syrinor.dialog.InviteDialog;
import com.syrinor.gcm.GCMUtils;
import com.syrinor.gcm.IMessageConnection;
import com.syrinor.gcm.IReceiver;

import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.TabActivityGroup;

@EActivity(R.layout.main)
public class Main extends TabActivityGroup implements ServiceConnection, View.OnClickListener {

	/**
	 * Marker on the left title button; shown by refreshFriendListNews or by
	 * add_friend/add_following pushes, hidden when that button is tapped.
	 */
	private View vNewIconFriendList;
	/**
	 * Marker on the third right title button; shown by refreshPostingNews or by posting_reply
	 * pushes, hidden when that button is tapped.
	 */
	private View vNewIconNotification;
	/**
	 * Profile of the signed-in user, set by LoadProfileTask once the session response carries a
	 * positive id; null until then.
	 */
	public PGObject user;

	/**
	 * True when the last session response had code 0; static, so it is shared by every instance in
	 * the process.
	 */
	public static boolean isLatestVersion;
	/**
	 * Version name from the session response; it is only stored here.
	 */
	public static String latestVersion;
	/**
	 * Only created when skipIntro is false; afterIntro dismisses it.
	 */
	IntroDialog intro;
	/**
	 * Static, so once afterIntro sets it true, later instances in the same process skip the intro
	 * too.
	 */
	@Extra
	static boolean skipIntro;


	@Inject Util util;
	@Inject ActivityManager am;
	/**
	 * Request code echoed back to onRequestPermissionsResult so the answer can be matched to this
	 * request.
	 */
	private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 9001;

	@AfterViews
	void afterViews() {
		// Ask for the phone state permission before starting the session
		if (ContextCompat.checkSelfPermission(am.getActivity(),Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// The session is not started on this path; it starts from onRequestPermissionsResult
			// once the grant arrives.
			util.checkPermissions(Manifest.permission.READ_PHONE_STATE, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
		} else {
			Util.log(getClass(),"This permission is always CONFIRM. //////////////////////");
			new SessionTask().execute("session.jsp");
		}

		
		// Works only because onCreate requested FEATURE_CUSTOM_TITLE before the content view was
		// set; the two marker lookups below find views in this title layout, so they must come
		// after it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_main);
		am.setTextViewGravity(android.R.id.title, Gravity.CENTER);
		showTitle(true);
		vNewIconFriendList = getNewIconLeftOfTitle();
		vNewIconNotification = getNewIconRightThirdOfTitle();

		// Without a network only a non-cancellable dialog is shown, and its button ends the
		// process; no tabs are added in that case.
		if (!am.isNetworkConnected()) {
			new EditDialog(this, am.getString(R.string.error), 0, getString(R.string.message_not_connected)) {
				@Override
				public void onPositive(LinearLayout edits) {
					Main.this.finish();
					System.exit(0);
				}
			}.setOk(am.getString(R.string.exit)).setVisibilityBtn2(View.GONE).setCancelableInAndOut(false).show();
		} else {
			// afterIntro carries a 3000 ms UI-thread delay, so the intro stays up about three
			// seconds while the tabs are added.
			if (!skipIntro) {
				intro = new IntroDialog(this);
				intro.show();
				afterIntro();
			}

			// Tab order is fixed: 0 recommend, 1 friends' news, 2 my news, 3 more, 4 talk rooms.
			// setNewIconVisibility(2, ...), setNewIconVisibility(3, ...) and the Recommend cast in
			// SessionTask all depend on these indices.
			addTab(R.string.recommend, R.drawable.sel_tab_recommend, Recommend_.intent(this).get()); // 0
			addTab(R.string.friends_news, R.drawable.sel_tab_friendsnews, Storyroom_.intent(this).type(Storyroom.FILTER_FRIENDS_NEWS).get()); // 1
			addTab(R.string.my_news, R.drawable.sel_tab_mynews, Storyroom_.intent(this).type(Storyroom.FILTER_MY_NEWS).get()); // 2
			addTab(R.string.more, R.drawable.sel_tab_more, new Intent(this, More.class)); // 3
			addTab(R.string.message_list, R.drawable.bar_talk, new Intent(this, Talkrooms.class)); // 4

			getTabHost().setCurrentTab(0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only this request code is handled; any other one is ignored.
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
				// An empty result array, as when the request is interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					new SessionTask().execute("session.jsp");
				}
				else
				{
					//권한 허용 여부를 확인하는 창에서 거부를 누른경우
					android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(this);
					dlg.setTitle(android.R.string.ok);
					dlg.setMessage(R.string.android_need_essential_permission);
					dlg.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent i = new Intent();
							// Opens this app's details page in system settings so the permission
							// can be granted there; Main finishes whichever button is pressed.
							i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							i.setData(Uri.parse("package:" + am.getContext().getPackageName()));
							startActivity(i);
							finish();
						}
					});
					dlg.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});
					dlg.show();

				}
				break;
		}
	}

	/**
	 * Runs on the UI thread 3000 ms after the call; it assumes intro was created in afterViews.
	 */
	@UiThread(delay=3000)
	void afterIntro() {
		Util.log(getClass(), "afterIntro()");

		intro.dismiss();
		skipIntro = true;
	}

	@Override
	public void onClick(View v) {
		// With no positive user id, every title button opens sign-up/login instead of its own
		// screen.
		if (Util.userId <= 0) {
			am.startActivity(SignupAndLogin.class);
			
		} else {
			switch (v.getId()) {
			case R.id.btn_title_left:
				FriendsMain_.intent(this).start();
				vNewIconFriendList.setVisibility(View.GONE);
				break;
			case R.id.btn_title_right_third:
				NotificationActivity_.intent(this).start();
				vNewIconNotification.setVisibility(View.GONE);
				break;
			case R.id.btn_title_right_second:
				SearchMain_.intent(this).start();
				break;
			case R.id.btn_title_right_first:
				// Started from the current tab's activity with the button id as request code, so
				// that tab's activity gets the result.
				WritingPost_.intent(getCurrentActivity()).startForResult(v.getId());
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before the content view is set; setFeatureInt in afterViews depends on
		// it.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		am.killBackgroundProcesses();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu selections are handed to the activity shown in the current tab.
		return getCurrentActivity().onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		// Pairs with bindService in onResume, so push messages update markers only while Main is
		// in the foreground.
		unbindService(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = new Intent(this, GCMIntentService.class);
		bindService(intent, this, BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Cast assumes the service's binder implements IMessageConnection; any other binder would
		// throw ClassCastException.
		IMessageConnection conn = (IMessageConnection) service;
		try {
			conn.setReceiver(new IReceiver.Stub() {
				@Override
				public boolean receiveMessage(final Intent intent) throws RemoteException {
					// receiveMessage may run off the main thread, so the view changes are posted
					// to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Types are matched ignoring case: "writing_in_my_story" lights the
							// tab 2 marker, "posting_reply" the notification marker, and friend
							// types the friend marker; other types change nothing.
							String type = intent.getStringExtra("gcm_type");
							if ("writing_in_my_story".equalsIgnoreCase(type)) {
								setNewIconVisibility(2, View.VISIBLE);
								
							} else if ("posting_reply".equalsIgnoreCase(type)) {
								vNewIconNotification.setVisibility(View.VISIBLE);
								
							} else if ("add_friend".equalsIgnoreCase(type) || "add_following".equalsIgnoreCase(type)) {
								// The friend marker is only shown while the first tab is selected.
								if (getTabHost().getCurrentTab() == 0)
									vNewIconFriendList.setVisibility(View.VISIBLE);
							}
						}
					});
					// Returns false for every message type.
					return false;
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on each start; both methods hide their marker without a request when signed out.
		refreshFriendListNews();
		refreshPostingNews();
	}

	@Override
	public void onTabChanged(String tabId) {
		if(Util.userId > 0) {
			super.onTabChanged(tabId);
			
			setTitle(tabId);
			
		} else {
			// Tab ids are the label strings from addTab, so this compares against the recommend
			// label; any other tab sends a signed-out user back to tab 0 and to login.
			if (!tabId.equals(getString(R.string.recommend))) {
				getTabHost().setCurrentTab(0);
				am.startActivity(SignupAndLogin.class);
			}
		}
	}

	/**
	 * The label text is both the indicator text and the tab tag, which onTabChanged compares and
	 * passes to setTitle.
	 */
	private void addTab(int label, int iconId, Intent intent) {
		String tabLabel = getString(label);
		
		View tabIndicator = am.inflate(R.layout.tab);

		ImageView icon = (ImageView) tabIndicator.findViewById(android.R.id.icon);
		icon.setBackgroundResource(iconId);
		TextView text = (TextView) tabIndicator.findViewById(android.R.id.text1);
		text.setText(tabLabel);

		am.addTab(tabLabel, intent, tabIndicator);
	}

	public ImageView getBtnLeftOfTitle() {
		return (ImageView) findViewById(R.id.btn_title_left);
	}

	public ImageView getBtnRightFirstOfTitle() {
		return (ImageView) findViewById(R.id.btn_title_right_first);
	}

	public ImageView getBtnRightSecondOfTitle() {
		return (ImageView) findViewById(R.id.btn_title_right_second);
	}
	
	public ImageView getBtnRightThirdOfTitle() {
		return (ImageView) findViewById(R.id.btn_title_right_third);
	}
	
	public View getNewIconLeftOfTitle() {
		return findViewById(R.id.ic_new_title_left);
	}
	
	public View getNewIconRightThirdOfTitle() {
		return findViewById(R.id.ic_new_title_right_third);
	}
	
	/**
	 * tabId here is the child index in the tab widget (0 to 4), not the label tag that
	 * onTabChanged receives.
	 */
	public int getNewIconVisibility(int tabId) {
		return getTabWidget().getChildAt(tabId).findViewById(R.id.count).getVisibility();
	}

	private void refreshFriendListNews() {
		if(Util.userId <= 0){
			vNewIconFriendList.setVisibility(View.GONE);
		}else{
			util.new RequestTask() {
				protected void onResponse(JSONObject response) {
					// Missing keys read as 0, so the marker is hidden only when all three counts
					// are at most 0; for example {"mutual_friends":1} shows it.
					if (response.optInt("storyroom_visitors") <= 0 && response.optInt("mutual_friends") <= 0 && response.optInt("fan_friends") <= 0)
						vNewIconFriendList.setVisibility(View.GONE);
					else
						vNewIconFriendList.setVisibility(View.VISIBLE);
				};
			}.setHandling(Util.Handling.HANDLING_NONE).execute("User/friends?is_main=true");
		}
		
	}
	
	private void refreshMessagePopup() {
		// Each call fetches one message and shows its sender name and text in a dialog, then
		// cancels the notification with tag "message".
		if(Util.userId != 0){
			util.new RequestTask() {
				protected void onResponse(JSONObject response) {
					String name = response.optString("name");
					String message = response.optString("message");
					new EditDialog(Main.this, getString(R.string.message_msg_from, name), 0, message) {
						@Override
						public void onPositive(LinearLayout edits) {
							dismiss();
						}
					}.setVisibilityBtn2(View.GONE).setOk(getString(R.string.ok)).show();
				}
			}.setHandling(Util.Handling.HANDLING_NONE).execute("message.jsp");
			
			NotificationManager nm = am.getNotificationManager();
			nm.cancel("message", GCMIntentService.NOTIFICATION_MESSAGE_ID);
		}
		
	}

	private void refreshPostingNews() {
		if(Util.userId <= 0){
			vNewIconNotification.setVisibility(View.GONE);
		}else{
			util.new RequestTask() {
				protected void onResponse(JSONObject response) {
					// A missing "shown" defaults to true, so the marker appears only when the
					// server sends false explicitly.
					vNewIconNotification.setVisibility(response.optBoolean("shown", true) ? View.GONE : View.VISIBLE);
				}
			}.setHandling(Util.Handling.HANDLING_NONE).execute("notification.jsp");	
		}
	}

	private void refreshSettingNews() {
		if(Util.userId != 0){
			util.new RequestTask() {
				protected void onResponse(JSONObject response) {
					boolean isRead = response.optBoolean("isRead");

					SharedPreferences.Editor edit = am.getDefaultSharedPreferences().edit();
					// Stores a View visibility constant as an int, GONE when read and VISIBLE when
					// unread.
					edit.putInt("isRead", isRead ? View.GONE : View.VISIBLE);
					edit.commit();

					// The marker on tab 3 is hidden only when the notice is read and the version
					// is current; since SessionTask calls this only when isLatestVersion is true,
					// isRead decides in practice.
					int visibility = (isRead && isLatestVersion) ? View.GONE : View.VISIBLE;
					setNewIconVisibility(3, visibility);
				}
			}.setHandling(Util.Handling.HANDLING_NONE).execute("Notice/read");
		}
	}
	
	public void setNewIconVisibility(int tabId, int newIconVisibility) {
		getTabWidget().getChildAt(tabId).findViewById(R.id.count).setVisibility(newIconVisibility);
	}

	public void showTitle(boolean visible) {
		am.getTitleContainer().setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean willFinish() {
		// Back on any tab but the first goes to tab 0 and keeps Main open; only on tab 0 does the
		// parent class decide.
		if (getTabHost().getCurrentTab() > 0) {
			getTabHost().setCurrentTab(0);
			return false;
		} else
			return super.willFinish();
	}

	/**
	 * Non-cancellable update prompt; both of its buttons end by finishing Main.
	 */
	class UpdateDialog extends EditDialog {

		private String apkURL;
		
		UpdateDialog(String url) {
			super(Main.this, Main.this.getString(R.string.update_title), 0, Main.this.getString(R.string.update_message));
			
			setOk(am.getString(R.string.ok));
			setCancelableInAndOut(false);
			apkURL = url;
		}

		@Override
		public void onPositive(LinearLayout edits) {

			String url = "";
			String storeName = getString(R.string.store);

			// A url containing "apk" is opened as given; otherwise the target depends on the
			// R.string.store resource.
			if(apkURL.contains("apk")){
				url = apkURL;
			}else{
				if(storeName.equals(getString(R.string.store_play))){
					url = "market://details?id=com.syrinor";
				}else if(storeName.equals(getString(R.string.store_t))){
					// Looks for the store's client among installed packages; if present it is
					// launched directly at the product page, otherwise the store's web page is
					// opened.
					List<ApplicationInfo> packageList = getPackageManager().getInstalledApplications(0);
					boolean tstoreIsInstaleed = false;

					for (ApplicationInfo app : packageList) {

						if (app.packageName.indexOf("com.skt.skaf.A000Z00040") != -1) {

							tstoreIsInstaleed = true;
							break;
						}
					}

					if (tstoreIsInstaleed) {

						String productId = "0000302604";

						Intent intent = new Intent("COLLAB_ACTION");

						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setClassName("com.skt.skaf.A000Z00040","com.skt.skaf.A000Z00040.A000Z00040");

						intent.putExtra("com.skt.skaf.COL.URI",("PRODUCT_VIEW/" + productId + "/0").getBytes());
						intent.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");

						startActivity(intent);

						finish();

						return;
					}else{
						url = "http://tsto.re/0000302604";
						am.showUrl(url);

						finish();
						return;
					}
				}else if(storeName.equals(getString(R.string.store_n))){
					url = "http://m.nstore.naver.com/appstore/web/detail.nhn?productNo=474258"; // naver
				}else {
					// google play store
					url = "market://details?id=com.syrinor";
				}
			}
			// Play, the third store and any unknown store name all reach here with their url.
			am.showUrl(url);
			finish();
		}
		
		@Override
		public void onNegative() {
			super.onNegative();
			// Declining the update also closes Main.
			finish();
		}
	}
	
	/**
	 * Session request with fatal-alert handling; util.super() is needed because RequestTask is an
	 * inner class of Util.
	 */
	class SessionTask extends Util.RequestTask {
		SessionTask() {
			util.super();
			setHandling(Util.Handling.HANDLING_SHOW_ALERT_FATAL);
		}
		
		@Override
		protected void onResponse(JSONObject response) {
			// A missing id reads as 0, which every signed-in check here treats as signed out.
			Util.userId = response.optLong("id");
			int code = response.optInt("code");
			latestVersion = response.optString("name");
			
			// The server reports that no push token is stored, so registration is started again.
			if (response.optBoolean("token_is_null")) {
				GCMUtils.register(Main.this);
			}
			
			// Only code 0 counts as current; any other code skips every refresh and shows
			// UpdateDialog with the response url.
			isLatestVersion = code == 0;
			if (isLatestVersion) {
				refreshSettingNews();
				refreshPostingNews();
				refreshMessagePopup();
				refreshFriendListNews();
				
				if (Util.userId > 0) {
					new LoadProfileTask().start();
					if (util.isFirstLoginAndInvitePopup())
						new InviteDialog(Main.this).show();

					// Deep links carry "story" or "user" query parameters in the launching
					// intent's data.
					if(getIntent() != null) {

						Uri uri = getIntent().getData();

						if (uri != null) {
							final String paramPostingId = uri.getQueryParameter("story");
							final String paramUserId = uri.getQueryParameter("user");

							// "story" takes precedence over "user". A value that is not a
							// number is passed over.
							if(paramPostingId != null && NumberUtils.isDigits(paramPostingId)) {

								Intent intent = PostingItem.createIntent(am.getContext(), Long.parseLong(paramPostingId));
								am.startActivity(intent);

							}else if(paramUserId != null && NumberUtils.isDigits(paramUserId)){

								final long ownerId = Long.parseLong(paramUserId);

								// The name is fetched first so the opened story room can show its
								// owner's name.
								util.new RequestTask() {

									@Override
									protected void onResponse(JSONObject response) {

										Storyroom_.IntentBuilder_ intent = Storyroom_
												.intent(am.getBaseContext())
												.ownerId(ownerId)
												.ownerName(response.optString("name"));
										intent.start();

									}
								}.setHandling(Util.Handling.HANDLING_NONE).execute("User/" + ownerId + "?fields=name");
							}
						}
					}

				}
				
				// The cast relies on tab 0 holding Recommend, per the tab order above.
				if (getTabHost().getCurrentTab() == 0)
					((Recommend) getCurrentActivity()).new LoadTask().start();

			} else {
				new UpdateDialog(response.optString("url")).show();
			}
		}
	}

	/**
	 * Loads the signed-in user's profile; subclasses may override onLoadUser to act on it.
	 */
	public class LoadProfileTask extends Util.RequestTask {
		public LoadProfileTask() {
			util.super();
		}

		@Override
		protected void onResponse(JSONObject response) {
			// Sets the outer user field before handing the same object to onLoadUser.
			onLoadUser(user = new PGObject(response));
		}

		protected void onLoadUser(PGObject user) {
		}

		@Override
		public Util.RequestTask start() {
			// start always requests the "User" endpoint and returns this task so calls can be
			// chained.
			execute("User");
			return this;
		}
	}
}
