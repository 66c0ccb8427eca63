/*
 * Shows one chat room as messages grouped by day, and sends text and stickers to it. Messages live
 * in groups, a TreeMap from day to Group, and each Group is itself a TreeMap from timestamp to
 * message JSON; the Adapter reaches both maps by walking them in key order. Opening or reusing the
 * screen clears that state, finds the room id (asking the server for the talker's room when id is
 * 0), loads room info in initRoomInfo, and then LoadTask fetches messages newer than strLast.
 * Scrolling to the top fetches older pages through viewMoreTask. While resumed, the activity binds
 * GCMIntentService and reloads when a push names this room.
 */
package com.syrinor.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScaleableEdit;
import android.widget.SpannableView;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.GCMIntentService;
import com.syrinor.MessageView;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.ProfileDialog;
import com.syrinor.dialog.ReportDialog;
import com.syrinor.gcm.IMessageConnection;
import com.syrinor.gcm.IReceiver;
import com.syrinor.talk.Emoticon;
import com.syrinor.talk.EmoticonManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import roboguice.activity.RoboExpandableListActivity;
import syrinor.java.Invoker;

@EActivity(R.layout.talk)
public class Talk extends RoboExpandableListActivity implements EmoticonManager.EmoticonClickListener, View.OnClickListener, AbsListView.OnScrollListener, ServiceConnection {
	/**
	 * Set on a message JSON once its fade-in has played, so a recycled row showing the same
	 * message does not fade in again.
	 */
	public static final String KEY_ANIMATED = "animated";
	private final static int MENU_EXIT = Menu.FIRST;
	/**
	 * afterViews builds one key-to-icon entry per emoticon for each locale listed here.
	 */
	private final static String[] locales = new String[] { "en", "ko" };

	public final ActivityManager am = new ActivityManager(this);
	public final Util util = new Util(am);

	/**
	 * Top row that invites loading older messages; it is removed once no older page remains and is
	 * re-added when a new intent resets the room.
	 */
	private RelativeLayout header;

	private Adapter mAdapter;

	/**
	 * Room id; 0 means no room is known yet, and one is looked up or created for talker.
	 */
	@Extra long id;
	@Extra long talker;
	@Extra String talkerName;
	@ViewById(android.R.id.edit) ScaleableEdit msgBox;
	@ViewById(R.id.send) View btnSend;
	@ViewById(R.id.btn_title_left) View btnReport;

	/**
	 * Time of the last message from the newest load; LoadTask asks only for messages after it, and
	 * a blank value fetches the latest page.
	 */
	private String strLast;

	/**
	 * In-flight fetch of older messages, or null when none is running.
	 */
	private Util.RequestTask viewMoreTask;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Restores the user id after the process is recreated; with no saved state icicle is null,
		// the exception is caught and userId is left as it was.
		try {
			if (Util.userId == 0)
				Util.userId = icicle.getLong("userId");
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void setContentView(int layoutResId) {
		Window win = getWindow();
		// The custom title feature has to be requested before the content view is set, and its
		// layout can only be applied after.
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);

		super.setContentView(layoutResId);
		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
	}

	@AfterViews void afterViews() {
		ExpandableListView listView = getExpandableListView();

		header = am.inflate(R.layout.list_footer);
		TextView tv = (TextView)header.findViewById(android.R.id.text1);
		tv.setVisibility(View.GONE);
		tv = (TextView)header.findViewById(android.R.id.text2);
		tv.setText(R.string.watch_pre_talk);
		// Added before setListAdapter, which older platform versions require for header views.
		listView.addHeaderView(header);

		mAdapter = new Adapter();
		setListAdapter(mAdapter);
		listView.setOnScrollListener(this);

		emoticonManager = (EmoticonManager)findViewById(R.id.emoticonManager);
		emoticonManager.setEmoticonClickListener(this);
		am.findViewById(R.id.send).setOnClickListener(this);
		msgBox.setSelectAllOnFocus(true);
		msgBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Send is enabled only while the box holds any text; whitespace alone still
				// enables it, but sendMessage trims such input and drops it.
				btnSend.setEnabled(!msgBox.getText().toString().equals(""));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btnReport.setBackgroundResource(R.drawable.sel_btn_siren);
		btnReport.setVisibility(View.VISIBLE);
		// The report button opens this context menu (see onClick), which offers block and report.
		registerForContextMenu(btnReport);

		int[] emoticons = emoticonManager.emoticonAdapter.icons;
		final String[] emoticonNames = emoticonManager.emoticonAdapter.names;
		this.emoticons = new ArrayList<Map.Entry<String,Drawable>>();

		// For each locale, a context with that locale resolves the emoticon_<name> strings, so the
		// list holds one entry per icon per locale: for example, 10 icons give 20 entries, the
		// English ones first.
		for (String locale : locales) {
			Configuration conf = new Configuration(getResources().getConfiguration());
			conf.locale = new Locale(locale);
			Resources res = createConfigurationContext(conf).getResources();

			for (int i = 0; i < emoticons.length; i++) {
				// This local id shadows the room id field only inside the loop.
				int id = am.getResourceId("emoticon_" + emoticonNames[i], "string");
				final String key = res.getString(id);
				final int icon = emoticons[i];
				// Entries are read-only: setValue ignores its argument and returns null, and
				// getValue looks the drawable up again on each call.
				this.emoticons.add(new Map.Entry<String, Drawable>() {
					@Override
					public String getKey() {
						return key;
					}

					@Override
					public Drawable getValue() {
						return getResources().getDrawable(icon);
					}

					@Override
					public Drawable setValue(Drawable object) {
						return null;
					}
				});
			}
		}

		// Runs the same room setup as a later new intent, so a first open and a reuse follow one
		// path.
		onNewIntent(getIntent());
	}

	public void onBackPressed() {
		// Back closes an open emoticon pane first and leaves the screen only when no pane is
		// showing.
		if (emoticonManager.isShown())
			emoticonManager.hidePane();

		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			if (emoticonManager.isShown())
				emoticonManager.hidePane();

			send();
			break;

		case R.id.btn_title_left:
			btnReport.showContextMenu();
			break;

		case R.id.btn_add:
			// A non-negative value is shown through message_add_to_friends_limit and hides the
			// add-friend bar; a negative one shows the maximum-reached alert instead.
			util.new PostTask(null) {
				@Override
				protected void onResponse(JSONObject json) {
					int value = json.optInt("value");
					if (value >= 0) {
						am.makeToast(am.getString(R.string.message_add_to_friends_limit, value)).show();
						topLayoutSetVisibility(false);

					} else
						am.alertWithMessage(R.string.message_add_to_friends_max).setIcon(R.drawable.emoticon_sorry).show();
				}
			}.setButton(v).execute("User/", talker, "/friends");
			break;

		case R.id.btn_emoticons:
			emoticonManager.togglePane();
			break;

		case R.id.btn_block:
			util.setBlockUser(talker, true);
			break;

		case R.id.btn_report:
			reportUser();
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Message text views offer copy, and the report button offers block and report; any other
		// view gets only the header title.
		switch (v.getId()) {
		case android.R.id.text1:
		case android.R.id.text2:
			menu.add(0, R.string.copy, 0, R.string.copy);
			break;

		case R.id.btn_title_left:
			menu.add(0, R.string.block, 0, R.string.block);
			menu.add(0, R.string.report, 0, R.string.report);
			break;
		}
		menu.setHeaderTitle(R.string.select_task);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_EXIT, 0, R.string.exit);
		return true;
	}

	@Override
	public void onEmoticonClick(Emoticon emoticon) {
		// app resource ids are inline emoticons, anything else is sent as a sticker
		if (emoticon.id > 0x7f000000) {
			// Inline emoticons are only inserted into the box and go out with the next typed
			// message.
			msgBox.appendImage(emoticon.name, getResources().getDrawable(emoticon.id));

		} else {
			PGObject sticker = new PGObject();
			sticker.put("sticker", emoticon.id);
			sticker.put("message", emoticon.name);
			// start reads id when it is called, so when a room has to be created first, the post
			// goes to the newly returned id.
			final Util.RequestTask task = util.new PostTask(sticker) {
				@Override
				protected void onResponse(JSONObject json) {
					new LoadTask().run();
				}

				@Override
				public Util.RequestTask start() {
					execute("TalkRoom/", id, "/messages");
					return this;
				};
			};

			// With no room yet, one is created for talker, and the sticker is posted from that
			// response.
			if (id <= 0) {
				PGObject params = new PGObject("talker", talker);
				util.new PostTask(params) {
					@Override
					protected void onResponse(JSONObject json) {
						id = json.optLong("id");
						task.start();
					}
				}.execute("User/talkrooms");

			} else {
				task.start();
				// Returning here means the log below runs only for inline emoticons and for the
				// room-creation path.
				return;
			}
		}
		Util.log(getClass(), "emoticon: sid=0x%h, name=%s", emoticon.id, emoticon.name);
	}

	/**
	 * Applies room info. For a one-to-one room, the participant who is not the user becomes talker
	 * and sets the title, and the add-friend bar shows only when is_friend is false (a missing
	 * flag hides it). For a group, the title is the room name and an icon row lists every
	 * participant. In both cases mTalkers maps each participant id to its JSON, which getChildView
	 * uses for names and pictures.
	 */
	public void onFinishTask(JSONObject json) {
		JSONArray talkers = json.optJSONArray("talkers");
		// With no talkers the title, bars and mTalkers are left as they are.
		if (Util.isEmpty(talkers))
			return;

		int len = talkers.length();
		LinearLayout talkersBar = (LinearLayout)findViewById(R.id.talkers_bar);
		if (talkersBar != null) talkersBar.setVisibility(View.GONE);

		if (!json.optBoolean("is_group")) {
			topLayoutSetVisibility(!json.optBoolean("is_friend", true));

			for (int i = 0; i < len; i++) {
				JSONObject utalker = talkers.optJSONObject(i);
				long tid = utalker.optLong("id");
				String tname = utalker.optString("name");
				if (tid != Util.userId) {
					talker = tid;
					setTitle(tname);
				}

				String blockMsg = utalker.optString("block_msg");
				mTalkers.put(tid, utalker);

				// A participant whose block_msg is "block all" closes the room with a toast, and
				// entries after that one are not read.
				if ("block all".equals(blockMsg)) {
					Toast.makeText(this, getString(R.string.message_block_status, tname, getString(R.string.status_blockAll)), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}

		} else {
			setTitle(json.optString("name", getString(R.string.group_chatting)));
			if (talkersBar != null) {
				talkersBar.setVisibility(View.VISIBLE);
				LayoutInflater inflater = getLayoutInflater();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				final float scale = getResources().getDisplayMetrics().density;
				// 4 dp in pixels: at a density of 2.0 that gives 8 px on each side.
				int margin = (int)(4 * scale);
				params.setMargins(margin, margin, margin, margin);

				for (int i = 0; i < len; i++) {
					JSONObject utalker = talkers.optJSONObject(i);
					String ficon = utalker.optString("picture");
					View view = inflater.inflate(R.layout.user_icon, null);
					util.loadIcon(view, ficon, R.drawable.ic_person);
					talkersBar.addView(view, params);

					long tid = utalker.optLong("id");
					mTalkers.put(tid, utalker);
				}
			}
		}
	}

	private void topLayoutSetVisibility(boolean visible) {
		View view = findViewById(R.id.layout_top);
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (featureId) {
		case Window.FEATURE_OPTIONS_PANEL:
			// Exit asks for confirmation, posts a leave request for the current user, and finishes
			// only once the server has answered.
			switch (item.getItemId()) {
			case MENU_EXIT:
				am.new Confirm() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							PGObject params = new PGObject("id", Util.userId);
							util.new PostTask(params) {
								@Override
								protected void onResponse(JSONObject json) {
									finish();
								}
							}.setProgressDialog(am.progressDialog()).execute("TalkRoom/", id, "/leave");
						}
					}
				}.setMessage(R.string.message_exit_talk_room).show();
				return true;
			}
			// Any options item counts as handled, including ones without a case here.
			return true;

		case Window.FEATURE_CONTEXT_MENU:
			switch (item.getItemId()) {
			case R.string.copy:
				// Copy places the text of the SpannableView passed as the menu info on the
				// clipboard.
				SpannableView view = (SpannableView)item.getMenuInfo();
				ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				clip.setText(view.getText());
				break;

			case R.string.block:
				util.setBlockUser(talker, true);
				break;

			case R.string.report:
				reportUser();
				break;
			}
			return true;
		}

		// Menus other than the options panel and context menus are left to the platform.
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Util.log(getClass(), "onNewIntent. idRoom: %d", id);
		setIntent(intent);
		// The room is shown as on a first open: the messages, newest time and paging state of the
		// room shown before go.
		groups.clear();
		strLast = null;
		canViewMore = true;
		ExpandableListView lv = getExpandableListView();
		// The header may have been removed when an earlier room ran out of older pages.
		if (lv.getHeaderViewsCount() == 0)
			lv.addHeaderView(header);
		notifyDataSetChanged();
		// With no room id, the title comes from the talkerName extra until room info arrives, and
		// the talker's room is requested; a failure only drops the header and leaves the room
		// empty.
		if (id == 0) {
			setTitle(talkerName);
			final String link = String.format("User/%d/talkroom", talker);
			util.new RequestTask() {
				public void onException(Throwable error) {
					super.onException(error);
					getExpandableListView().removeHeaderView(header);
				}

				protected void onResponse(JSONObject json) {
					id = json.optLong("id");
					initRoomInfo();
				}
			}.setHandling(Util.Handling.HANDLING_NONE).execute(link);

		} else {
			initRoomInfo();
		}
	}

	@Override
	protected void onPause() {
		// Pairs with bindService in onResume, so push messages reach this screen only while it is
		// in the foreground: its receiver is taken back from the service, which outlives the binding.
		try {
			if (conn != null)
				conn.setReceiver(null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also fetches messages that arrived while the screen was paused, starting after strLast.
		bindService(new Intent(this, GCMIntentService.class), this, BIND_AUTO_CREATE);
		new LoadTask().run();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The sticker pane's store tab starts the store with 240; it may have added groups.
		if (requestCode == StickerStore.REQUEST_START_STICKER_STORE)
			emoticonManager.refreshGroupTab();
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("userId", Util.userId);
	}

	/**
	 * First visible flat position from the last onScroll; 0 means the header row is at the top.
	 */
	private int iFirstVisibleItem;
	/**
	 * Whether the last row was visible at the previous scroll callback.
	 */
	private boolean bLastIsVisible = true;
	private int iScrollState = SCROLL_STATE_IDLE;

	@Override
	public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		iFirstVisibleItem = firstVisibleItem;
		// 마지막 아이템이 보이면 IME가 나타났다 사라지더라도 마지막 아이템이 보이게 한다.
		boolean lastIsVisible = firstVisibleItem + visibleItemCount == totalItemCount;

		// When the last row was visible, has just stopped being visible, and no scroll is under
		// way (as when the list shrinks for the keyboard), the jump back to the end is posted;
		// bLastIsVisible stays true, so this repeats until the end is visible again.
		if (bLastIsVisible && !lastIsVisible && iScrollState == SCROLL_STATE_IDLE) {
			view.postDelayed(new Runnable() {
				@Override public void run() {
					Util.showLastItem((ExpandableListView)view);
				}
			}, 1);

		} else {
			bLastIsVisible = lastIsVisible;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		iScrollState = scrollState;

		// Paging starts only once scrolling stops with the top row in view, and uses the oldest
		// message, which is the first child of the first day group.
		if (scrollState == SCROLL_STATE_IDLE && iFirstVisibleItem == 0) {
			Group group = mAdapter.getGroup(0);
			if (group != null) {
				final JSONObject first = group.getChild(0);
				if (first != null) {
					// A non-null viewMoreTask blocks overlapping fetches. It is cleared in
					// onResponse, or in onException when the fetch fails.
					if (canViewMore && viewMoreTask == null) {
						Util.log(getClass(), "viewMoreTask will start.");
						viewMoreTask = util.new RequestTask() {
							@Override
							public void onException(Throwable t) {
								super.onException(t);
								viewMoreTask = null;
							}

							@Override
							protected void onResponse(JSONObject json) {
								JSONArray messages = json.optJSONArray("data");
								int len = messages.length();
								Util.log(getClass(), "viewMore: %d", len);
								ExpandableListView lv = getExpandableListView();
								// Target position of the message that was on top, so the view does
								// not jump: one header row, plus one header per day group up to
								// and including the old first group, plus len new rows. For
								// example, 30 messages that bring one new day land the old first
								// message at 30 + 3 = 33.
								int groupCnt = 2;
								// A page shorter than 30 is taken as the last one, so the header
								// goes and one fewer row comes before the old first message.
								if (len < 30) {
									groupCnt--;
									canViewMore = false;
									lv.removeHeaderView(header);
								}

								for (int i = 0; i < len; i++) {
									JSONObject message = messages.optJSONObject(i);
									Group group = getMessageGroup(message);

									// A group is still empty only when this pass has just created
									// it, so each new day is counted once.
									if (group.isEmpty())
										groupCnt++;

									addMessage(group, message);
								}
								notifyDataSetChanged();
								lv.setSelectionFromTop(len + groupCnt, 0);
								viewMoreTask = null;
							}
						};
						try {
							// The date parameter is the encoded time of the oldest shown message,
							// which asks the server for messages before it.
							viewMoreTask.execute("TalkRoom/", id, "/messages?date=",
									URLEncoder.encode(first.optString("time"), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private IMessageConnection conn;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		conn = (IMessageConnection)service;
		try {
			conn.setReceiver(new IReceiver.Stub() {
				@Override
				public boolean receiveMessage(Intent intent) throws RemoteException {
					String sid = intent.getStringExtra("id");
					// Long.parseLong throws on a missing or non-numeric id extra; pushes for other
					// rooms return false without reloading.
					long id = Long.parseLong(sid);
					if (id != Talk.this.id)
						return false;

					new LoadTask().run();
					return true;
				}
			});

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		try {
			conn.setReceiver(null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		conn = null;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		((TextView)am.findViewById(android.R.id.title)).setText(title);
	}

	/**
	 * Stores the message in its day group under the parsed timestamp, so messages sort by time and
	 * a message with the same timestamp replaces the one already there. If the time cannot be
	 * parsed, the exception is logged and the message is not stored.
	 */
	private void addMessage(Group group, JSONObject message) {
		String time = message.optString("time");
		String msg = message.optString("message");

		try {
			// Writing back optString's result turns a missing message into an empty string.
			message.put("message", msg);
			group.put(Util.parseStamp(time), message);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		// When Main is not at the bottom of this task, it is started with the intro skipped so
		// that leaving the room lands there.
		if (!am.isBaseActivity(new ComponentName(this, Main_.class)))
			Main_.intent(this).skipIntro(true).start();

		super.finish();
	}

	private Group getMessageGroup(JSONObject message) {
		String sdate = message.optString("time");
		Group group = null;
		try {
			// parse reads only the leading year-month-day, so every time on the same local day
			// maps to the same midnight key; the method returns null when even that fails.
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(sdate);
			group = groups.get(date);
			if (group == null) {
				group = new Group(date);
				groups.put(date, group);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return group;
	}

	/**
	 * Days are kept oldest first, and the adapter's group positions follow this order.
	 */
	private TreeMap<Date, Group> groups = new TreeMap<Date, Group>();
	/**
	 * Participant JSON by user id, filled from room info.
	 */
	private HashMap<Long, JSONObject> mTalkers = new HashMap<Long, JSONObject>();

	private EmoticonManager emoticonManager;
	public ArrayList<Map.Entry<String, Drawable>> emoticons;

	/**
	 * Cleared once a page shorter than 30 shows there is no older history.
	 */
	private boolean canViewMore = true;

	/**
	 * Group and child positions are turned into keys by walking the maps in order, so each lookup
	 * costs time that grows with the number of days or messages.
	 */
	private class Adapter extends BaseExpandableListAdapter {
		@Override
		public JSONObject getChild(int groupPosition, int childPosition) {
			return getGroup(groupPosition).getChild(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which is consistent with hasStableIds returning false.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return getGroup(groupPosition).size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			JSONObject json = getChild(groupPosition, childPosition);
			// Reuses the recycled row when one is given, and re-initialises it from this message's
			// JSON.
			MessageView view = (MessageView)(convertView == null ? am.inflate(R.layout.message) : convertView);
			view.init(json);

			JSONObject utalker = null;
			// Only messages from others look up a sender, which supplies the name, the picture and
			// a profile dialog on tapping the icon.
			if (view.me == false && mTalkers != null)
				utalker = mTalkers.get(view.talkerId);

			if (utalker != null) {
				view.nameView.setText(utalker.optString("name"));
				String ficon = utalker.optString("picture");
				util.loadIcon(view.icon, ficon, R.drawable.ic_person);

				final PGObject objTalker = new PGObject(utalker);
				am.new OnClickListener(view.icon) {
					@Override
					public void onClick(View v) {
						new ProfileDialog(Talk.this, objTalker).show();
					}
				};
			}
			// isNull is true while the key is absent, so each incoming message fades in only the
			// first time it is bound.
			if (!view.me && json.isNull(KEY_ANIMATED)) {
				view.setAnimation(AnimationUtils.loadAnimation(Talk.this, android.R.anim.fade_in));

				try {
					json.put(KEY_ANIMATED, true);
				} catch (JSONException e) { }
			}
			return view;
		}

		@Override
		public Group getGroup(int groupPosition) {
			Set<Date> keys = groups.keySet();
			Iterator<Date> dates = keys.iterator();
			Date date = null;
			for (int i = 0; i <= groupPosition; i++) {
				if (dates.hasNext() == false)
					return null;

				date = dates.next();
			}
			return groups.get(date);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Reuses the recycled TextView and styles only a new one; the label uses dayFormat for
			// dates in the current year and dateFormat for any other year.
			TextView tv = (TextView)convertView;
			if (tv == null) {
				tv = new TextView(Talk.this);
				tv.setBackgroundResource(R.drawable.bar_talk);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.WHITE);
			}
			Group group = getGroup(groupPosition);
			Date date = group == null ? null : group.date;
			if (date != null) {
				Date today = new Date();
				if (date.getYear() == today.getYear())
					tv.setText(Util.dayFormat.format(date));
				else
					tv.setText(Util.dateFormat.format(date));
			}
			return tv;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			// Any group the user collapses is expanded again at once, so every day stays open.
			getExpandableListView().expandGroup(groupPosition);
		};
	};

	/**
	 * One day's messages, keyed by their full timestamps; date is the day key under which it sits
	 * in groups.
	 */
	private static class Group extends TreeMap<Date, JSONObject> {
		private static final long serialVersionUID = 1L;

		Date date;

		Group(Date date) {
			this.date = date;
		}

		/**
		 * Same ordered walk as Adapter.getGroup, returning null when childPosition is past the
		 * last message.
		 */
		public JSONObject getChild(int childPosition) {
			Set<Date> keys = keySet();
			Iterator<Date> dates = keys.iterator();
			Date date = null;
			for (int i = 0; i <= childPosition; i++) {
				if (dates.hasNext() == false)
					return null;

				date = dates.next();
			}
			return get(date);
		}
	}

	/**
	 * Fetches messages newer than strLast and appends them; a new instance is created for each
	 * load.
	 */
	class LoadTask extends Util.RequestTask implements Runnable {
		LoadTask() {
			util.super();
		}

		protected void onResponse(JSONObject json) {
			JSONArray messages = json.optJSONArray("data");
			int len = messages.length();
			Util.log(getClass(), "LoadTask. len: %d", len);
			ExpandableListView lv = getExpandableListView();
			// Only a first load into an empty room can end paging here: fewer than 30 messages
			// means there is no older history.
			if (mAdapter.getGroupCount() == 0 && len < 30) {
				canViewMore = false;
				lv.removeHeaderView(header);
			}

			for (int i = 0; i < len; i++) {
				// json is reused for each message, so after the loop it holds the last message and
				// strLast takes that message's time. With no messages it is still the response
				// object, and a missing time gives "", which run treats as having no cursor.
				json = messages.optJSONObject(i);
				Group group = getMessageGroup(json);
				addMessage(group, json);
			}
			strLast = json.optString("time");
			Util.log(getClass(), "strLast: %s", strLast);
			notifyDataSetChanged();
			Util.showLastItem(lv);
		}

		@Override public void run() {
			String link = null;
			// Without a cursor, the latest page is requested; otherwise only messages after the
			// encoded strLast.
			if (StringUtils.isBlank(strLast))
				link = String.format("TalkRoom/%d/messages?talker=%d", id, Util.userId);
			else
				try {
					link = String.format("TalkRoom/%d/messages?talker=%d&last=%s", id, Util.userId, URLEncoder.encode(strLast, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			execute(link);
		}
	}

	/**
	 * Loads room info with a progress dialog, applies it, and only then loads messages, so
	 * mTalkers is filled before rows are bound.
	 */
	private void initRoomInfo() {
		util.new RequestTask(am.progressDialog()) {
			protected void onResponse(JSONObject json) {
				onFinishTask(json);
				new LoadTask().run();
			}
		}.execute("TalkRoom/", id);
	}

	/**
	 * Expands every group after each change, because new day groups would otherwise start
	 * collapsed and hide their messages.
	 */
	protected void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
		ExpandableListView lv = getExpandableListView();
		for (int i = 0; i < groups.size(); i++)
			lv.expandGroup(i);
	}

	private void reportUser() {
		// The report carries both the room id and the other participant.
		PGObject map = new PGObject("id", id);
		map.put("whom", talker);
		new ReportDialog(this, map).show();
	}

	/**
	 * Without a room, one is created for talker and the message is sent after. talker stays the
	 * other participant, whom block, report and add friend act on. Nothing happens if both are 0.
	 */
	private synchronized void send() {
		if (id == 0) {
			if (talker == 0) return;

			PGObject params = new PGObject("talker", talker);
			util.new PostTask(params) {
				@Override
				protected void onResponse(JSONObject json) {
					// A returned id of 0 leaves the room unset and shows an error instead of
					// sending.
					id = json.optLong("id");

					if (id == 0)
						am.showErrorMessage(R.string.error_fail_to_request_talk);
					else {
						sendMessage();
					}
				}
			}.setButton(btnSend).execute("User/talkrooms");

		} else
			sendMessage();
	}

	private void sendMessage() {
		// Trimmed text that turns out empty is dropped; otherwise the box is cleared before the
		// request goes out.
		String msg = msgBox.getText().toString().trim();
		if (msg.length() == 0)
			return;

		msgBox.setText("");
		sendMessage(msg);
	}

	private void sendMessage(final String text) {
		// Placeholder footer row showing "sending" until the server answers; it is not part of
		// groups.
		final MessageView message = am.inflate(R.layout.message);
		message.init(Util.userId).setText(text);
		message.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		final TextView tv = (TextView)message.findViewById(R.id.time);
		tv.setText(R.string.sending);
		final ExpandableListView lv = getExpandableListView();
		lv.addFooterView(message);
		Util.showLastItem(lv);

		PGObject params = new PGObject("message", text);
		util.new PostTask(params) {
			@Override
			public void onException(Throwable error) {
				super.onException(error);
				String msg = error.getMessage();
				// Only a JSONException whose message differs from the generic request failure gets
				// an alert; every failure marks the row in red.
				if (error instanceof JSONException && msg != null && !getString(R.string.error_fail_to_request).equals(msg))
					am.alertWithMessage(msg).setIcon(R.drawable.emoticon_sorry).show();

				tv.setText(R.string.sending_fail);
				tv.setTextColor(Color.RED);
				message.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a failed row removes it and sends the same text again with a new
						// placeholder.
						lv.removeFooterView(message);
						sendMessage(text);
					}
				});
			}

			@Override
			protected void onResponse(JSONObject json) {
				// On success the placeholder is replaced by the stored message, filed in its day
				// group like any loaded one.
				lv.removeFooterView(message);
				Group group = getMessageGroup(json);
				addMessage(group, json);
				notifyDataSetChanged();
				Util.showLastItem(lv);
			}
		}.setHandling(Util.Handling.HANDLING_NONE).execute("TalkRoom/", id, "/messages");
	}
}
