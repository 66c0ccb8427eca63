/*
 * Shows one user's profile in a full-screen dialog, with actions that depend on whether the
 * profile belongs to the signed-in user (`me`). The constructor builds the layout, requests the
 * commender count and wires the click and touch listeners. `show()` does not display the dialog at
 * once: `LoadTask` fetches the user, fills the views, stores the JSON in `user` and only then
 * calls the real `show()`. For other users, `loadBlocked` follows and sets the block state. Every
 * click handler that reads `user`, `iOtherPost` or `isBlock` therefore runs after
 * `LoadTask.onResponse` has set them.
 */
package com.syrinor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SpannableView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.activity.Commenders_;
import com.syrinor.activity.FriendsMain_;
import com.syrinor.activity.ManagePicture_;
import com.syrinor.activity.SignupAndLogin;
import com.syrinor.activity.Signup_;
import com.syrinor.activity.Storyroom_;
import com.syrinor.activity.WritingPost_;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.DrawableManager;
import syrinor.android.InjectById;

public class ProfileDialog extends RoboDialog implements View.OnClickListener, View.OnTouchListener {

	/**
	 * These three constants are indexes into `codeBlock`, and `iOtherPost` holds one of them, or
	 * -1 when the server text matches none.
	 */
	private static final int POST_EVERYONE = 0;
	private static final int POST_FRIENDS_ONLY = 1;
	private static final int POST_NO_ONE = 2;
	/**
	 * Inside the anonymous `EditDialog` subclasses a bare `dismiss()` closes the confirm dialog,
	 * so this reference is needed to close the profile itself.
	 */
	Dialog profileDialog = this;
	private long mID;
	private String sName;
	private boolean me;
	private boolean isBlock;
	private boolean isMutualFriend;
	/**
	 * `iOtherPost` is the index of this profile's "block_msg", the setting for who may post to it;
	 * `loadBlocked` fills `iMyPost` from "my_block_msg".
	 */
	private int iOtherPost, iMyPost;
	/**
	 * Positions must match the `POST_*` constants, because `getNextBlockMSG` and
	 * `refreshBlockMessage` cycle through these by index.
	 */
	private String[] codeBlock = { "connect all", "just friends", "block all" };
	@InjectById(R.id.layout_info)
	View layoutInfo;
	@InjectById(R.id.info_parent)
	ScrollView scrInfoParent;
	@InjectById(R.id.info)
	ScrollView scrInfo;
	@InjectById(R.id.share_profile)
	View btnShareProfile;
	@InjectById(R.id.layout_count)
	View layoutPoint;
	@InjectById(R.id.count)
	TextView labelPoint;
	@InjectById(R.id.btn_storyroom)
	View btnStoryroom;
	@InjectById(R.id.img_storyroom)
	ImageView imgStoryroom;
	@InjectById(R.id.label_storyroom)
	TextView labelStoryroom;

	@InjectById(R.id.btn_add)
	View btnAdd;
	@InjectById(R.id.btn_block)
	View btnBlock;
	@InjectById(R.id.img_add)
	ImageView imgAdd;
	@InjectById(R.id.label_add)
	TextView labelAdd;

	@InjectById(R.id.img_block)
	ImageView imgBlock;
	@InjectById(R.id.label_block)
	TextView labelBlock;
	@InjectById(R.id.btn_profile_post)
	View btnProfilePost;
	@InjectById(R.id.img_profile_post)
	ImageView imgProfilePost;

	private JSONObject user;
	private List<PGObject> commendingUsers;
	private int commendedPoint;
	@Inject Util util;

	public ProfileDialog(Activity context, PGObject map) {
		super(context);
		// The `RoboDialog` override injects the `@InjectById` fields here, so every field below is
		// usable only after this call.
		setContentView(R.layout.profile);

		getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

		mID = map.getLong("id");
		sName = map.toString();
		me = mID == Util.userId;

		TextView tv = getView(R.id.name);
		tv.setText(sName);
		tv.setPaintFlags(tv.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

		// This starts at construction, before the profile loads, and `labelPoint` updates whenever
		// the answer arrives.
		loadCommended();

		// For other users this stays disabled until loadBlocked answers; only the own profile
		// enables it at once.
		btnBlock.setEnabled(false);
		if (me) {
			imgAdd.setImageResource(R.drawable.btn_friend_list);
			labelAdd.setText(R.string.friend_list);
			labelStoryroom.setText(R.string.posting_my_room);

			btnProfilePost.setEnabled(true);
			imgProfilePost.setImageResource(R.drawable.sel_btn_profile_manage);

			btnBlock.setEnabled(true);
		}

		setCanceledOnTouchOutside(true);

		layoutInfo.setOnClickListener(this);
		scrInfoParent.setOnClickListener(this);
		btnShareProfile.setOnClickListener(this);
		layoutPoint.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnStoryroom.setOnClickListener(this);
		btnBlock.setOnClickListener(this);
		btnProfilePost.setOnClickListener(this);

		// 스크롤 방향 전환
		scrInfoParent.setOnTouchListener(this);
		scrInfo.setOnTouchListener(this);
	}

	/**
	 * Matching ignores case; any text not in `codeBlock`, including an empty string, gives -1.
	 */
	private int getIndexOfBlockMSG(String sBlockMSG) {
		for (int i = 0; i < codeBlock.length; i++)
			if (codeBlock[i].equalsIgnoreCase(sBlockMSG))
				return i;

		return -1;
	}

	/**
	 * The increment happens before the modulo: index 1 gives 2, 2 wraps to 0, and -1 (unknown)
	 * gives 0.
	 */
	private String getNextBlockMSG(int iBlockMSG) {
		int i = ++iBlockMSG % codeBlock.length;

		return codeBlock[i];
	}

	/**
	 * Reads the viewer's relation to another user and is called again after every block or
	 * unblock; `btnBlock` stays disabled until this answers.
	 */
	private void loadBlocked() {
		util.new RequestTask() {
			@Override
			protected void onResponse(JSONObject result) {
				iMyPost = getIndexOfBlockMSG(result.optString("my_block_msg"));
				isMutualFriend = result.optBoolean("is_mutual_friend", false);
				isBlock = result.optBoolean("is_block");

				labelAdd.setText(isMutualFriend ? R.string.add_friend_already_friends_each_other : R.string.add_friend);

				btnBlock.setEnabled(true);
				// A blocked user shows the blocked icon, otherwise the button shows this profile's
				// posting setting held in `iOtherPost`.
				if (isBlock) {
					imgBlock.setImageResource(R.drawable.btn_block);
					labelBlock.setText(R.string.status_block);
				} else {
					refreshBlockMessage();
				}
			}
		}.setHandling(Util.Handling.HANDLING_NONE).execute("User/", mID, "/block");
	}

	/**
	 * Fills the commender list and point total used by the `layout_count` click.
	 */
	private void loadCommended() {
		util.new RequestTask() {
			@Override
			protected void onResponse(JSONObject result) {
				commendingUsers = Util.toList(result.optJSONArray("users"));
				commendedPoint = result.optInt("point");

				labelPoint.setText(Integer.toString(commendedPoint));
			}
		}.setHandling(Util.Handling.HANDLING_NONE).execute("User/", mID, "/commenders");
	}

	/**
	 * Appends a bold title, " | ", then each tag's "name" joined by separator: tags a and b with
	 * ", " give "Title | a, b". With no tags only the title is added.
	 */
	private void print(int titleId, int keyId, int tvId, String separator) {
		String key = am.getString(keyId);
		JSONArray tags = user.optJSONArray(key);
		int total = tags == null ? 0 : tags.length();

		SpannableView tv = (SpannableView) findViewById(tvId);
		tv.appendWithSpan(am.getString(titleId) + " | ", new CharacterStyle() {
			@Override
			public void updateDrawState(TextPaint ds) {
				// The 12 is scaled by screen density, so density 2.0 gives a 24-pixel title.
				ds.setTextSize(12 * am.getResources().getDisplayMetrics().density);
				ds.setFlags(ds.getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			}
		});

		if (total != 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < total; i++) {
				if (i > 0)
					sb.append(separator);
				// Each array element is read as an object carrying a "name" field.
				String tagName = tags.optJSONObject(i).optString("name");
				sb.append(tagName);
			}
			tv.append(sb.toString());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Taps on the background areas around the card close the dialog.
		case R.id.layout_info:
		case R.id.info_parent:
			dismiss();
			break;
		case R.id.share_profile: {
			new ShareDialog(am.getActivity(), new PGObject(user), false).show();
		}
			break;
		case R.id.layout_count: {
			// `commendedPoint` stays 0 until `loadCommended` answers, so the list opens only once
			// a positive total has arrived; a zero total shows a toast only on the own profile.
			if (commendedPoint > 0) {
				Commenders_.intent(getContext()).users(commendingUsers).title(am.getString(R.string.commenders_profile)).start();
			} else if (commendedPoint <= 0 && me)
				am.makeToast(R.string.message_not_have_commended_friends).show();
		}
			break;
		case R.id.btn_storyroom: {
			// A `Util.userId` of 0 counts as not signed in, and each action button sends such a
			// viewer to `SignupAndLogin` instead.
			if (Util.userId == 0) {
				dismiss();
				am.startActivity(SignupAndLogin.class);
			} else {
				Storyroom_.intent(am.getBaseContext()).ownerId(mID).ownerName(sName).start();
				dismiss();
			}
		}
			break;
		case R.id.btn_add: {
			if (Util.userId == 0) {
				dismiss();
				am.startActivity(SignupAndLogin.class);
			} else if (me)
				FriendsMain_.intent(getContext()).start();
			else {
				// A "value" of 0 or more is a count shown in the toast, and the button is marked
				// selected with an animation; a negative value shows the maximum message instead.
				util.new PostTask(null) {
					@Override
					protected void onResponse(JSONObject result) {
						int count = result.optInt("value");

						if (count >= 0) {
							final Animation animScaleUpDown = AnimationUtils.loadAnimation(am.getBaseContext(), R.anim.scale_up_down);
							btnAdd.setSelected(true);
							imgAdd.startAnimation(animScaleUpDown);
							am.makeToast(am.getString(R.string.message_add_to_friends_limit, count)).show();
						} else
							am.makeToast(R.string.message_add_to_friends_max).show();
					}
				}.setButton(v).execute("User/", mID, "/friends");
			}
		}
			break;
		case R.id.btn_block: {
			if (Util.userId == 0) {
				dismiss();
				am.startActivity(SignupAndLogin.class);
			} else if (me) {
				// On the own profile the button cycles the posting setting; for example,
				// `iOtherPost` 1 ("just friends") sends "block all".
				final String nextBlockMSG = getNextBlockMSG(iOtherPost);

				String message;
				if (nextBlockMSG.equals(codeBlock[POST_EVERYONE]))
					message = am.getString(R.string.message_posting_allowed_everyone);
				else if (nextBlockMSG.equals(codeBlock[POST_FRIENDS_ONLY]))
					message = am.getString(R.string.message_posting_allowed_friends);
				else
					message = am.getString(R.string.message_posting_allowed_no_one);

				util.new PostTask(new PGObject("value", nextBlockMSG)) {
					@Override
					protected void onResponse(JSONObject result) {
						// This mirrors `getNextBlockMSG` so that `iOtherPost` matches what was
						// sent: -1 becomes 0, and 2 wraps to 0. It advances only after the server
						// accepts.
						++iOtherPost;
						iOtherPost %= codeBlock.length;

						am.makeToast(message).show();
						refreshBlockMessage();
					}
				}.setButton(v).execute("User/block");
			} else {
				// If already blocked, one tap sends a DELETE to unblock. Otherwise a confirm
				// dialog comes first and then a POST with "fid". Both paths reload the state
				// through `loadBlocked`.
				if (isBlock) {
					util.new DeleteTask() {
						@Override
						protected void onResponse(JSONObject result) {
							loadBlocked();
						}
					}.setButton(v).execute("User/block?fid=", mID);
				} else {
					new EditDialog(am.getActivity(), 0, am.getString(R.string.message_block_check)) {
						@Override
						public void onPositive(LinearLayout action) {
							// This closes only the confirm dialog; the profile stays open.
							dismiss();
							PGObject params = new PGObject("fid", mID);
							util.new PostTask(params) {
								@Override
								protected void onResponse(JSONObject result) {
									am.makeToast(R.string.message_block_completed).show();
									loadBlocked();
								}
							}.setButton(v).execute("User/block");
						}
					}.setOk(am.getString(R.string.ok)).show();
				}
			}
		}
			break;
		case R.id.btn_profile_post: {
			if (Util.userId == 0) {
				dismiss();
				am.startActivity(SignupAndLogin.class);
			} else if (me) {
				dismiss();
				Signup_.intent(getContext()).title(R.string.edit_profile).user(new PGObject(user)).start();
			} else if (!user.optBoolean("can_send")) {
				new EditDialog(am.getActivity(), 0, am.getString(R.string.message_can_post_one_or_more)) {
					@Override
					public void onPositive(LinearLayout action) {
						util.new RequestTask() {
							@Override
							public void onException(Throwable e) {
								dismiss();
								super.onException(e);
							}

							@Override
							protected void onResponse(JSONObject result) {
								Signup_.intent(getContext()).title(R.string.edit_profile).user(new PGObject(result)).start();
								dismiss();
								profileDialog.dismiss();
							}
						}.setProgressDialog(am.progressDialog()).execute("User/", Util.userId);
					}
				}.setOk(R.string.complete_profile).setVisibilityBtn2(View.GONE).show();
			} else if (!user.optBoolean("is_mutual_friend") && user.optString("block_msg").equals("just friends")) {
				am.makeToast(am.getString(R.string.message_post_status_friends, sName)).show();
			} else if (user.optString("block_msg").equals("block all"))
				am.makeToast(am.getString(R.string.message_post_status_no_one, sName)).show();
			else {
				WritingPost_.intent(am.getActivity()).ownerId(mID).ownerName(sName).start();
			}
		}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The window grows to at least the screen size, less 48 pixels in height; on a 1080×1920
		// screen with smaller attributes this gives 1080×1872.
		int screen_width = am.getResources().getDisplayMetrics().widthPixels;
		int screen_height = am.getResources().getDisplayMetrics().heightPixels;

		// 새로운 size 설정 : 전체 화면 크기로 설정
		int new_window_width = (screen_width * 100) / 100;
		int new_window_height = (screen_height * 100) / 100;

		// dialog size 설정
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.width = Math.max(layout.width, new_window_width);
		layout.height = Math.max(layout.height, new_window_height) - 48;

		getWindow().setAttributes(layout);
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {

		// Touching the inner scroll view stops the outer one from intercepting, so the inner
		// content scrolls; touching the outer one allows interception again.
		switch (view.getId()) {
		case R.id.info_parent:
			scrInfoParent.requestDisallowInterceptTouchEvent(false);
			break;
		case R.id.info:
			scrInfoParent.requestDisallowInterceptTouchEvent(true);
			break;
		}

		// Returning false lets the touch continue to normal scrolling and click handling.
		return false;
	}

	/**
	 * Any index outside 0 to 2, such as -1, leaves the icon and label unchanged.
	 */
	private void refreshBlockMessage() {
		switch (iOtherPost) {
		case POST_EVERYONE:
			imgBlock.setImageResource(R.drawable.btn_connect_all);
			labelBlock.setText(R.string.status_connectAll);
			break;
		case POST_FRIENDS_ONLY:
			imgBlock.setImageResource(R.drawable.btn_connect);
			labelBlock.setText(R.string.status_just_friends);
			break;
		case POST_NO_ONE:
			imgBlock.setImageResource(R.drawable.btn_block);
			labelBlock.setText(R.string.status_blockAll);
			break;
		}
	}

	@Override
	public void show() {
		new LoadTask().execute("User/", mID);
	}

	private class LoadTask extends Util.RequestTask {
		/**
		 * This initializes before the constructor body, which shows it, so progress is visible
		 * from the moment the task is created.
		 */
		Dialog pd = am.progressDialog();

		LoadTask() {
			// `RequestTask` is an inner class of `Util`, so this qualified call binds the task to
			// the injected `util` instance.
			util.super();
			pd.show();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// This task's `onDismiss` closes both the profile and the progress dialog.
			ProfileDialog.this.dismiss();
			pd.dismiss();
		}

		@Override
		public void onError(String text, Util.Handling handling) {
			// On error only the progress dialog closes; the profile is never shown.
			super.onError(text, handling);
			pd.dismiss();
		}

		@Override
		protected void onResponse(JSONObject result) {
			user = result;

			String urlProfile = result.optString("profile");
			ImageView imgProfile = (ImageView) findViewById(R.id.picture);

			// With a picture URL, the profile appears only once the drawable has loaded, and the
			// picture opens `ManagePicture_`. Without one, it appears at once with a placeholder
			// image.
			if (urlProfile != null && !urlProfile.equals("")) {
				new DrawableManager(imgProfile) {
					@Override
					protected void onLoadDrawable(BitmapDrawable drawable) {
						super.onLoadDrawable(drawable, false);
						ProfileDialog.super.show();
						pd.dismiss();
					}
				}.load(urlProfile);
				imgProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ManagePicture_.intent(getContext()).friendId(mID).start();
					}
				});
			} else {
				ProfileDialog.super.show();
				pd.dismiss();
				imgProfile.setImageResource(R.drawable.ic_person);
			}

			// This replaces the constructor's `sName` text with the server's "name".
			TextView tv = getView(R.id.name);
			tv.setText(result.optString("name"));

			String greeting = result.optString("greeting");

			TextView tvGreeting = getView(R.id.greeting);

			// A null or all-whitespace greeting shows the placeholder message instead.
			if (greeting == null || greeting.trim().length() == 0)
				tvGreeting.setText(R.string.message_no_greeting);
			else
				tvGreeting.setText(greeting);

			// Each call appends to its own view, using JSON keys taken from string resources.
			print(R.string.interest, R.string.key_interests, R.id.interest, ", ");
			print(R.string.my_talent, R.string.key_my_abilities, R.id.my_talent, ", ");
			print(R.string.preferred_talent, R.string.key_req_abilities, R.id.preferred_talent, ", ");
			print(R.string.history, R.string.key_resume, R.id.my_history, ", ");

			// This must be set before `refreshBlockMessage` runs, and before `loadBlocked`, whose
			// response may read it.
			iOtherPost = getIndexOfBlockMSG(result.optString("block_msg"));

			if (me)
				refreshBlockMessage();
			else {
				loadBlocked();
				// The add button starts selected when "is_friend" is true.
				btnAdd.setSelected(result.optBoolean("is_friend"));
			}
		}

	}
}
