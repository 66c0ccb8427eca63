/*
 * A pane, laid out from talk_emoticons, with a horizontal strip of group tabs above a grid of
 * emoticons. The inner EmoticonTabAdapter loads the sticker groups, puts the built-in group first
 * and a sticker-store tab last, and restores the last checked tab from shared preferences.
 * Checking a tab passes its index and group id to EmoticonAdapter, which fills the grid. Grid taps
 * go to the registered EmoticonClickListener, and inside a Talk activity the pane swaps places
 * with the title bar.
 */
package com.syrinor.talk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollRadio;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioView;
import android.widget.RelativeLayout;
import android.widget.ScaleableView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.activity.StickerStore;
import com.syrinor.activity.StickerStore_;
import com.syrinor.activity.Talk;

import syrinor.android.ActivityManager;
import syrinor.android.InjectById;
import syrinor.android.ViewManager;

public class EmoticonManager extends LinearLayout implements AdapterView.OnItemClickListener {
	@InjectById(R.id.emoticon_tab_group)
	HorizontalScrollRadio tabGroup;
	
	@InjectById(R.id.emoticons)
	GridView emoticonGrid;
	
	@InjectById(R.id.empty)
	RelativeLayout empty;
	
	private static final int STICKER_GROUP_WIDTH = 60;
	
	private EmoticonTabAdapter emoticonTabAdapter;
	
	private boolean isTalkRoom = false;
	
	@Inject
	ActivityManager am;
	
	@Inject
	public EmoticonAdapter emoticonAdapter;
	
	@Inject
	Util util;
	
	private EmoticonClickListener itemClickListener;
	
	private boolean isHideAfterClickSticker = true;
	
	public EmoticonManager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Must come first: the @InjectById views are used right after this.
		new ViewManager(this).inject(R.layout.talk_emoticons);
		emoticonGrid.setAdapter(emoticonAdapter);
		emoticonGrid.setOnItemClickListener(this);

		isTalkRoom = context instanceof Talk;
		
		// Created after injection because its constructor registers on tabGroup and starts loading
		// the groups.
		tabGroup.setAdapter(emoticonTabAdapter = new EmoticonTabAdapter());
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent == emoticonGrid && itemClickListener != null)
		{
			// With no listener set, or a view whose tag is not an Emoticon, the tap is ignored.
			Object data = view.getTag(R.id.data);
			if (data instanceof Emoticon)
			{				
				// The pane closes only for a tap under a tab after the first (the built-in
				// emoticons) and only when isHideAfterClickSticker is set. The listener is called
				// either way.
				if (tabGroup.getCheckedChildIndex() > 0 && isHideAfterClickSticker)
					hidePane();
				
				itemClickListener.onEmoticonClick((Emoticon) data);
			}
		}
	}
	
	public void hidePane() {
		// Does nothing when the pane is not shown, so the title container is restored only on a
		// real hide.
		if (isShown()) {
			setVisibility(GONE);
			if (isTalkRoom)
				am.getTitleContainer().setVisibility(View.VISIBLE);
		}
	}
	
	public void refreshGroupTab() {
		emoticonTabAdapter.fetchImages(true);
		tabGroup.post(new Runnable()
		{
			@Override
			public void run()
			{
				tabGroup.smoothScrollTo(0, 0);
			}
		});
	}
	
	private void selectTab(int index) {
		// The tab index doubles as EmoticonAdapter's group key, and the group id comes from that
		// tab's Emoticon.
		int numColumns = emoticonAdapter.determineNumColumns(index);
		emoticonGrid.setNumColumns(numColumns);
		emoticonGrid.setSelection(index);
		emoticonAdapter.setGroup(index, emoticonTabAdapter.getGroupId(index));
	}
	
	public void setEmoticonClickListener(EmoticonClickListener l) {
		itemClickListener = l;
	}
	
	public void setHideAfterClickSticker(boolean isHideAfterClickSticker) {
		this.isHideAfterClickSticker = isHideAfterClickSticker;
	}
	
	public void showPane() {
		setVisibility(VISIBLE);
		tabGroup.post(new Runnable()
		{
			@Override
			public void run()
			{
				int iGroup = emoticonTabAdapter.getIGroup();
				// Tabs are STICKER_GROUP_WIDTH dp wide, so the saved index times that width
				// reaches the tab. For example, index 3 scrolls to 180dp converted to pixels.
				tabGroup.smoothScrollTo(iGroup * util.toIntDIP(STICKER_GROUP_WIDTH), 0);
			}
		});
		if (isTalkRoom) {
			// Inside Talk, the parent of the title view is hidden while the pane shows, and
			// hidePane shows the title container again.
			View titleHolder = (View) am.findViewById(R.id.title).getParent();
			titleHolder.setVisibility(View.GONE);
		}
	}
	
	public boolean togglePane() {
		boolean shown = isShown();
		if (shown) {
			hidePane();
		}
		else {
			showPane();
		}
		// Returns whether the pane is shown after the call.
		return !shown;
	}
	
	/**
	 * Tab strip data: the server's sticker groups, with the built-in group inserted at index 0 and
	 * a store tab after them all.
	 */
	private class EmoticonTabAdapter extends RemoteImageAdapter {
		EmoticonTabAdapter() {
			super(util, true, true);
			tabGroup.setOnCheckedChangeListener(this, "onCheckedChange");
		}
		
		/** Tab icon view for a sticker group. */
		@Override
		protected View createView(int position)
		{
			ScaleableView view = new ScaleableView(getContext());
			view.setId(android.R.id.icon);
			view.setBackgroundResource(R.drawable.sel_tab_emoticon);
			view.setLayoutParams(
				new FrameLayout.LayoutParams(
					util.toIntDIP(STICKER_GROUP_WIDTH), util.toIntDIP(50)));
			view.setPadding(
				util.toIntDIP(18), util.toIntDIP(14),
				util.toIntDIP(18), util.toIntDIP(14));
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			
			return view;
		}
		
		@Override
		public int getCount()
		{
			// One extra position past the data holds the sticker-store tab.
			return super.getCount() + 1;
		}
		
		public int getGroupId(int position) {
			return getItem(position).groupid;
		}
		
		private int iGroup;
		public int getIGroup() {
			return iGroup;
		}
		
		@Override
		protected String getUrl(Emoticon item)
		{
			return item.url;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			// The last position is the store tab, which opens the sticker store for a result. It
			// is always inflated new, never recycled.
			if (position == super.getCount()) {
				view = am.inflate(R.layout.sticker_tab_store, parent);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						StickerStore_.intent(getContext()).startForResult(StickerStore.REQUEST_START_STICKER_STORE);
					}
				});
			} else {
				view = super.getView(position, convertView, parent);
				view.setLayoutParams(
					new LinearLayout.LayoutParams(
						util.toIntDIP(STICKER_GROUP_WIDTH), util.toIntDIP(50)));
			}
			return view;
		}

		@Override
		protected String getRequestPath()
		{
			return "Sticker/group";
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			
			// Every data change checks the saved tab index again, using 0 when none has been
			// saved.
			iGroup = am.getDefaultSharedPreferences().getInt("iStickerGroup", 0);
			tabGroup.check(iGroup);
		}

		public void onCheckedChange(RadioView radio, int value) {
			// A check on the store tab, whose value equals the data count, is ignored. Any other
			// value selects the tab and saves it as the index to restore.
			if (value < super.getCount()) {
				selectTab(value);
				SharedPreferences.Editor edit = am.getDefaultSharedPreferences().edit();
				edit.putInt("iStickerGroup", value);
				edit.commit();
				
				this.iGroup = value;
			}
		}
		
		/** The local emoticons' tab comes first, shown with the first one's image. */
		@Override
		protected void onFinishDataFetch() {
			// fetchImages runs this before notifyDataSetChanged, so the restored index already
			// counts this inserted tab. Its image is the first built-in emoticon, cached under
			// "emoticons", which is also the url given here.
			int icon = emoticonAdapter.icons[0];
			getImageCache().put("emoticons", getResources().getDrawable(icon));
			insert(new Emoticon(icon, "", "emoticons", EmoticonAdapter.GROUP_LOCAL_EMOTICONS), 0);
		}

		@Override
		protected void onExistData(boolean exist) {
			// Shows the grid when the server returned groups and the empty message otherwise.
			emoticonGrid.setVisibility(exist ? View.VISIBLE : View.GONE);
			empty.setVisibility(!exist ? View.VISIBLE : View.GONE);
			
			if (!exist) {
				empty.setBackgroundColor(getResources().getColor(R.color.lighter_gray_more));
				((TextView) empty.findViewById(android.R.id.text1))
					.setText(R.string.message_sticker_is_empty1);
				((TextView) empty.findViewById(android.R.id.text2))
					.setText(R.string.message_sticker_is_empty2);
			}
		}
	}
	
	public interface EmoticonClickListener {
		public void onEmoticonClick(Emoticon item);
	}
}
