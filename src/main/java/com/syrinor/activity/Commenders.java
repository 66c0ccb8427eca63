/*
 * Shows a supplied list of users as one expandable group under a custom title bar, and opens a
 * profile when a row is tapped. afterInject requests the custom title feature before the layout is
 * set. afterViews then fills the title and builds the single group from the "users" extra. It
 * installs an adapter whose group rows hide their icon. Group taps are consumed, and the title
 * bar's left button closes the screen.
 */
package com.syrinor.activity;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@EActivity(R.layout.tab_content)
public class Commenders extends GroupedListActivity implements View.OnClickListener {
	@Extra List<PGObject> users;
	@Extra String title;
	
	@AfterInject void afterInject() {
		// custom title bar must be requested before the content is set
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@AfterViews void afterViews() {
		am.setTitleBar(R.layout.custom_titlebar_story);
		TextView tvTitle = (TextView) am.findViewById(android.R.id.title);
		// A null, empty or whitespace-only title falls back to the commenders string.
		tvTitle.setText(StringUtils.isBlank(title) ? getString(R.string.commenders) : title);
		tvTitle.setVisibility(View.VISIBLE);
		am.setViewVisibility(R.id.layout_right_of_title, View.GONE);
		
		// The heading's count comes from users.size(), so the users extra must be present before
		// the views are built.
		addGroup(getString(R.string.how_many_people, users.size()), Util.toList(users));
		setListAdapter(mAdapter = new Adapter(R.layout.list_group_expansion_mark, R.layout.list_item, new String[] {"name", "greeting"}) {
			@Override public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
				RelativeLayout item = (RelativeLayout) super.getGroupView(groupPosition, isExpanded, view, parent);
				item.findViewById(android.R.id.icon).setVisibility(View.GONE);
				return item;
			}
		});
	}
	
	/*
	 * Listeners
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		showProfile(groupPosition, childPosition);
		return true;
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning true marks the tap as handled, so the list never toggles the group.
		return true;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Only the title bar's left button is handled; other ids fall through.
		case R.id.btn_title_left: finish(); break;
		}
	}
}
