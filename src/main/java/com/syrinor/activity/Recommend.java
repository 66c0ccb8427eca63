/*
 * Shows a pull-to-refresh expandable list of recommended user groups, with filter buttons, per-row
 * context menus and an error or empty state. Each refresh, filter change or retry starts a
 * LoadTask, which cancels the previous load through the shared mLoadTask field, clears the list
 * and fetches group data. On completion it adds the groups, starts a MatchingTask when typeFindTag
 * is 8, or shows the empty view. Tapping the row past a group's loaded children loads more users
 * into that group. Context-menu items send requests whose responses remove rows or open other
 * screens.
 */
package com.syrinor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.PullToRefreshExpandableListView;
import android.widget.RelativeLayout;
import android.widget.ScaleableViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.SyrinorApp;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.ReportDialog;
import com.syrinor.recommend.RecommendAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.PullToRefreshBase;
import syrinor.android.ViewManager;

@EActivity(R.layout.recommend)
public class Recommend extends GroupedListActivity<Main> implements View.OnClickListener {

	/**
	 * Only results for this code patch a posting in place; any other OK result reloads the whole
	 * list.
	 */
	public static final int REQUEST_CODE_RECOMMEND_TO_STORY = 21;
	
	/**
	 * The load currently allowed to touch the list; tasks compare themselves to it and drop stale
	 * results, and a MatchingTask may take it over.
	 */
	private Util.PGTask<?> mLoadTask;
	/**
	 * Set false when a load ends in the empty view; onResume reloads while it stays false and
	 * typeFindTag is 6.
	 */
	private boolean hasAbility = true;
	
	RecommendAdapter mAdapter;
	ExpandableListView recommendEListView;

	@ViewById(R.id.list_recommend)
	PullToRefreshExpandableListView mPtRrecommendEListView;
	
	@ViewById(android.R.id.empty)
	ViewAnimator empty;
	
	@ViewById(android.R.id.button1)
	Button tvFilterAll;
	
	@ViewById(android.R.id.button2)
	Button tvFilterPopular;
	


	@Override
	public void onClick(View v) {
	}
		
	@AfterViews
	void afterViews() {

		mAdapter = new RecommendAdapter(this);
		// Each pull starts a fresh LoadTask, whose start() cancels any load still running.
		mPtRrecommendEListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				new LoadTask().start();
				
			}
		});
		recommendEListView = mPtRrecommendEListView.getRefreshableView();
		setListAdapter(mAdapter);
		// Button selection mirrors typeFilter: 0 selects button1 and 1 selects button2, the same
		// values onClickFilter writes.
		tvFilterAll.setSelected(mAdapter.typeFilter == 0);
		tvFilterPopular.setSelected(mAdapter.typeFilter == 1);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results go to the base class unchanged.
		if(resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_RECOMMEND_TO_STORY) {
				// The position extra goes to getChild(long), the same lookup onCreateContextMenu
				// makes with a view tag. The posting is changed in place and the adapter redraws.
				long _position = data.getExtras().getLong("position");
				boolean commended = data.getExtras().getBoolean("is_commended");
				long _count = data.getExtras().getLong("commend_count");
				PGObject posting = (PGObject) getChild(_position).getValue("posting");
				posting.put("isCommended", commended);
				posting.put("commendCount", _count);
				mAdapter.notifyDataSetChanged();

			} else {
				new LoadTask().start();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
		final PGObject group = mAdapter.getGroup(groupPosition);

		// A childPosition at or past the loaded child count is the trailing load-more row. For
		// example, with 3 loaded children, child 3 triggers a load. Taps on other rows do nothing
		// but still count as handled.
		if (childPosition >= childData.get(groupPosition).size()) {
			if (groupPosition == 0 && mAdapter.hasNoMatching()) {
				presentProfileEditor();
			} else {
				// Shows loading text on the tapped row until the matching request finishes.
				new ViewManager(v).setTextViewText(android.R.id.text2, R.string.loading);

				// Loads users for this group with the adapter's current tag and filter. onMatching
				// appends them through addGroup and scrolls to position 1, and onClose redraws the
				// list.
				util.new MatchingTask(group, mAdapter.typeFindTag, mAdapter.typeFilter) {
					@Override
					public void onClose() {
						mAdapter.notifyDataSetChanged();
					}
					@Override
					protected void onMatching(List<PGObject> users) {
						addGroup(group, users);
						recommendEListView.setSelection(1);
					}
				}.execute();				
			}
		}
		return true;
	}

	public void presentProfileEditor() {}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Switches the empty animator to child 1 and fills it with the message and a fixed second
	 * line. Clicking that view retries the load. button1 is hidden for HANDLING_SHOW_ALERT and
	 * otherwise shown, and it closes the activity.
	 */
	public void onError(String message, Util.Handling handling) {
		ViewAnimator emptyVA = (ViewAnimator) findViewById(android.R.id.empty);
		emptyVA.setDisplayedChild(1);
		
		RelativeLayout v = (RelativeLayout) emptyVA.findViewWithTag("footer");
		((TextView)v.findViewById(android.R.id.text1)).setText(message);
		((TextView)v.findViewById(android.R.id.text2)).setText(R.string.error_fail_to_connect_server2);
		
		emptyVA.getCurrentView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Disabled until the retry closes, so repeated taps cannot start overlapping
				// loads.
				v.setEnabled(false);
				new LoadTask() {
					@Override
					public void onClose() {
						super.onClose();
						v.setEnabled(true);
					}
				}.start();
			}
		});
		View button = emptyVA.findViewById(android.R.id.button1);
		button.setVisibility(handling == Util.Handling.HANDLING_SHOW_ALERT ? View.GONE : View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reload when the last load found no ability.
		if(mAdapter.typeFindTag == 6 && hasAbility == false)
			new LoadTask().start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sends one screen-view hit each time the activity becomes visible.
		Tracker t = ((SyrinorApp) am.getActivity().getApplication()).getTracker(SyrinorApp.TrackerName.APP_TRACKER);
		t.setScreenName("/PeopleBoard");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// The menu info's tag holds the packed list position, the same value onCreateContextMenu
		// reads from the view tag.
		ScaleableViewGroup infoView = (ScaleableViewGroup) item.getMenuInfo();
		long packedPosition = (Long) infoView.getTag();
		// Group rows get no action, so the base class is not consulted.
		if (isGroup(packedPosition)) {
			result = false;
		} else {
			final int groupPosition = getGroupPosition(packedPosition);
			final int childPosition = getChildPosition(packedPosition);
			final PGObject child = mAdapter.getChild(groupPosition, childPosition);
			final long whomId = child.getLong("id");
			switch (item.getGroupId()) {
			case R.id.user_info:
				switch (item.getItemId()) {
				case R.string.stop_view_news:
					// Once the server answers, the row is removed using the positions captured
					// when the menu was opened.
					util.new RequestTask() {
						@Override
						protected void onResponse(JSONObject json) {
							childData.get(groupPosition).remove(childPosition);
							mAdapter.notifyDataSetChanged();
						}
					}.execute("User/ban_friend?fid=", whomId);
					return true;
				case R.string.block:
					util.setBlockUser(whomId, true);
					return true;
				case R.string.posting_room :
					Storyroom_.intent(this).ownerId(whomId).ownerName(child.getString("name")).start();
					return true;
				}
				// other user items are handled as posting items
			case R.id.posting_info:
				// Items from either menu reach this lookup, but only the three posting items below
				// act on the posting id.
				final long pid  = ((PGObject) child.get("posting")).getLong("id");
				switch(item.getItemId()){
				case R.string.delete:
					// Asks the server to change the posting's visibility to "block all", then
					// drops the row locally.
					PGObject delete = new PGObject("visibility","block all");
					util.new PostTask(delete){
						@Override
						protected void onResponse(JSONObject json) {
							childData.get(groupPosition).remove(childPosition);
							mAdapter.notifyDataSetChanged();
						}
					}.execute("Post/", pid);
					break;
				case R.string.report :
					PGObject p = new PGObject("id", pid);
					p.put("whom", whomId);
					new ReportDialog(this,p).show();
					break;
				case R.string.commenders:
					// Fetches the commender list and passes its data array to the Commenders
					// screen.
					util.new RequestTask() {
						@Override
						protected void onResponse(JSONObject json) {
							Commenders_.intent(Recommend.this).users(Util.toList(json.optJSONArray("data"))).start();
						}
					}.execute("Post/",pid,"/commenders");
					break;
				}
				break;
			}
			// Paths that break out of the switch defer to the base class; the user actions above
			// return true directly.
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		PGObject child = getChild((Long) v.getTag());
		switch (v.getId()) {
		case R.id.posting_info:
			PGObject posting = (PGObject) child.getValue("posting");
			// Without a posting the method returns early, so the menu gets no items and no header.
			if (posting == null) return; 
			if (posting.getLong("commendCount") > 0)
				menu.add(R.id.posting_info,R.string.commenders,0,R.string.commenders);
			// Report is offered only to signed-in users and not on their own rows.
			if (Util.userId > 0 && Util.userId != child.getLong("id")) {
				menu.add(R.id.posting_info, R.string.report, 0, R.string.report);
			}
			// Delete appears only when the signed-in id equals this fixed value.
			if (Util.userId == 5851)
				menu.add(R.id.posting_info, R.string.delete, 0, R.string.delete);
			break;
		case R.id.user_info:
			// A signed-out user (id 0) is sent to sign-up instead of getting a menu.
			if (Util.userId == 0) {
				am.startActivity(SignupAndLogin.class);
				return;
			}
			menu.add(R.id.user_info, R.string.posting_room, 0, R.string.posting_room);
			if (child.getLong("id") != Util.userId && Util.userId > 0) {
				menu.add(R.id.user_info, R.string.stop_view_news, 0, R.string.stop_view_news);
				menu.add(R.id.user_info, R.string.block, 0, R.string.block);
			}
			break;
		}
		menu.setHeaderTitle(R.string.select_task);
	}
	
	public void onClickFilter(View v) {

		// Signed-out users go to sign-up, and the filter is left unchanged.
		if(Util.userId == 0){
				am.startActivity(SignupAndLogin.class);
		}else{
			
			// Any other view id leaves the filter as it is but still reloads.
			switch (v.getId()) {

			case android.R.id.button1:

				mAdapter.typeFilter = 0L;
				break;
			case android.R.id.button2:

				mAdapter.typeFilter = 1L;
				break;				

			}	
			
			tvFilterAll.setSelected(mAdapter.typeFilter == 0);
			tvFilterPopular.setSelected(mAdapter.typeFilter == 1);

			new LoadTask().start();
		
			
		}
		

		
	}
	
	/**
	 * Runs on the UI thread. It hides the list, clears the data and shows the no-ability messages
	 * with button1 hidden. It also ends the pull-to-refresh indicator.
	 */
	@UiThread void showEmptyView() {
		recommendEListView.setVisibility(View.GONE);
		clearData();
		empty.setDisplayedChild(1);
		RelativeLayout v = (RelativeLayout) empty.findViewWithTag("footer");
		TextView tv = (TextView) v.findViewById(android.R.id.text1);
		tv.setText(R.string.message_not_have_ability);
		tv = (TextView) v.findViewById(android.R.id.text2);
		tv.setText(R.string.message_not_have_ability2);
		empty.findViewById(android.R.id.button1).setVisibility(View.GONE);
		empty.setVisibility(View.VISIBLE);
		
		am.new OnClickListener(empty.getCurrentView()) {
			@Override
			public void onClick(View v) {
				if (Util.userId > 0)
					presentProfileEditor();
				else
					am.startActivity(SignupAndLogin.class);
			}
		};
		
		mPtRrecommendEListView.onRefreshComplete();

	}

	/**
	 * The lifecycle is start(), then onPreExecute, then progress to fetch groups and abilityCount,
	 * then onPostExecute to use them. onClose clears mLoadTask only if this task still owns it.
	 */
	public class LoadTask extends Util.PGTask<Object> {
		private JSONArray groups;
		/**
		 * Stays 0 unless the server reports otherwise, and 0 leads onPostExecute to the empty
		 * view.
		 */
		private long abilityCount = 0;

		public LoadTask() {
			util.super();
		}

		@Override
		public void onClose() {
			super.onClose();
			if (mLoadTask == this) {
				// For tag 8 the footer stays visible because the follow-up MatchingTask hides it.
				if ( mAdapter.typeFindTag != 8 )
					mAdapter.setFooterVisible(false);
				mLoadTask = null;
			}
		}

		@Override
		public void onError(String message, Util.Handling handling) {
			Recommend.this.onError(message, handling);
		}

		@Override
		public void onException(Throwable t) {
			// Clears the list before the base error handling runs.
			clearData();
			super.onException(t);
		}
		
		// Runs on the UI thread at Task complete.
		@Override
		public synchronized void onPostExecute() {
			// A task replaced by a newer start() discards its results.
			if(mLoadTask != this) return;
			
			if (mAdapter.typeFindTag == 8) {
				loadInterestsFriend(groups);
			} else if (abilityCount != 0 && groups.length() != 0) {	// has ability
				hasAbility = true;
				addGroups();
			} else {
				showEmptyView();
				hasAbility = false;
			}
		}
		

		// Runs on the UI thread before Task.
		@Override
		protected void onPreExecute() {
			mAdapter.setFooterVisible(true);
			// Group 0 is opened only for tag 8. Group 1 is opened for signed-out users.
			if (mAdapter.typeFindTag == 8) {
				recommendEListView.expandGroup(0);
			} else {
				recommendEListView.collapseGroup(0);			
			}
			if (Util.userId == 0) {
				recommendEListView.expandGroup(1);
			}
		}

		@Override
		public void progress(Object... p) throws Throwable {
			JSONObject r;
			String ext;
			// Signed-out loads return no groups and a 0 count, which leads to the empty view
			// unless the tag is 8.
			if (Util.userId == 0) {
				groups = new JSONArray();
			} else {
				// Only filters 2 and 3 query the server, for example "User/attrs?type=3". Filters
				// 0 and 1 produce an empty array.
				if (mAdapter.typeFilter == 3 || mAdapter.typeFilter == 2) {
					ext = String.format("User/attrs?type=%d", mAdapter.typeFilter);
					r = util.request(ext);
					// Raises a server-reported error before the data fields are read.
					throwIfError(r);
					groups = r.optJSONArray("data");
					abilityCount = r.optLong("abilityCount");
				} else {
					groups = new JSONArray();
				}
			}
		}

		private synchronized void loadInterestsFriend(final JSONArray ids) {
			// A synthetic group holds the fetched array as its ids, marked as all and type 8.
			final PGObject fGroup = new PGObject("name", "");
			fGroup.put("id", ids);
			fGroup.put("all", true);
			fGroup.put("type", 8);
			
			// Signed-out users always match with filter 0.
			util.new MatchingTask(fGroup, mAdapter.typeFindTag, Util.userId != 0 ? 
					mAdapter.typeFilter : 0) {
				{
					// If this load is still current, the matching task takes over mLoadTask. Its
					// onMatching check then passes, and a later start() cancels it.
					if (mLoadTask == LoadTask.this)
						mLoadTask = this;
				}

				@Override
				public void onError(String message, Util.Handling handling) {
					mAdapter.setFooterVisible(false);
					LoadTask.this.onError(message, handling);
				}
				
				@Override
				protected void onMatching(List<PGObject> users) {
					// Only the current owner adds rows and releases mLoadTask, but the refresh
					// indicator is always stopped.
					if (mLoadTask == this) {
						addGroup(fGroup, users);
						addGroups();
						mAdapter.setFooterVisible(false);
						recommendEListView.expandGroup(0);
						mLoadTask = null;
					}
					mPtRrecommendEListView.onRefreshComplete();
				}
			}.execute();
		}

		
		private synchronized void addGroups() {
			for (int i = 0; i < groups.length(); i++) {
				// Each entry becomes a group flagged for more matchings and is added without
				// children; they load later through onChildClick.
				PGObject group = new PGObject(groups.optJSONObject(i));
				group.put("more matchings", true);
				addGroup(group, null);
			}
			mAdapter.notifyDataSetChanged();
			recommendEListView.setSelection(1);
			mPtRrecommendEListView.onRefreshComplete();			
		}
		
		@Override
		public synchronized LoadTask start() {
			// Cancels the previous load before claiming mLoadTask. It then clears the list and
			// shows animator child 0 before executing.
			mAdapter.filterVM = null;
			if (mLoadTask != null) mLoadTask.cancel(true);
			mLoadTask = this;
			Util.log(this.getClass(), "LoadTask: %s start", mLoadTask);
			clearData();
			empty.setDisplayedChild(0);
			execute();
			return this;
		}
	}
}
