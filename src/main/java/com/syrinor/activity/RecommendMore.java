/*
 * Shows an expandable list of tag groups fetched for the name and type extras, each group holding
 * users matched against filterType. afterVies installs an adapter with group labels, empty rows
 * and load-more footers, then calls load. load clears old data and runs a task that adds each
 * non-empty group of type 6, 8 or 15. Tapping a footer fetches more matches into that group, and
 * other taps open a posting or a profile. Long-pressing a user row opens a context menu that can
 * show the profile or drop the row.
 */
package com.syrinor.activity;

import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.R;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;

import syrinor.android.ViewManager;

@EActivity(R.layout.tab_content)
public class RecommendMore extends GroupedListActivity<Main> implements
		AdapterView.OnItemLongClickListener {

	@Extra
	String name;

	@Extra
	long type;

	@Extra
	long filterType;

	private void load() {

		setTitle(name);

		((TextView) am.findViewById(android.R.id.title)).setGravity(Gravity.CENTER);

		// Old groups are cleared and the adapter invalidated before the request, so a reload
		// starts from an empty list.
		clearData();
		mAdapter.notifyDataSetInvalidated();

		util.new PGTask() {

			@Override
			public void onPostExecute() {
				// If no group survived the filtering below, groupData is still empty and the
				// no-results view replaces the list; otherwise the list is redrawn once more.
				empty.getChildAt(0).setVisibility(View.GONE);
				if (RecommendMore.this.groupData.size() == 0) {
					showEmptyView();
				} else {
					RecommendMore.this.notifyDataSetChanged();
				}
			}

			@Override
			public void progress(Object... params) throws Throwable {

				// The name is URL-encoded so spaces and reserved characters survive in the query;
				// name "a b" with type 3 gives Tag/more?name=a+b&type=3.
				String encodedName = URLEncoder.encode(name, "UTF-8");
				String url = String.format("Tag/more?name=%s&type=%d",
						encodedName, type);

				JSONArray a = util.request(url).optJSONArray("data");

				// An empty data array ends the task with the no-results message as the exception
				// text, and no group is added.
				if (a.length() == 0) {
					throw new Exception(getString(R.string.message_no_results));
				}

				int length = a.length();

				for (int i = 0; i < length; i++) {

					final PGObject group = new PGObject(a.optJSONObject(i));
					long groupType = group.getLong("type");

					// Only types 6, 8 and 15 are kept; other types, such as 4 or 5, which the
					// group header can also label, are skipped.
					if (groupType == 6 || groupType == 8 || groupType == 15) {

						final List<PGObject> users = util.getMatchedUsers(group,
								groupType, filterType, true);

						// Groups with no matched user are dropped. Each kept group is added and
						// expanded on the UI thread as soon as it is ready, so groups appear one
						// at a time.
						if (!users.isEmpty())
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									int p = addGroup(group, users);
									mAdapter.notifyDataSetChanged();
									getExpandableListView().expandGroup(p);
								}
							});
					}
				}
			}
		}.execute();
	}

	@AfterViews
	void afterVies() {

		setListAdapter(new Adapter(R.layout.list_group, R.layout.list_item,
				new String[] { "name", "greeting" }) {

			@Override
			protected View getEmptyView(int groupPosition) {
				RelativeLayout v = (RelativeLayout) super
						.getEmptyView(groupPosition);
				((TextView) v.findViewById(android.R.id.text1))
						.setVisibility(View.GONE);
				((TextView) v.findViewById(android.R.id.text2))
						.setText(R.string.message_not_have_maching_users);
				return v;
			}

			@Override
			protected View getFooterView(int groupPosition) {

				RelativeLayout v = (RelativeLayout) super
						.getFooterView(groupPosition);
				((TextView) v.findViewById(android.R.id.text1))
						.setVisibility(View.GONE);
				((TextView) v.findViewById(android.R.id.text2))
						.setText(R.string.recommend_more);
				return v;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				View v = super.getGroupView(groupPosition, isExpanded,
						convertView, parent);
				// Codes map to header labels, for example 6 to my_talent and 15 to story. An
				// unlisted code sets null text, and a group view that is not a RelativeLayout is
				// returned unchanged.
				try {
					RelativeLayout l = (RelativeLayout) v;
					int type = getGroup(groupPosition).getInt("type");
					String text = null;
					switch (type) {
					case 4:
						text = getString(R.string.organization);
						break;
					case 6:
						text = getString(R.string.my_talent);
						break;
					case 8:
						text = getString(R.string.interest);
						break;
					case 5:
						text = getString(R.string.location);
						break;
					case 15:
						text = getString(R.string.story);
						break;
					case 9:
						text = getString(R.string.recentTags);
						break;
					}

					((TextView) l.findViewById(android.R.id.text2))
							.setText(text);
				} catch (ClassCastException e) {
				}

				return v;
			}

			@Override
			protected boolean hasFooterView(int groupPosition) {
				// A group gets a footer only while hasMoreMatching reports further matches;
				// onChildClick treats that last row as the load-more trigger.
				return hasMoreMatching(groupPosition);
			}

		}.setIcon(R.drawable.ic_person));
		registerForContextMenu();

		load();
	}

	@ViewById(android.R.id.empty)
	ViewAnimator empty;

	/**
	 * Hides the list and reuses the animator's second child, with its footer-tagged row, as a
	 * plain no-results message, hiding the secondary text and the button.
	 */
	@UiThread
	void showEmptyView() {

		getExpandableListView().setVisibility(View.GONE);
		clearData();
		empty.setDisplayedChild(1);

		RelativeLayout v = (RelativeLayout) empty.findViewWithTag("footer");

		((TextView) v.findViewById(android.R.id.text1))
				.setText(R.string.message_no_results);
		((TextView) v.findViewById(android.R.id.text2))
				.setVisibility(View.GONE);
		empty.findViewById(android.R.id.button1).setVisibility(View.GONE);
		empty.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		PGObject group = mAdapter.getGroup(groupPosition);
		// last is the index of the final child row. With three users and a footer,
		// getChildrenCount gives 4 and last is 3, so tapping row 3 while "more matchings" is true
		// loads more instead of opening a profile.
		int last = mAdapter.getChildrenCount(groupPosition) - 1;

		if (childPosition >= last && group.getBoolean("more matchings")) {

			new ViewManager(v).setTextViewText(android.R.id.text2,
					R.string.loading);

			util.new MatchingTask(group, 0L, filterType) {

				@Override
				public void onException(Throwable e) {
					// On failure the flag is set back to true, so the footer stays and can be
					// tapped again.
					group.put("more matchings", true);
					mAdapter.notifyDataSetChanged();
				}

				@Override
				protected void onMatching(List<PGObject> matchingUsers) {
					addGroup(group, matchingUsers);
					mAdapter.notifyDataSetChanged();
				}
			}.execute();

		} else {
			// Type 15 rows, which the header labels story, open a posting; all other types open a
			// profile.
			if (group.getLong("type") == 15) {
				showPosting(groupPosition, childPosition);
			} else {
				showProfile(groupPosition, childPosition);
			}
		}

		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		if (isGroup(id))
			return true;

		int groupPosition = getGroupPosition(id);
		int childPosition = getChildPosition(id);

		// A position inside childData is a real user row: returning false leaves the press
		// unconsumed so the context menu can open. A position past it, such as the footer, is
		// handled like a tap.
		if (childPosition < childData.get(groupPosition).size())
			return false;

		onChildClick((ExpandableListView) parent, view, groupPosition,
				childPosition, id);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Item ids are the string resource ids, which onMenuItemSelected switches on.
		switch (v.getId()) {
		case android.R.id.list:
			menu.add(android.R.id.list, R.string.view_profile, 0,
					R.string.view_profile);
			menu.add(android.R.id.list, R.string.stop_view_news, 0,
					R.string.stop_view_news);
			break;
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();

		long packedPosition = menuInfo.packedPosition;

		if (isGroup(packedPosition)) {
			return false;
		}

		int groupPosition = getGroupPosition(packedPosition);
		int childPosition = getChildPosition(packedPosition);

		switch (item.getItemId()) {
		case R.string.view_profile:
			showProfile(groupPosition, childPosition);
			return true;
		case R.string.stop_view_news:
			// The row is dropped from this screen's childData only, then the list is redrawn.
			childData.get(groupPosition).remove(childPosition);
			mAdapter.notifyDataSetChanged();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}
}
