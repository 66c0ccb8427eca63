/*
 * Shows the user's talk rooms as one expandable-list group and lets them open a room, block its
 * talker or leave it. On resume, when a user id is set, a LoadTask clears the list and registers
 * itself in mLoadTask so only one load runs at a time. It then requests the room list and adds one
 * group of rows built from the response. The adapter draws each row with a group or person icon,
 * an unread badge and a formatted time, and a placeholder row for empty groups; context-menu
 * choices act on the long-pressed child.
 */
package com.syrinor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.Task;

public class Talkrooms extends GroupedListActivity<Main> implements OnItemLongClickListener {

	private Task<?> mLoadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content);

		String[] from = new String[] { "name", "message" };
		registerForContextMenu();

		final GroupedListActivity.Adapter adapter = new GroupedListActivity<Main>.Adapter(
				R.layout.list_group, R.layout.talkroom_item, from) {
			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				final PGObject map = getChild(groupPosition, childPosition);
				final View view;
				if(map != null) {
					// The icon is chosen per row from is_group and set before the base adapter
					// builds the row view.
					setIcon( map.getBoolean("is_group") ? R.drawable.ic_people : R.drawable.ic_person );
					RelativeLayout layout = (RelativeLayout) (view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent));
					// Layouts tagged "empty" are returned as the base adapter built them, without
					// the count, colour or time.
					if (!"empty".equals(layout.getTag())) {
						boolean unknown = (Boolean) map.get("unknown");
						TextView v = (TextView) layout.findViewById(android.R.id.text2);
						v.setTextColor( unknown?Color.GRAY:getResources().getColor(R.color.orange) );

						v = (TextView) layout.findViewById(R.id.count);
						long  count = map.getLong("news");
						// INVISIBLE rather than GONE keeps the badge's space, so the row layout
						// does not shift when the count is zero.
						if( count == 0 ) {
							v.setVisibility(View.INVISIBLE);
						} else {
							v.setText(Long.toString(count));
							v.setVisibility(View.VISIBLE);
						}

						String time = (String)map.get("time");
						// On ParseException the time view keeps its old text, which may come from
						// a recycled convertView.
						try {
							time = Util.stamp2simpleTime(time);
							v = (TextView) layout.findViewById(R.id.time);
							v.setText( time );
						} catch(ParseException e){
							e.printStackTrace();
						}
					}
				} else {
					// A null child gets the placeholder row instead of a talk-room row.
					view = getEmptyView(groupPosition);
				}
				return view;
			}
			@Override
			protected View getEmptyView(int groupPosition) {
				RelativeLayout layout = (RelativeLayout)super.getEmptyView(groupPosition);
				layout.findViewById(android.R.id.text1).setVisibility(View.GONE);
				TextView text = (TextView)layout.findViewById(android.R.id.text2);
				text.setText(R.string.message_no_talkers);
				return layout;
			}
			@Override
			protected long getObjectId(PGObject map) {
				// A room with exactly one talker is identified by that talker's id, e.g. talkers
				// [{id:42}] gives 42; zero or several talkers give 0.
				JSONArray talkers = (JSONArray)map.get("talkers");
				return talkers.length()==1 ? talkers.optJSONObject(0).optLong("id") : 0;
			}
			@Override
			protected boolean hasEmptyView(int groupPosition) { return true; }
		};
		adapter.setIcon( R.drawable.ic_person );
		setListAdapter( adapter );
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so only ids for which isGroup is false go on to
		// the context menu.
		return isGroup(id);
	}
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning true swallows group clicks, so the list never collapses or expands a group on
		// tap.
		return true;
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		PGObject data = mAdapter.getChild(groupPosition, childPosition);
		enterTalkroom(data);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Item ids reuse the string resource ids, so onMenuItemSelected can switch on the same
		// constants.
		menu.add(Menu.NONE, R.string.enter_talkroom, Menu.NONE, R.string.enter_talkroom);
		menu.add(Menu.NONE, R.string.block, Menu.NONE, R.string.block);
		menu.add(Menu.NONE, R.string.exit, Menu.NONE, R.string.exit);
		menu.setHeaderTitle(R.string.select_task);
	}
	@Override
	public boolean onMenuItemSelected(final int featureId, MenuItem item) {
		switch (featureId) {
		// Only context-menu selections are handled here; every other feature goes to the
		// superclass.
		case Window.FEATURE_CONTEXT_MENU:
			final ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
			final PGObject child = getChild( info.packedPosition );
			switch (item.getItemId()) {
			case R.string.enter_talkroom:
				enterTalkroom( child );
				break;
			case R.string.block:
				// Blocks the id of the room's first talker, stored as "talker" by
				// LoadTask.onResponse.
				util.setBlockUser(child.getLong("talker"), true);
				break;
			case R.string.exit:
				// Leaving asks for confirmation first; on the positive button the row is removed
				// in onPreExecute, before the leave request to TalkRoom/<id>/leave is sent.
				am.new Confirm() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == AlertDialog.BUTTON_POSITIVE) {
							PGObject params = new PGObject("id", Util.userId);
							util.new PostTask(params) {
								@Override protected void onPreExecute() {
									List data = childData.get(getGroupPosition(info.packedPosition));
									data.remove( child );
									mAdapter.notifyDataSetChanged();
								}
							}.execute("TalkRoom/",child.get("id"),"/leave");
						}
					}}.setMessage(R.string.message_exit_talk_room).show();
				return true;
			}
			return false;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	@Override
	protected void onResume() {
		super.onResume();
		if( Util.userId > 0 ) {
			// The constructor clears the list at once, even if run then returns because another
			// load is registered.
			new LoadTask().run();
		}
	}
	private void enterTalkroom(final PGObject data) {
		Talk_.intent(Talkrooms.this).id(data.getLong("id")).start();
	}
	public class LoadTask extends Util.RequestTask implements Runnable {
		public LoadTask() {
			// The qualified super call binds this inner RequestTask to the activity's util
			// instance.
			Talkrooms.this.util.super();
			synchronized(mAdapter) {
				clearData();
				mAdapter.notifyDataSetInvalidated();
			}
		}
		@Override
		public void onClose() {
			super.onClose();
			synchronized(mAdapter) {
				// Clears the slot only if this task still owns it, so a newer registered load is
				// not dropped.
				if(mLoadTask==this)mLoadTask=null;
			}
		}
		@Override
		protected void onResponse(JSONObject response) {
			JSONArray talkrooms = response.optJSONArray("data");
			final int len = talkrooms.length();
			List<PGObject> children = new ArrayList<PGObject>();
			for(int i=0; i < len; ++i) {
				JSONObject obj = talkrooms.optJSONObject(i);
				PGObject map = new PGObject(obj);

				JSONArray talkers = obj.optJSONArray("talkers");
				// Only the first talker supplies the row's name and the "talker" id used for
				// blocking.
				JSONObject talker = talkers.optJSONObject(0);

				if( talker != null ) {
					map.put("talker", talker.optLong("id"));
					map.put("name", talker.optString("name"));
				}
				children.add(map);
			}
			// Every room goes into a single group titled with the message_list string.
			addGroup( getString(R.string.message_list), children );
			notifyDataSetChanged();
		}
		public void run() {
			synchronized(mAdapter) {
				// Checked and set under the same mAdapter lock that onClose uses, so a second run
				// while a load is pending returns without a request.
				if(mLoadTask != null) return;
				mLoadTask = this;
				mAdapter.notifyDataSetInvalidated();
			}
			execute("User/talkrooms");
		}
	}
}
