/*
 * Binds SearchResult rows to list item views in one of two layouts, picked by the type given at
 * construction. TYPE_POSTING rows show the author plus a posting preview. Any other type shows a
 * user with an add-friend button. getView first fills the shared parts (icon, name, tags or
 * greeting, badge, profile tap) and then the parts for the type. The add-friend response updates
 * both the row's SearchResult and its button, and getPostingId and getUserId give the ids behind a
 * list position.
 */
package com.syrinor.search;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.activity.PostingItem;
import com.syrinor.activity.SignupAndLogin;
import com.syrinor.dialog.ProfileDialog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.ViewManager;

public class SearchAdapter extends ArrayAdapter<SearchResult>
{
	/**
	 * Fixed for the adapter's lifetime. getView chooses a layout only when it has no view to
	 * recycle, so it relies on every recycled view having come from the same layout.
	 */
	private int type;
	ActivityManager am;
	Util util;

	public SearchAdapter(Context context, int type) {
		super(context, 0);
		am = new ActivityManager(context);
		util = new Util(am);
		this.type = type;
	}
	
	public long getPostingId(int position) {
		return getItem(position).pid;
	}

	public long getUserId(int position) {
		return getItem(position).uid;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public View getView(int position, View view, ViewGroup parent) {
		// create view
		if (view == null) {
			if (type == syrinor.Util.TYPE_POSTING)
				view = am.inflate(R.layout.recommend_list_item);
			else 
				view = am.inflate(R.layout.list_item_plus);
		}
		final ViewManager vm = new ViewManager(view);
		final SearchResult result = getItem(position);

		// profile and greeting
		final ImageView icon = (ImageView) vm.findViewById(android.R.id.icon);
		util.loadIcon(icon, result.profile_picture, R.drawable.ic_person);
		((TextView) vm.findViewById(android.R.id.text1)).setText(result.name);
		vm.setViewVisibility(R.id.layout_icon, View.VISIBLE);
		vm.setViewVisibility(android.R.id.text1, View.VISIBLE);
		final View imgTag = vm.findViewById(R.id.tag);
		final TextView tv2 = (TextView) vm.findViewById(android.R.id.text2);
		tv2.setGravity(Gravity.START);
		
		if (type == syrinor.Util.TYPE_POSTING) {
			// hide the commend view
			TextView commend = (TextView) vm.findViewById(R.id.commend);
			commend.setVisibility(View.GONE);
		}
		
		/* 태그를 표시한다. */
		final JSONArray tags = result.tag;
		// A non-empty tag array replaces the greeting in text2 and shows the tag marker. For
		// example, ["art","music","film"] becomes "art, music, film", with no separator after the
		// last entry. Both branches set visibility, so a recycled view never keeps the other
		// state.
		if (tags != null && tags.length() > 0) {
			String strTags = "";
			for(int i = 0; i < tags.length(); i++) {
				String strTag = tags.optString(i);
				strTags += strTag;
				if (i != tags.length() - 1)
					strTags += ", ";
			}
			imgTag.setVisibility(View.VISIBLE);
			tv2.setText(strTags);
		} else {
			imgTag.setVisibility(View.GONE);
			
			tv2.setText(result.greeting);
		}
		
		final View badge = vm.findViewById(R.id.badge);
		// 0 clears the background, using setBackground on API 16+ and the older
		// setBackgroundDrawable before that. 1 and 2 have their own drawables, and any other
		// value, negative ones included, gets badge_3.
		switch (result.badge) {
		case 0:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				badge.setBackground(null);
			} else {
				badge.setBackgroundDrawable(null);
			}
			break;
		case 1:
			badge.setBackgroundResource(R.drawable.badge_1);
			break;
		case 2:
			badge.setBackgroundResource(R.drawable.badge_2);
			break;
		default:
			badge.setBackgroundResource(R.drawable.badge_3);
			break;
		}

		final View userInfo = view.findViewById(R.id.user_info);
		
		// Listeners are set again on every bind, so each closure captures this position's result
		// rather than the one a recycled view was last bound to.
		userInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				PGObject data = new PGObject();
				data.put("id", result.uid);
				data.put("name", result.name);
				
				new ProfileDialog(am.getActivity(), data).show();
			}
		});
		
		if (type != syrinor.Util.TYPE_POSTING) {
			
			final View btnAddFriend = vm.findViewById(R.id.btn_add);
			// Rows that are already friends start disabled, so the request can be sent only while
			// the row is not marked as a friend.
			btnAddFriend.setEnabled(!result.is_friend);
			btnAddFriend.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Posts to the path built from "User/", the uid and "/friends". A non-negative
					// "value" marks the row as a friend in both the field and the PGObject map,
					// disables the button and is shown in the limit message. A negative value only
					// shows the max-friends message and leaves the button enabled.
					util.new PostTask(null)
					{
						@Override
						protected void onResponse(JSONObject response)
						{
							int count = response.optInt("value");
							if (count >= 0) {
								result.is_friend = true;
								result.put("is_friend", true);
								btnAddFriend.setEnabled(false);
								am.makeToast(am.getString(R.string.message_add_to_friends_limit, count)).show();
							} else {
								am.makeToast(R.string.message_add_to_friends_max).show();
							}
						}
					}.execute("User/", result.uid, "/friends");
				}
			});
			
		}
		else {
			// Posting information.
			final View postingInfo = vm.findViewById(R.id.posting_info);
			// Posting info and its separator appear only for a posting id above 0, and the rest of
			// this branch fills them only in that case.
			postingInfo.setVisibility(result.pid > 0 ? View.VISIBLE : View.GONE);
			vm.setViewVisibility(R.id.separator, 
					result.pid > 0 ? View.VISIBLE : View.GONE);
			
			// posting info click event listener
			if (result.pid > 0) {
				vm.new OnClickListener(postingInfo) {
					@Override
					public void onClick(View v)
					{
						// A Util.userId of 0 sends the tap to sign-up/login instead of opening the
						// posting.
						if (Util.userId == 0) {
							am.startActivity(SignupAndLogin.class);
						} else {
							Intent intent = PostingItem.createIntent(am.getContext(), result.pid);
							am.startActivity(intent);
						}
	                }
				};
				
				// pictures
				final View layoutPicture = vm.findViewById(R.id.layout_picture);
				final ImageView pic = (ImageView) vm.findViewById(R.id.picture);
				final TextView picCount = (TextView) vm.findViewById(R.id.pictureCount);
				final String pictureUrl = result.picture;
				if (!StringUtils.isBlank(pictureUrl)) {
					int pictureCount = result.picture_count;
					layoutPicture.setVisibility(View.VISIBLE);
					pic.setVisibility(View.VISIBLE);
					// With a picture count of 0 the image fits whole; otherwise it is cropped. A
					// count above 1 shows how many more there are, e.g. 3 pictures give "+2".
					pic.setScaleType(pictureCount == 0 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
					util.loadIcon(pic, pictureUrl, R.drawable.bg_loading_picture);
					
					if (pictureCount > 1) {
						picCount.setText("+" + (pictureCount - 1));
						picCount.setVisibility(View.VISIBLE);
					} else {
						picCount.setVisibility(View.GONE);
					}
				} else {
					layoutPicture.setVisibility(View.GONE);
					pic.setVisibility(View.GONE);
					picCount.setVisibility(View.GONE);
				}
				
				// timestamp
				TextView tvDate = (TextView) vm.findViewById(R.id.date);
				String strDate = Util.stamp2simpleTime(result.time);
				tvDate.setText(strDate);
				
				// The date's layout params are rebuilt on each bind: 10dp side margins, vertically
				// centred and aligned to the parent's start (left before API 17). The date goes
				// below the picture block when it shows and below the content text otherwise.
				RelativeLayout.LayoutParams lpDate = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lpDate.leftMargin = util.toIntDIP(10);
				lpDate.rightMargin = util.toIntDIP(10);
				lpDate.addRule(RelativeLayout.CENTER_VERTICAL);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					lpDate.addRule(RelativeLayout.ALIGN_PARENT_START);
				else
					lpDate.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				
				if (pic.getVisibility() == View.VISIBLE)
					lpDate.addRule(RelativeLayout.BELOW, R.id.layout_picture);
				else 
					lpDate.addRule(RelativeLayout.BELOW, R.id.content);
				
				tvDate.setLayoutParams(lpDate);
				
				// content text
				vm.setTextViewText(R.id.content, result.content);
				
				// commend, comment
				vm.setTextViewText(R.id.commend_count, String.valueOf(result.commend_count));
				vm.setTextViewText(R.id.comment_count, String.valueOf(result.comment_count));
			}
		}
		
		return view;
	}
}
