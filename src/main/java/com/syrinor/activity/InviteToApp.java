/*
 * Lets the user pick Facebook friends and send them an app request. afterViews sets up the title
 * bar and list, then loadFriends opens or reuses the Facebook session and pages through me/friends
 * FRIEND_COUNT at a time. onScroll asks for the next page when the list is flung to its end, and
 * invalidMore blocks further loads until that page's response or error arrives. Each row toggles
 * an "invited" flag on its friend object and adds or removes the id in invitedFriends. The done
 * button turns those ids into a requests dialog, and a completed request is posted to "User/point"
 * before the activity finishes.
 */
package com.syrinor.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.ViewManager;

import roboguice.activity.RoboListActivity;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@EActivity(R.layout.invite_to_app)
public class InviteToApp extends RoboListActivity implements OnScrollListener, OnClickListener {

	@ViewById(android.R.id.list)
	ListView listView;
	@ViewById(android.R.id.text1)
	TextView message;

	@Inject Util util;
	@Inject ActivityManager am;

	/**
	 * True while a later page is loading; onScroll ignores events until the response or the error
	 * branch sets it back to false.
	 */
	private boolean invalidMore;
	private boolean isScrollBottom;
	/**
	 * Zero-based page index; the request offset is currentPage * FRIEND_COUNT, so page 2 asks for
	 * offset 100.
	 */
	private int currentPage;
	/**
	 * Last state reported by onScrollStateChanged, read by onScroll so that a load starts only
	 * while the list is moving.
	 */
	private int mScrollState;
	private boolean isPressed = false;

	Session mSession;
	String name;

	private FriendsAdapter friendAdapter;
	/**
	 * Facebook ids of the friends toggled on, in tap order; they become the "to" parameter of the
	 * requests dialog.
	 */
	private ArrayList<String> invitedFriends;
	private static final int FRIEND_COUNT = 50;
	private static final String KEY_INVITED = "invited";

	@AfterInject
	void afterInject() {
		// A window feature must be requested before the content view is set, which is why this
		// runs in the AfterInject hook rather than with the views.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@SuppressWarnings("deprecation")
	@AfterViews
	void afterViews() {
		// Registering the new session as the active one lets onActivityResult and
		// sendRequestDialog reach it through Session.getActiveSession().
		if (mSession == null) {
			mSession = new Session(this);
			Session.setActiveSession(mSession);
		}

		//titlebar
		am.setTitleBar(R.layout.custom_titlebar_story);
		TextView tvTitle = (TextView) am.findViewById(android.R.id.title);
		tvTitle.setText(R.string.invite);
		tvTitle.setVisibility(View.VISIBLE);
		am.setViewVisibility(R.id.btn_title_right_second, View.GONE);
		am.setViewVisibility(R.id.btn_title_right_third, View.GONE);
		ImageView btnPost = (ImageView) am.findViewById(R.id.btn_title_right_first);
		btnPost.setImageResource(R.drawable.sel_btn_done);
		btnPost.setVisibility(View.VISIBLE);

		// The footer holds progress_bar, whose visibility is the in-flight marker for later pages
		// checked by isVisibleMoreFooterView.
		View footerMoreView = am.inflate(R.layout.progress_footer);
		footerMoreView.setBackgroundColor(Color.WHITE);

		//listView
		listView.addFooterView(footerMoreView);
		listView.setOnScrollListener(this);
		invitedFriends = new ArrayList<String>();
		friendAdapter = new FriendsAdapter();
		setListAdapter(friendAdapter);

		// Fetches the user's name in the background with error handling off; name fills the
		// invitation message and stays null until this returns.
		util.new RequestTask() {

			@Override
			protected void onResponse(JSONObject json) {
				name = json.optString("name");
			}
		}.setHandling(Util.Handling.HANDLING_NONE)
		.execute("User?fields=name");

		// currentPage is still 0 here, so this first load shows the modal progress dialog.
		loadFriends();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Facebook login result
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			// Passes the login result to the session so the openForRead callback in loadFriends
			// can run.
			Session.getActiveSession().onActivityResult(am.getActivity(), requestCode, resultCode, data);
		} else {
			if (resultCode == RESULT_OK) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;

		case R.id.btn_title_right_first:
			sendRequestDialog();
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		//a first page is loaded
		if (visibleItemCount == totalItemCount) {
			setVisibleMoreFooterView(false);
			return;
		}

		// Example: firstVisibleItem 40 with 11 visible and 51 total gives 51 >= 51, so the list is
		// at its end.
		isScrollBottom = firstVisibleItem + visibleItemCount >= totalItemCount;

		if (invalidMore == false) {
			// Requiring a non-idle scroll state keeps layout passes that report the end without
			// user movement from starting a load.
			if (isScrollBottom && mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
				invalidMore = true;//while loading, further events ignored
				setVisibleMoreFooterView(true);
				++currentPage;
				loadFriends();
			} else {
				setVisibleMoreFooterView(false);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	private void loadFriends() {
		final Dialog pd = am.progressDialog();
		// Only the first page gets the modal dialog; later pages show the footer progress bar
		// instead.
		if (currentPage == 0) {
			pd.show();
		}

		// With an open session the friends are requested at once; otherwise the login flow asks
		// for public_profile and user_friends and its callback makes the request.
		if (mSession.isOpened()) {
			requestFacebookUserData(pd);
		} else {
			mSession.openForRead(new Session.OpenRequest(this)
			.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
			.setCallback(new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (exception instanceof FacebookOperationCanceledException) {
						pd.dismiss();
						// After a cancelled login the session is replaced, so the next loadFriends
						// starts the login again on the new session.
						mSession = util.createFacebookSession();//recreate the session after cancellation
					} else if (exception != null) {
						exception.printStackTrace();
						pd.dismiss();
					} else if (state.isOpened()) {
						requestFacebookUserData(pd);
					}
				}
			}).setPermissions(Arrays.asList("public_profile", "user_friends")));
		}
	}

	private void requestFacebookUserData(final Dialog pd) {
		// The request is sent only while something still waits for it: the dialog for the first
		// page or the footer for later ones.
		if (pd.isShowing() || isVisibleMoreFooterView()) {
			Bundle params = new Bundle();
			params.putString("fields", "id,name,picture.width(160).height(160)");
			params.putString("locale", getResources().getConfiguration().locale.toString());
			params.putInt("limit", FRIEND_COUNT);
			// Paging by limit and offset, e.g. page 1 asks for friends 50 to 99.
			params.putInt("offset", currentPage * FRIEND_COUNT);
			Request request = new Request(mSession, "me/friends", params, HttpMethod.GET, new Request.Callback() {

				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						pd.dismiss();
						// A failed later page is asked for again on the next fling to the end.
						if (invalidMore) --currentPage;
						invalidMore = false;
						setVisibleMoreFooterView(false);
						am.alert(error.getErrorMessage());
					} else {
						GraphObject fbData = response.getGraphObjectAs(GraphUser.class);
						getFacebookUserData(fbData, pd);
					}
				}
			});

			RequestBatch batch = new RequestBatch(request);
			// Wrapping the single request in a batch gives it a 10 second timeout before it runs
			// asynchronously.
			batch.setTimeout(10000);
			batch.executeAsync();
		}
	}

	private void getFacebookUserData(GraphObject fbData, Dialog pd) {
		// The same gate as in requestFacebookUserData; a response arriving after both the dialog
		// and the footer are gone is dropped.
		if (pd.isShowing() || isVisibleMoreFooterView()) {
			// The "data" array of the response is turned into PGObjects and appended after the
			// rows already loaded.
			List<PGObject> friends = Util.toList(fbData.getInnerJSONObject().optJSONArray("data"));
			for (PGObject friend : friends) {
				friendAdapter.add(friend);
			}
			friendAdapter.notifyDataSetChanged();
			// Clears the loading guard so the next fling to the end can fetch another page.
			invalidMore = false;
			pd.dismiss();
		}
	}

	private boolean isVisibleMoreFooterView() {
		return findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE;
	}

	private void setVisibleMoreFooterView(boolean visible) {
		findViewById(R.id.progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void sendRequestDialog() {
		// With no friend selected the done button does nothing.
		if (invitedFriends.size() != 0) {
			// Ids "1" and "2" become "1,2".
			final String fbids = StringUtils.join(invitedFriends, ",");
			final Bundle params = new Bundle();
			params.putString("to", fbids);
			params.putString("message", getString(R.string.message_send_invitation, name));

			WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params))
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// Cancellation and service errors finish the activity only when isPressed is
					// set; any other error shows a toast and keeps the screen open.
					if (error != null) {
						if (error instanceof FacebookOperationCanceledException ||
								error instanceof FacebookServiceException) {
							if (isPressed) {
								finish();
							}
						} else {
							am.makeToast(R.string.error_fail_to_request).show();
							error.printStackTrace();
						}
					} else {
						// A dialog that completes without a "request" id is reported as a failure.
						final String requestId = values.getString("request");
						if (requestId == null) {
							am.makeToast(R.string.error_fail_to_request).show();
							return;
						}

						// Records the invitation on the server with the user's id, the fixed
						// values 32 and 2, and the recipient ids; the activity finishes whether
						// the post succeeds or throws.
						PGObject params = new PGObject();
						params.put("uid", Util.userId);
						params.put("type", 32);
						params.put("source", fbids);
						params.put("point", 2);
						util.new PostTask(params) {

							@Override
							protected void onResponse(JSONObject json) {
								am.makeToast(R.string.message_invite_successfully).show();
								InviteToApp.this.finish();
							}

							@Override
							public void onException(Throwable e) {
								super.onException(e);
								InviteToApp.this.finish();
							}
						}.execute("User/point");
					}
				}
			}).build();
			requestsDialog.show();
		}
	}

	/**
	 * Rows are backed by friend PGObjects; resource id 0 is passed because getView inflates its
	 * own layout.
	 */
	private class FriendsAdapter extends ArrayAdapter<PGObject> {

		FriendsAdapter() {
			super(InviteToApp.this, 0);
		}

		@Override
		public long getItemId(int position) {
			// Facebook ids arrive as strings.
			return Long.parseLong(getItem(position).getString("id"));
		}

		private String getItemPicture(int position) {
			// Reads picture.data.url, the nesting returned for the picture field asked for in
			// requestFacebookUserData.
			return ((PGObject) ((PGObject) getItem(position).getValue("picture")).getValue("data")).getString("url");
		}

		private String getItemStringId(int position) {
			return getItem(position).getString("id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row may have shown another friend, so the icon, name, selection and
			// listener are all set again below.
			if (convertView == null) {
				convertView = am.inflate(R.layout.invite_to_app_list_item);
			}
			final View view = convertView;
			final PGObject friend = getItem(position);
			util.loadIcon(view, getItemPicture(position), R.drawable.ic_person);

			final ViewManager vm = new ViewManager(convertView);
			vm.setTextViewText(R.id.name, friend.getString("name"));
			final View btnInvite = vm.findViewById(R.id.invite);
			// Selection is read from the friend object, not the view, so it survives row
			// recycling.
			btnInvite.setSelected(friend.getBoolean(KEY_INVITED));
			btnInvite.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap flips the flag; remove by value drops the first matching id from
					// invitedFriends.
					if (friend.getBoolean(KEY_INVITED)) {
						view.setTag(false);
						btnInvite.setSelected(false);
						friend.put(KEY_INVITED, false);
						invitedFriends.remove(getItemStringId(position));
					} else {
						view.setTag(true);
						btnInvite.setSelected(true);
						friend.put(KEY_INVITED, true);
						invitedFriends.add(getItemStringId(position));
					}
				}
			});
			return view;
		}
	}
}
