/*
 * Lists one kind of friend, chosen by the "type" extra, in an expandable list. The list is
 * reloaded from the server on resume and on every change to the search box. LoadTask records
 * itself in mLoadTask, requests User/friends with the type, the encoded query and a per-type time
 * value, and on response rebuilds the groups: an optional new-friends group, then the friends
 * group last. For mutual_friends it also builds a header strip of recent visitors. The row add
 * button and the context menu post or delete friendships, then animate the row out, remove it from
 * groupData/childData and update the tab activity's new icons.
 */
package com.syrinor.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.ProfileDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.Task;
import syrinor.android.ViewManager;

@EActivity(R.layout.friends)
public class Friends extends GroupedListActivity<FriendsMain> {
	/**
	 * A child row whose numeric "type" equals this value is an invite row. Invite rows get no
	 * profile, context menu, icon or tag image.
	 */
	private static final int TYPE_INVITE = 15728661;
	/**
	 * Built in afterViews; LoadTask.onClose also uses it as the lock for mLoadTask.
	 */
	Adapter mAdapter;
	@Extra String type;
	/**
	 * Holds the URL-encoded search text and starts empty, so the first load sends an empty query.
	 * getEmptyView tests it against "" to choose the no-results message.
	 */
	private String q = "";
	@ViewById(android.R.id.edit) EditText searchBox;
	private LinearLayout layoutIcon;
	private RelativeLayout layoutVisitedGroup;
	private View icNew;
	/**
	 * Holds this screen's tab index: 0 mutual, 1 common interests, 2 fans. It is set in
	 * LoadTask.start and read by removeChildInCurrentTab.
	 */
	private int tabPosition;
	/**
	 * Holds the most recently started load; responses from any other LoadTask are dropped.
	 */
	private Task<?> mLoadTask;
	
	@AfterViews void afterViews() {
		// Only mutual_friends gets the visited-people header. For other types layoutIcon and the
		// related views stay null.
		if (type.equals("mutual_friends")) {
			getExpandableListView().addHeaderView(am.inflate(R.layout.list_header_visited_people));
			layoutIcon = (LinearLayout) am.findViewById(R.id.layout_icon);
			layoutVisitedGroup = (RelativeLayout) am.findViewById(R.id.layout_group);
			layoutVisitedGroup.setVisibility(View.VISIBLE);
			icNew = am.findViewById(R.id.ic_new);
			// The header's new mark follows the tab activity's flag for new visitors.
			icNew.setVisibility(mTabActivity.isNewVisitedFirends?View.VISIBLE:View.GONE);
		}
		registerForContextMenu();
		setListAdapter(mAdapter = new Adapter(R.layout.list_group_expansion_mark, R.layout.list_item_plus, new String[] { "name", "greeting" }) {
			@Override
			@SuppressLint({ "InlinedApi", "RtlHardcoded" })
			public synchronized View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
				// A null child is the group's empty or footer row, which the base adapter makes;
				// it is returned before any binding.
				view = super.getChildView(groupPosition, childPosition, isLastChild, view, parent);
				if (getChild(groupPosition, childPosition) == null)
					return view;
				
				PGObject item = getChild(groupPosition, childPosition);
				final ViewManager vm = new ViewManager(view);
				ImageView icon = (ImageView) vm.findViewById(android.R.id.icon);
				TextView tv1 = (TextView) vm.findViewById(android.R.id.text1);
				TextView tv2 = (TextView) vm.findViewById(android.R.id.text2);
				View imgTag = vm.findViewById(R.id.tag);
				View btnAdd = vm.findViewById(R.id.btn_add);
				// Hidden on every bind, and shown again only for non-invite rows when the type is
				// fan_friends.
				btnAdd.setVisibility(View.GONE);
				
				// Tags are joined into the second line by their string forms; for example, two
				// tags a and b give "a, b". With no tags, both the text and the tag image are
				// cleared.
				if (item.getNumber("type", 0).intValue() != TYPE_INVITE) {
					icon.setPadding(0, 0, 0, 0);
					tv1.setVisibility(View.VISIBLE);
					tv2.setSingleLine(true);
					// Gravity.START exists only from API 14, so older devices get LEFT.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						tv2.setGravity(Gravity.START);
					} else {
						tv2.setGravity(Gravity.LEFT);
					}
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
					Vector<PGObject> tags = (Vector<PGObject>) item.getValue("tag");
					if (tags != null && !tags.isEmpty()) {
						imgTag.setVisibility(View.VISIBLE);
						tv2.setText(StringUtils.join(tags, ", "));
					} else {
						imgTag.setVisibility(View.GONE);
						tv2.setText("");
					}
					if (type.equals("fan_friends")) {
						btnAdd.setVisibility(View.VISIBLE);
						btnAdd.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								util.new PostTask(null) {
									@Override protected void onResponse(JSONObject json) {
										int value = json.optInt("value");
										// The POST goes to User/<id>/friends. A non-negative
										// "value" means the friend was added: the row slides out
										// and the value appears in the limit toast. A negative
										// value shows the maximum-reached toast instead.
										if (value >= 0) {
											animationRemoveItem(vm.getView(), item, value, true);
										}else{
											am.makeToast(R.string.message_add_to_friends_max).show();
										}
									}
								}.execute("User/", item.getLong("id"), "/friends");
							}
						});
					}
				} else {
					// Invite rows only hide the icon and the tag image.
					icon.setVisibility(View.GONE);
					imgTag.setVisibility(View.GONE);
				}
				return view;
			}
			
			@Override
			protected View getEmptyView(int groupPosition) {
				RelativeLayout item = (RelativeLayout) super.getEmptyView(groupPosition);
				TextView tv1 = (TextView) item.findViewById(android.R.id.text1);
				TextView tv2 = (TextView) item.findViewById(android.R.id.text2);
				tv1.setTextColor(getResources().getColor(android.R.color.darker_gray));
				tv2.setTextColor(getResources().getColor(android.R.color.darker_gray));
				// The message is chosen in this order. Any search text gives no results. Otherwise
				// the type decides, and any type not matched earlier gets the fan_friends texts.
				if (!q.equalsIgnoreCase("")) {
					tv1.setVisibility(View.GONE);
					tv2.setText(R.string.message_no_results);
				} else if (type.equals("mutual_friends")) {
					tv1.setVisibility(View.GONE);
					tv2.setText(R.string.message_not_have_friends_each_other);
				} else if (type.equals("common_interests_friends")) {
					tv1.setText(R.string.message_not_have_friends_interests);
					tv2.setText(R.string.message_not_have_friends_interests2);
				} else {	// fan_friends
					tv1.setText(R.string.message_not_have_friends_added_me);
					tv2.setText(R.string.message_not_have_friends_added_me2);
				}
				return item;
			}
			
			@Override public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
				RelativeLayout item = (RelativeLayout) super.getGroupView(groupPosition, isExpanded, view, parent);
				View iv = item.findViewById(android.R.id.icon);
				// The group icon shows the collapse or expand drawable according to the expanded
				// state.
				iv.setBackgroundResource(isExpanded ? R.drawable.btn_collapse : R.drawable.btn_expand);
				return item;
			}
		});
		
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					// Each change encodes the whole box text as UTF-8 and starts a new load; for
					// example, "a b" becomes "a+b". An earlier load still in flight is ignored
					// when it answers, because mLoadTask has moved on.
					q = URLEncoder.encode(searchBox.getText().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				new LoadTask().start();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	private class LoadTask extends Util.RequestTask {
		public LoadTask() {
			util.super();
		}
		
		@Override protected void onResponse(JSONObject json) {
			// A response from a load that is no longer the latest is dropped, so an older search
			// cannot overwrite a newer one.
			if (mLoadTask != this) return;
			clearData();
			
			if(type.equals("mutual_friends")){
				// The visitor array feeds the header strip before the list groups are rebuilt.
				JSONArray visitedFriends = json.optJSONArray("storyroom_visitors");
				createVisitedPeopleLayout(visitedFriends);
			}
			
			JSONArray news = json.optJSONArray("new_friends");
			// The new-friends group is added only when non-empty. The friends group is always
			// added, with count 0 when the array is missing, so it is always the last group.
			if (news != null && news.length() > 0) addGroup(getString(R.string.friend_new), Util.toList(news));
			
			JSONArray friends = json.optJSONArray("friends");
			addGroup(getString(R.string.how_many_people_recently_visited, (friends!=null ? friends.length() : 0)), Util.toList(friends));
			notifyDataSetChanged();
		}
		
		@Override public void onClose() {
			super.onClose();
			// Clears the marker only if no newer load replaced it, under the adapter's lock.
			synchronized (mAdapter) { if (mLoadTask == this) mLoadTask = null; }
		}

		@Override public Task<?> start() {
			mLoadTask = this;
			// Tells the list its data is invalid while the request is in flight.
			mAdapter.notifyDataSetInvalidated();
			String t=null;
			if(type.equals("mutual_friends")){
				// The time value is read from the tab activity's checkTime by type name. Any type
				// other than the first two is treated as fan_friends, which is tab 2.
				t = mTabActivity.checkTime.getString("mutual_friends");
				tabPosition = 0;
			}else if(type.equals("common_interests_friends")){
				t = mTabActivity.checkTime.getString("common_interests_friends");
				tabPosition = 1;
			}else{
				t = mTabActivity.checkTime.getString("fan_friends");
				tabPosition = 2;
			}
			try {
				// Only the time is encoded here, because q was already encoded by the text
				// watcher. The result looks like User/friends?type=fan_friends&q=&time=... .
				execute(String.format("User/friends?type=%s&q=%s&time=%s", type, q, URLEncoder.encode(t, "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return this;
		}
	}
	
	/*
	 * Listeners
	 */
	@Override public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		final PGObject item = mAdapter.getChild(groupPosition, childPosition);
		// Taps on invite rows do nothing but are still consumed.
		if (item.getNumber("type", 0).intValue() != TYPE_INVITE) showProfile(groupPosition, childPosition);
		return true;
	}
	
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		ExpandableListView.ExpandableListContextMenuInfo contextMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) info;
		// Menu items are added only for child rows that are not invites. fan_friends gets add
		// friend and block; other types get block and unfriend. The string resource ids double as
		// item ids for onMenuItemSelected.
		PGObject item = getChild(contextMenuInfo.packedPosition);
		int childType = item.getNumber("type", 0).intValue();
		// filter invite item
		if (!isGroup(contextMenuInfo.packedPosition) && childType != TYPE_INVITE) {
			if (!type.equals("fan_friends")) {
				menu.add(Menu.NONE, R.string.block, Menu.NONE, R.string.block);
				menu.add(Menu.NONE, R.string.unfriend, Menu.NONE, R.string.unfriend);
			} else {
				menu.add(Menu.NONE, R.string.add_friend, Menu.NONE, R.string.add_friend);
				menu.add(Menu.NONE, R.string.block, Menu.NONE, R.string.block);
			}
			menu.setHeaderTitle(R.string.select_task);
		}
	}
	
	@Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (featureId) {
		// Only context menu picks are handled here; every other feature goes to the superclass.
		case Window.FEATURE_CONTEXT_MENU:
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
			long packedPosition = info.packedPosition;
			
			final int groupPosition = getGroupPosition(packedPosition);
			final int childPosition = getChildPosition(packedPosition);
			
			final PGObject targetChild = mAdapter.getChild(groupPosition, childPosition);
			
			switch (item.getItemId()) {
			case R.string.add_friend:
				util.new PostTask(null) {
					@Override protected void onResponse(JSONObject json) {
						int value = json.optInt("value");
						if (value >= 0) {
							// Same add flow as the row button, but it animates the long-pressed
							// view.
							animationRemoveItem(info.targetView, targetChild, value, true);
						}else{
							am.makeToast(R.string.message_add_to_friends_max).show();
						}
					}
				}.execute("User/", targetChild.get("id"), "/friends");
				return true;
				
			case R.string.block:
				// Block calls util and then breaks to the superclass; the row stays in the list.
				util.setBlockUser(targetChild.getLong("id"), true);
				break;
				
			case R.string.unfriend:
				util.new DeleteTask() {
					@Override protected void onResponse(JSONObject json) {
						// Unfriend animates with value 0 and isAddFriend false. There is no toast,
						// and the fans tab's new icon is shown.
						animationRemoveItem(info.targetView, targetChild, 0, false);
					}
				}.execute("User/", targetChild.get("id"), "/friends");
				return true;
			}
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press on the last group header, the friends group, is consumed.
		if (isGroup(id) && getGroupPosition(id) == groupData.size()-1) return true;
		else return super.onItemLongClick(parent, view, position, id);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume reloads the list, so it reflects changes made elsewhere.
		new LoadTask().start();
	}
	
	/**
	 * Plays left_out, then after 300 ms removes the item, shows the limit toast for adds and
	 * refreshes. The tab icons change at once: adding shows tab 0's icon and hides tab 2's;
	 * unfriending hides tab 0's and shows tab 2's.
	 */
	private void animationRemoveItem(View view, final PGObject item, final int value, final boolean isAddFriend){
		Animation anim = AnimationUtils.loadAnimation(am.getBaseContext(), R.anim.left_out);
		
		view.startAnimation(anim);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeChildInCurrentTab(item);
				if(isAddFriend) am.makeToast(am.getString(R.string.message_add_to_friends_limit, value)).show();
				mAdapter.notifyDataSetChanged();
			}
		}, 300);
		
		mTabActivity.setNewIconVisibility(0, isAddFriend?View.VISIBLE:View.GONE);
		mTabActivity.setNewIconVisibility(2, isAddFriend?View.GONE:View.VISIBLE);
	}
	
	private void createVisitedPeopleLayout(JSONArray friends){
		// With no visitors and an empty strip, one message sized to the display width is added.
		// The strip is built only while it has no children, so later reloads never change it.
		if (friends.length() == 0 && layoutIcon.getChildCount() == 0) {
			TextView tvMessage = new TextView(this);
			tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tvMessage.setTextColor(getResources().getColor(R.color.gray_c2));
			tvMessage.setGravity(Gravity.CENTER);
			tvMessage.setText(R.string.message_no_visit_my_story_room);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			layoutIcon.addView(tvMessage, new LinearLayout.LayoutParams(metrics.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT));
		}else if ( layoutIcon.getChildCount() <= 0 ) {
			// Each visitor gets a 44dp square picture above a single-line name, with 4dp vertical
			// and 5dp side margins.
			LinearLayout.LayoutParams layoutUserParams = new LinearLayout.LayoutParams(util.toIntDIP(44), ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutUserParams.topMargin = layoutUserParams.bottomMargin = util.toIntDIP(4);
			layoutUserParams.leftMargin = layoutUserParams.rightMargin = util.toIntDIP(5);
			LinearLayout.LayoutParams tvNameParams = new LinearLayout.LayoutParams(util.toIntDIP(44), ViewGroup.LayoutParams.WRAP_CONTENT);
			tvNameParams.topMargin = util.toIntDIP(3);
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = friends.optJSONObject(i);
				final long id = friend.optLong("id");
				final String name = friend.optString("name");
				String picture = friend.optString("picture");
				ImageView imgIcon = new ImageView(this);
				imgIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				TextView tvName = new TextView(this);
				tvName.setSingleLine();
				tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				tvName.setEllipsize(TextUtils.TruncateAt.END);
				tvName.setTextColor(getResources().getColor(android.R.color.black));
				tvName.setGravity(Gravity.CENTER);
				tvName.setPadding(0, util.toIntDIP(2), 0, 0);
				LinearLayout layoutUser = new LinearLayout(this);
				layoutUser.setOrientation(LinearLayout.VERTICAL);
				layoutUser.addView(imgIcon, util.toIntDIP(44), util.toIntDIP(44));
				layoutUser.addView(tvName, tvNameParams);
				layoutUser.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The profile dialog receives only the visitor's id and name.
						PGObject obj = new PGObject("id", id);
						obj.put("name", name);
						new ProfileDialog(am.getActivity(), obj).show();
					}
				});
				
				util.loadIcon(imgIcon, picture);
				tvName.setText(name);
				layoutIcon.addView(layoutUser, layoutUserParams);
			}
		}
	}
	
	private void removeChildInCurrentTab(PGObject target){
		// With two groups, the target is removed from both. If the new-friends group empties, that
		// group is dropped and this tab's new icon is hidden. With one group only group 0 is
		// touched.
		if(groupData.size()>1){
			childData.get(0).remove(target);
			childData.get(1).remove(target);
			if(childData.get(0).size()==0){
				groupData.remove(0);
				childData.remove(0);
				mTabActivity.setNewIconVisibility(tabPosition, View.GONE);
			}
		}else{
			childData.get(0).remove(target);
		}
		mAdapter.notifyDataSetChanged();
	}
}
