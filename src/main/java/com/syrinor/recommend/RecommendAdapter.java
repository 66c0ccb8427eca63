/*
 * Binds the recommendation screen's grouped list: user rows with a badge, tags and a
 * latest-posting preview, plus two kinds of horizontally paged business-friend carousels, along
 * with the group headers, empty views and footers. getChildView picks the path by each item's
 * "type". Carousel rows are inflated fresh and handed to manageBusinessFriends or
 * manageBusinessFriendsMiddle, which wrap BizFriendAdapter or BizFriendMiddleAdapter. User rows go
 * through the base adapter and then managePosting. The public typeFindTag and typeFilter fields
 * are set from outside and read on every bind, so the list must be refreshed after they change.
 * The selected carousel page is written back into the first item of the data so a re-inflated
 * carousel opens on the same page.
 */
package com.syrinor.recommend;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrinor.ListPagerAdapter;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.activity.GroupedListActivity;
import com.syrinor.activity.Main;
import com.syrinor.activity.PostingItem;
import com.syrinor.activity.PostingPicture_;
import com.syrinor.activity.Recommend;
import com.syrinor.activity.RecommendMore_;
import com.syrinor.activity.SignupAndLogin;
import com.syrinor.activity.Storyroom_;
import com.syrinor.activity.VideoPlayer_;

import java.text.ParseException;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.ViewManager;

/**
 * Every click target it wires up sends a logged-out user (Util.userId == 0) to SignupAndLogin
 * instead of the normal action.
 */
public
class
RecommendAdapter extends GroupedListActivity<Main>.Adapter
{

	/**
	 * Owning activity; it supplies the activity manager and util, and handles profile,
	 * context-menu and result callbacks.
	 */
	private Recommend mRecommend = null;
	private ActivityManager am;
	private Util util;

	private int mVideoWidth  = 0;
	private int mVideoHeight = 0;

	/**
	 * Search mode and filter, read on every bind; they decide which header, empty view and footer
	 * appear and are forwarded to RecommendMore and MatchingTask.
	 */
	public long typeFindTag = syrinor.Util.TYPE_INTEREST;
	public long typeFilter;

	/**
	 * Last user-row view bound by getChildView, exposed through getItemView.
	 */
	private View itemView;

	/**
	 * ViewManager of the most recently inflated top business-friends carousel, replaced each time
	 * that row is bound.
	 */
	public ViewManager filterVM;

	public
	RecommendAdapter(Recommend activity)
	{
		// Hands the base adapter the group layout, the item layout and the two data keys "name"
		// and "greeting".
		activity.super(R.layout.recommend_list_group, R.layout.recommend_list_item, new String[]{ "name", "greeting" });

		mRecommend = activity;
		am = mRecommend.am;
		util = mRecommend.util;
	}

	/**
	 * Syncs the carousel's page dots and category tabs with section index. The section's first
	 * item holds its category id. preCount adds up page_count over the categories listed before
	 * that one, so index - preCount is the page within the category. Example: page_count values 2
	 * and 3, index 3, second category matches, preCount 2, dot 1 lit. The tab loop pairs tab i
	 * with bCategories i, so cLayout must hold exactly one tab per category, in order.
	 */
	private void
	changeIndex(final ViewManager vm, final LinearLayout pLayout, final LinearLayout cLayout, final int index, final Vector<Vector<PGObject>> bFriends, final Vector<PGObject> bCategories)
	{
		Util.log(getClass(), "changeIndex : " + index);
		int preCount = 0;
		for(PGObject category : bCategories)
		{
			long cid = category.getLong("cid");
			int pageCount = category.getInt("page_count");
			if(cid == bFriends.get(index).get(0).getLong("category"))
			{
				// Dots are rebuilt only when the category's page count differs from the current
				// number of dots. A single-page category ends with no dots at all.
				if(pageCount != pLayout.getChildCount())
				{
					pLayout.removeAllViews();
					if(pageCount > 1)
					{
						for(int j = 0 ; j < pageCount ; j++)
						{
							ImageView imgView = new ImageView(vm);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(util.toIntDIP(7), util.toIntDIP(7));
							lp.gravity = Gravity.CENTER;
							lp.setMargins(util.toIntDIP(3), 0, util.toIntDIP(3), 0);
							imgView.setLayoutParams(lp);
							pLayout.addView(imgView);
						}
					}
				}
				// Stops at the first match, so preCount keeps only the pages of earlier
				// categories. With no match it ends as the sum of all categories.
				break;
			}
			preCount += pageCount;
		}
		for(int i = 0 ; i < cLayout.getChildCount() ; i++)
		{
			TextView tv = (TextView)cLayout.getChildAt(i);
			if(bFriends.get(index).get(0).getLong("category") == bCategories.get(i).getLong("cid")) tv.setTextColor(Color.BLACK);
			else tv.setTextColor(mRecommend.getResources().getColor(R.color.lighter_gray_less));
		}
		// Stores the index in the first section's first item so a re-bound carousel reopens on
		// this section.
		bFriends.get(0).get(0).put("index", index);
		int count = pLayout.getChildCount();
		for(int i = 0; i < count; i++)
		{
			View bView = pLayout.getChildAt(i);
			bView.setBackgroundResource((i == index - preCount) ? R.drawable.index_on : R.drawable.index_off);
		}
	}

	/**
	 * Synchronized bind that picks a view by item type. Recycled views are kept only if they fit:
	 * RelativeLayout for users, LinearLayout for other items, and anything tagged "footer" is
	 * dropped. A null child falls back to the base view or a blank View.
	 */
	@Override	@SuppressWarnings("deprecation")	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public synchronized View
	getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
	{
		View result = null;

		final PGObject item = getChild(groupPosition, childPosition);
		if(item == null)
		{
			view = super.getChildView(groupPosition, childPosition, isLastChild, null, parent);
			result = syrinor.Util.ifNull(view, new View(mRecommend));
		}
		else
		{
			long type = item.getLong("type");
			// Regular and advertised users share the RelativeLayout user row. Every other type is
			// treated as a non-user item.
			boolean isUser = (type == syrinor.Util.TYPE_USER || type == syrinor.Util.TYPE_AD_USER);
			if(view != null)
			{
				if(view instanceof RelativeLayout)
				{
					if(!isUser) view = null;
				}
				else if(view instanceof LinearLayout)
				{
					if(isUser) view = null;
				}
				else if("footer".equals(view.getTag()))
				{
					view = null;
				}
			}

			if(!isUser)
			{
				// Carousel rows are inflated fresh on every bind and returned directly, so the
				// parent never reuses them. The page position survives only through the stored
				// "index".
				if(type == syrinor.Util.TYPE_BUSINESS_FRIENDS)
				{
					view = am.inflate(R.layout.recommend_list_item_bf);
					filterVM = new ViewManager(view);
					Vector<Vector<PGObject>> bFriends = (Vector<Vector<PGObject>>)item.getValue("data");
					Vector<PGObject> bCategories = item.get("categories", new Vector<PGObject>());
					manageBusinessFriends(filterVM, bFriends, bCategories);
					return view;
				}
				else if(type == syrinor.Util.TYPE_BUSINESS_FRIENDS_MIDDLE)
				{
					view = am.inflate(R.layout.recommend_list_item_bf_middle);
					ViewManager vm = new ViewManager(view);
					Vector<Vector<PGObject>> bFriendsMiddle = (Vector<Vector<PGObject>>)item.getValue("data");
					manageBusinessFriendsMiddle(vm, bFriendsMiddle);
					return view;
				}
			}

			// The base adapter binds the row, possibly into the recycled view. The type-specific
			// decoration below only happens for RelativeLayout rows.
			view = super.getChildView(groupPosition, childPosition, isLastChild, view, parent);
			itemView = view;

			if(view instanceof RelativeLayout)
			{
				ViewManager vm = new ViewManager(view);

				View badgeView = vm.findViewById(R.id.badge);
				// Badge 0 clears the background, 1 and 2 get their own drawable, and any other
				// value, negative ones included, falls to badge_3.
				int badgeRating = item.getInt("badge");
				switch(badgeRating)
				{
					case 0:
						// setBackground exists only from Jelly Bean. Older platforms go through
						// the deprecated setBackgroundDrawable.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							badgeView.setBackground(null);
						else
							badgeView.setBackgroundDrawable(null);
						break;
					case 1:
						badgeView.setBackgroundResource(R.drawable.badge_1);
						break;
					case 2:
						badgeView.setBackgroundResource(R.drawable.badge_2);
						break;
					default:
						badgeView.setBackgroundResource(R.drawable.badge_3);
						break;
				}

				View userInfo = view.findViewById(R.id.user_info);
				// A row layout without user_info gets only the badge and none of the handlers
				// below.
				if(userInfo == null) return view;

				// The packed group/child position is set as the tag so context-menu handling can
				// find the row again.
				final long packedPosition = Recommend.getPackedPosition(groupPosition, childPosition);
				userInfo.setTag(packedPosition);
				userInfo.setOnClickListener(new View.OnClickListener()
				{
					public void
					onClick(View v)
					{
						mRecommend.showProfile(groupPosition, childPosition);
					}
				});

				boolean fixed = item.getBoolean("fixed");

				View imgTag = vm.findViewById(R.id.tag);
				TextView tv2 = (TextView)vm.findViewById(android.R.id.text2);
				RelativeLayout.LayoutParams params;
				// A fixed item shown under the interest or talent-exchange filter becomes a
				// centred 44dip message row. Its icon, name and tag icon are hidden.
				if (fixed && (typeFilter == syrinor.Util.TYPE_FILTER_INTEREST || typeFilter == syrinor.Util.TYPE_FILTER_TALENT_EXCHANGE))
				{
					vm.setViewVisibility(R.id.layout_icon, View.GONE);
					vm.setViewVisibility(android.R.id.text1, View.GONE);

					tv2.setGravity(Gravity.CENTER);
					tv2.setText(typeFilter == syrinor.Util.TYPE_FILTER_INTEREST ? R.string.message_similar_interest : R.string.message_can_exchange_talent);

					params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, util.toIntDIP(44));
					params.addRule(RelativeLayout.CENTER_IN_PARENT);

					imgTag.setVisibility(View.GONE);
				}
				else
				{
					vm.setViewVisibility(R.id.layout_icon, View.VISIBLE);
					vm.setViewVisibility(android.R.id.text1, View.VISIBLE);

					tv2.setGravity(Gravity.START);

					// Normal layout: text2 sits right of the tag icon and fills the width, with a
					// 5dip right margin.
					params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.rightMargin = util.toIntDIP(5);
					params.addRule(RelativeLayout.RIGHT_OF, R.id.tag);

					final Vector<PGObject> tags = (Vector<PGObject>)item.getValue("tag");
					if(tags != null && !tags.isEmpty())
					{
						imgTag.setVisibility(View.VISIBLE);
						// Tags are joined with ", " using each PGObject's string form. Tapping the
						// tag icon opens RecommendMore for the first tag only, with the current
						// find type and filter.
						tv2.setText(StringUtils.join(tags, ", "));
						imgTag.setOnClickListener(new View.OnClickListener()
						{
							public void
							onClick(View v) { RecommendMore_.intent(mRecommend).name(tags.get(0).getString("name")).type(typeFindTag).filterType(typeFilter).start(); }
						});
					}
					else
					{
						imgTag.setVisibility(View.GONE);
						// A fixed row keeps whatever text2 already has when it has no tags. Other
						// rows clear it so recycled text is not shown.
						if(!fixed) tv2.setText("");
					}
				}
				tv2.setLayoutParams(params);

				// Long-press: a fixed row opens the profile editor, a logged-out user goes to
				// signup, and other users get the activity's context menu instead of a long-click
				// listener.
				if(fixed)
				{
					userInfo.setOnLongClickListener(new View.OnLongClickListener()
					{
						public boolean
						onLongClick(View v) { mRecommend.presentProfileEditor(); return true; }
					});
				}
				else if(Util.userId == 0)
				{
					// 로그인이 안된 상태인 경우
					userInfo.setOnLongClickListener(new View.OnLongClickListener()
					{
						public boolean
						onLongClick(View v) { am.startActivity(SignupAndLogin.class); return true; }
					});
				}
				else
				{
					// 일반적인 유저 정보를 보여주는 아이템
					vm.setViewOnClickListener(android.R.id.icon, null);
					// Clearing the listener leaves long-press to the context menu registered just
					// below. The icon's click listener is cleared too.
					userInfo.setOnLongClickListener(null);

					mRecommend.registerForContextMenu(userInfo);
				}

				// The posting preview gets the same packed position, so its context menu and
				// result intent point at this row.
				managePosting(vm,
					(PGObject)item.getValue("posting"),
					item.getLong("id"),
					item.getString("name"),
					packedPosition);

				result = view;
			}
			else
			{
				result = view;
			}
		}

		return (result);
	}

	@Override
	protected View
	getEmptyView(int groupPosition)
	{
		View result;

		// Under interest search with the interest filter, group 0 has no empty view at all.
		if(typeFindTag == syrinor.Util.TYPE_INTEREST && typeFilter == syrinor.Util.TYPE_FILTER_INTEREST && groupPosition == 0)
		{
			result = null;
		}
		else
		{
			PGObject group = getGroup(groupPosition);
			boolean hasMoreMatching = group.getBoolean("more matchings");

			if(hasMoreMatching)
			{
				// While the group still has more matches to load, a MatchingTask is started and
				// the loading footer is shown. Results are added to the group through the activity
				// and the list redraws.
				util.new MatchingTask(group, typeFindTag, typeFilter)
				{
					protected void
					onMatching(List<PGObject> users)
					{
						mRecommend.addGroup(group, users);
						notifyDataSetChanged();
					}
				}.execute();

				result = getListFooter();
			}
			else
			{
				// The base empty view is assumed to be a RelativeLayout. Its title is hidden and a
				// "no matching users" message is shown.
				RelativeLayout emptyView = (RelativeLayout)super.getEmptyView(groupPosition);
				result = emptyView;

				emptyView.findViewById(android.R.id.text1).setVisibility(View.GONE);
				((TextView)emptyView.findViewById(android.R.id.text2)).setText(R.string.message_not_have_maching_users);
			}
		}

		return (result);
	}

	@Override
	protected View
	getFooterView (int groupPosition)
	{
		// Footer is a fixed 44dip row with the title hidden, on an off-white background.
		RelativeLayout item = (RelativeLayout)super.getFooterView(groupPosition);

		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		item.findViewById(android.R.id.text1).setVisibility(View.GONE);
		lp.height = util.toIntDIP(44);
		item.setLayoutParams(lp);
		item.setBackgroundColor(am.getResources().getColor(R.color.semi_white_f4));

		TextView tv = ((TextView)item.findViewById(android.R.id.text2));
		// Group 0 with no matches shows a small gray prompt to fill in the profile. Any other case
		// shows an orange "recommend more" link with a 10dip bottom margin.
		if(groupPosition == 0 && hasNoMatching())
		{
			tv.setText(R.string.fill_your_profile);
			tv.setTextColor(mRecommend.getResources().getColor(R.color.lighter_gray_less));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		}
		else
		{
			tv.setText(R.string.recommend_more);
			tv.setTextColor(mRecommend.getResources().getColor(R.color.orange));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv.getLayoutParams();
			params.setMargins(0, 0, 0, util.toIntDIP(10));
			tv.setLayoutParams(params);
		}

		return (item);
	}

	@Override
	public View
	getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
	{
		// Base header view, restyled below.
		View groupView = super.getGroupView(groupPosition, isExpanded, view, parent);
		try
		{
			RelativeLayout item = (RelativeLayout)groupView;

			View expandView = item.findViewById(android.R.id.icon);
			View layout = item.findViewById(R.id.layout);

			// The header collapses to zero height for group 0 under interest search, or for any
			// group while logged out. Otherwise it is 40dip with an expand or collapse icon that
			// matches isExpanded.
			if((typeFindTag == syrinor.Util.TYPE_INTEREST && groupPosition == 0) || Util.userId == 0)
			{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, util.toIntDIP(0));
				layout.setLayoutParams(lp);
			}
			else
			{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, util.toIntDIP(40));
				layout.setLayoutParams(lp);
				expandView.setVisibility(Util.userId == 0 ? View.GONE : View.VISIBLE);
				expandView.setBackgroundResource(isExpanded ? R.drawable.btn_collapse : R.drawable.btn_expand);

			}
		}
		catch (NullPointerException npe)
		{
			groupView = getListFooter();
		}
		catch (ClassCastException cce)
		{
			// empty view
		}
		return (groupView);
	}

	public View
	getItemView()
	{
		return itemView;
	}

	@Override
	protected boolean
	hasEmptyView(int groupPosition)
	{
		// Every group except the first can show an empty view.
		return (groupPosition > 0);
	}

	@Override
	protected boolean
	hasFooterView(int groupPosition)
	{
		// A footer appears when there are no matches at all, or when this group still has more
		// matches to load.
		return (hasNoMatching() || mRecommend.hasMoreMatching(groupPosition));
	}

	public boolean
	hasNoMatching()
	{
		// True only under the interest or talent-exchange filter when the list holds a single
		// group.
		return ((typeFilter == syrinor.Util.TYPE_FILTER_INTEREST || typeFilter == syrinor.Util.TYPE_FILTER_TALENT_EXCHANGE) && this.getGroupCount() == 1);
	}

	/**
	 * Builds the top carousel. Pages are ordered [last, s0 … sN-1, first], so there are N+2 pages
	 * and position p shows section p-1. Example: N=3 gives s2,s0,s1,s2,s0. The extra copies at
	 * each end let swiping wrap around. Page moves update dots and tabs through changeIndex.
	 */
	private void
	manageBusinessFriends(final ViewManager vm, final Vector<Vector<PGObject>> bFriends, final Vector<PGObject> bCategories)
	{
		// Null or empty data hides the whole carousel block and binds nothing else.
		if(bFriends == null || bFriends.isEmpty())
		{
			vm.setViewVisibility(R.id.layout_bf, View.GONE);
			return;
		}
		vm.setViewVisibility(R.id.layout_bf, View.VISIBLE);

		final int sectionCount = bFriends.size();
		final BizFriendAdapter bizAdapter = new BizFriendAdapter();

		bizAdapter.add(bFriends.get(sectionCount-1));

		for(Vector<PGObject> section : bFriends) { bizAdapter.add(section); }

		bizAdapter.add(bFriends.get(0));

		final LinearLayout cLayout = (LinearLayout)vm.findViewById(R.id.layout_category);
		final ViewPager viewPager = (ViewPager)vm.findViewById(R.id.viewpager);
		final LinearLayout pLayout = (LinearLayout)vm.findViewById(R.id.layout_position);

		viewPager.setAdapter(bizAdapter);

		// pageIndex counts the pages before each category, so a tab jumps to its category's first
		// section, plus 1 to skip the leading copy. This relies on sections being grouped by
		// category in bCategories order.
		int pageIndex = 0;
		for(PGObject category : bCategories)
		{
			final int iCurrent = pageIndex;
			TextView tv = new TextView(mRecommend);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(util.toIntDIP(45), ViewGroup.LayoutParams.MATCH_PARENT);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			tv.setGravity(Gravity.CENTER);
			tv.setText(category.getString("cname"));
			tv.setLayoutParams(lp);
			tv.setOnClickListener(new View.OnClickListener()
			{
				public void
				onClick(View v) { viewPager.setCurrentItem(iCurrent + 1, false); }
			});
			cLayout.addView(tv);
			pageIndex += category.getInt("page_count");
		}
		// Refresh runs after the pages and tabs are added. The saved index is then restored before
		// the page listener is attached, so the restore does not fire it.
		bizAdapter.notifyDataSetChanged();

		int bIndex = bFriends.get(0).get(0).getInt("index");
		viewPager.setCurrentItem(bIndex + 1, false);
		changeIndex(vm, pLayout, cLayout, bIndex, bFriends, bCategories);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			private int currentState;

			public void
			onPageSelected(int position)
			{
				// Maps a pager position back to a section index. With N=3, position 0 gives 2,
				// position 4 gives 0, and position 2 gives 1.
				int i = (sectionCount + position - 1) % sectionCount;
				changeIndex(vm, pLayout, cLayout, i, bFriends, bCategories);
			}

			public void
			onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// While a finger is dragging, the parent list is stopped from intercepting
				// touches, so horizontal swipes stay with the pager.
				if(currentState == ViewPager.SCROLL_STATE_DRAGGING)	// Setting page by touching
				{
					viewPager.getParent().requestDisallowInterceptTouchEvent(true);
				}
			}

			public void
			onPageScrollStateChanged(int state)	// Scrolling
			{
				currentState = state;

				// When scrolling settles on an edge copy, the pager jumps without animation to the
				// matching real page. Position 0 goes to N, and N+1 goes to 1. Settling on a real
				// page releases the touch lock.
				if(state == ViewPager.SCROLL_STATE_IDLE)	// Setting ended
				{
					int position = viewPager.getCurrentItem();
					if(position == 0) viewPager.setCurrentItem(sectionCount, false);
					else if(position == sectionCount + 1) viewPager.setCurrentItem(1, false);
					else viewPager.getParent().requestDisallowInterceptTouchEvent(false);	// Unlock lock
				}
			}
		});
	}

	/**
	 * Same wrapping carousel as manageBusinessFriends, but with a title showing the current page's
	 * category name instead of dots and tabs. Empty or null data leaves the inflated layout
	 * unbound.
	 */
	private void
	manageBusinessFriendsMiddle(final ViewManager vm, final Vector<Vector<PGObject>> bFriendsMiddle)
	{
		if(bFriendsMiddle == null || bFriendsMiddle.isEmpty()) return;

		final int sectionCount = bFriendsMiddle.size();
		final BizFriendMiddleAdapter bizMiddleAdapter = new BizFriendMiddleAdapter();

		bizMiddleAdapter.add(bFriendsMiddle.get(sectionCount-1));

		for(Vector<PGObject> page : bFriendsMiddle) { bizMiddleAdapter.add(page); }

		bizMiddleAdapter.add(bFriendsMiddle.get(0));

		final TextView tvTitle = (TextView)vm.findViewById(R.id.title);
		final ViewPager viewPager = (ViewPager)vm.findViewById(R.id.viewpager);

		viewPager.setAdapter(bizMiddleAdapter);
		bizMiddleAdapter.notifyDataSetChanged();

		int bIndex = bFriendsMiddle.get(0).get(0).getInt("index");
		viewPager.setCurrentItem(bIndex + 1, false);
		// Adapter positions include the leading copy, so section bIndex is at position bIndex+1.
		tvTitle.setText(bizMiddleAdapter.getCategoryName(bIndex+1));

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			private int currentState;

			public void
			onPageSelected(int position)
			{
				int i = (sectionCount + position - 1) % sectionCount;
				tvTitle.setText(bizMiddleAdapter.getCategoryName(i+1));
				// Unlike the top carousel, the selected section is saved here in the listener, in
				// the first page's first item.
				bFriendsMiddle.get(0).get(0).put("index", i);
			}

			public void
			onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				if(currentState == ViewPager.SCROLL_STATE_DRAGGING)	// Setting page by touching
				{
					viewPager.getParent().requestDisallowInterceptTouchEvent(true);
				}
			}

			public void
			onPageScrollStateChanged(int state)	// Scrolling
			{
				currentState = state;

				if(state == ViewPager.SCROLL_STATE_IDLE)	// Setting ended
				{
					int position = viewPager.getCurrentItem();
					if(position == 0) viewPager.setCurrentItem(sectionCount, false);
					else if(position == sectionCount + 1) viewPager.setCurrentItem(1, false);
					else viewPager.getParent().requestDisallowInterceptTouchEvent(false);	// Unlock lock
				}
			}
		});
	}

	/**
	 * Pager adapter for the middle carousel. Each page holds at most two items. The id arrays give
	 * the two slots' views.
	 */
	class BizFriendMiddleAdapter extends ListPagerAdapter<Vector<PGObject>>
	{
		private int[] layoutBF          = { R.id.layout_bf1,           R.id.layout_bf2 };
		private int[] pictureBF         = { R.id.picture1,             R.id.picture2 };
		private int[] contentBF         = { R.id.content1,             R.id.content2 };
		private int[] videoPlayButtonBF = { R.id.bf_btn_play_video1,   R.id.bf_btn_play_video2 };

		public String getCategoryName(int position)
		{
			// Reads the category name from the page's first item. Callers pass adapter positions,
			// which include the edge copies.
			return getItem(position).get(0).getString("category_name");
		}

		public Object
		instantiateItem(ViewGroup container, final int position)
		{
			final Vector<PGObject> array = getItem(position);
			// The first item's type decides whether the large-ad or medium page layout is inflated
			// for the whole page.
			boolean isLargeAD = (array.get(0).getLong("type") == syrinor.Util.TYPE_LARGE_AD_OF_BF);
			View view = am.inflate(isLargeAD ? R.layout.recommend_list_item_bf_page_large : R.layout.recommend_list_item_bf_page_medium);
			ViewManager vm = new ViewManager(view);

			// Items beyond the second are ignored because each layout has only two slots.
			final int arraysize = array.size() > 2 ? 2 : array.size();
			for(int i = 0; i < arraysize; i++)
			{
				final PGObject item = array.get(i);

				View layout        = vm.findViewById(layoutBF[i]);
				ImageView imgPicture = (ImageView)vm.findViewById(pictureBF[i]);
				TextView tvContent   = (TextView)vm.findViewById(contentBF[i]);
				final Button btnPlay       = (Button)vm.findViewById(videoPlayButtonBF[i]);

				// Play button: if do_move_posting is set, the posting screen opens; otherwise only
				// the hit counter goes up. In both cases the video player is then started on top.
				btnPlay.setOnClickListener(new View.OnClickListener()
				{
					long pid = item.getLong("pid");

					public void
					onClick(View v)
					{
						if (item.getBoolean("do_move_posting"))
						{
							Log.i("DO_MOVE_POSTING", "do_move_posting true");

							Intent intent = PostingItem.createIntent(mRecommend, pid);
							mRecommend.startActivity(intent);
						}
						else
						{
							Log.i("DO_MOVE_POSTING", "do_move_posting false");
							util.increasePostingHits(pid);
						}

						VideoPlayer_.intent(am.getContext()).videoUrl(item.getString("video")).start();
					}
				});

				layout.setOnClickListener(new View.OnClickListener()
				{
					public void
					onClick(View v)
					{
						// Tap handling by priority: video, then picture contents, then external
						// link, then a positive pid. An item with none of these does nothing on
						// tap.
						if(Util.userId == 0) { am.startActivity(SignupAndLogin.class); }
						else
						{
							long pid = item.getLong("pid");
							String link = item.getString("link");
							String video = item.getString("video");
							List<String> contents = (List<String>)item.getValue("contents");
							boolean doMovePosting = item.getBoolean("do_move_posting");

							if (video != null)
							{
								if (item.getBoolean("do_move_posting"))
								{
									Log.i("DO_MOVE_POSTING", "do_move_posting true");
									Intent intent = PostingItem.createIntent(mRecommend, pid);
									mRecommend.startActivity(intent);
								}
								else
								{
									Log.i("DO_MOVE_POSTING", "do_move_posting false");
									util.increasePostingHits(pid);
								}


								VideoPlayer_.intent(am.getContext()).videoUrl(item.getString("video")).start();
							}
							else if(contents != null)
							{
								List<String> pictures = (List<String>) item.getValue("pictures");
								util.increasePostingHits(pid);
								PostingPicture_.intent(mRecommend).pictures(pictures).pid(pid).contents(contents).position(0).start();
							}

							else if(link != null)
							{
								if(!link.contains("http://") && !link.contains("https://")) link = "http://" + link;
								if(doMovePosting)
								{
									Intent intent = PostingItem.createIntent(mRecommend, pid);
									mRecommend.startActivity(intent);
								}
								else util.increasePostingHits(pid);
								// The browser opens in both cases, after either the posting screen
								// or the hit count.
								Intent intent = new Intent(Intent.ACTION_VIEW);

								intent.setData(Uri.parse(link));
								mRecommend.startActivity(intent);
							}
							else if(pid > 0)
							{
								Intent intent = PostingItem.createIntent(mRecommend, pid);
								mRecommend.startActivity(intent);
							}
						}
					}
				});

				String strPicture = item.getString("picture");
				String strContent = item.getString("content");
				String strVideo   = item.getString("video");

				// Medium page: the slot is shown, the content text set, and a play button shown
				// when the item has a video. Items without video or picture get the no-picture
				// drawable.
				if(!isLargeAD)
				{
					layout.setVisibility(View.VISIBLE);
					tvContent.setText(strContent);
					if(strVideo != null)
					{
						btnPlay.setVisibility(View.VISIBLE);
						util.loadIcon(imgPicture, strPicture, R.drawable.bg_loading_picture, false);
					}

					else if(strPicture != null) util.loadIcon(imgPicture, strPicture, R.drawable.bg_loading_picture, false);
					else imgPicture.setImageResource(R.drawable.bf_no_picture);
					util.loadIcon(imgPicture, strPicture, R.drawable.bg_loading_picture, false);
				}
				else
				{
					// Large ad: blank content hides the caption, and the picture fills the slot
					// with centre-crop.
					layout.setVisibility(View.VISIBLE);

					if(StringUtils.isBlank(strContent)) tvContent.setVisibility(View.GONE);
					else
					{
						tvContent.setVisibility(View.VISIBLE);
						tvContent.setText(strContent);
					}

					imgPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);

					if(strVideo != null)
					{
						btnPlay.setVisibility(View.VISIBLE);
						util.loadIcon(imgPicture, strPicture, R.drawable.bg_loading_picture, false);
					}

					else if(strPicture != null) util.loadIcon(imgPicture, strPicture, R.drawable.bg_loading_picture, false);
					else imgPicture.setImageResource(R.drawable.bf_no_picture);
					break;
				}
			}
			((ViewPager)container).addView(view);
			return view;
		}
	}

	/**
	 * Pager adapter for the top carousel. Like BizFriendMiddleAdapter it fills at most two slots
	 * per page, chosen by the first item's type, and uses the same tap and play rules.
	 */
	class BizFriendAdapter extends ListPagerAdapter<Vector<PGObject>>
	{
		private int[] layoutBF          = { R.id.layout_bf1,         R.id.layout_bf2 };
		private int[] pictureBF         = { R.id.picture1,           R.id.picture2 };
		private int[] contentBF         = { R.id.content1,           R.id.content2 };
		private int[] videoPlayButtonBF = { R.id.bf_btn_play_video1, R.id.bf_btn_play_video2 };

		public Object
		instantiateItem(ViewGroup container, final int position)
		{
			final Vector<PGObject> array = getItem(position);
			boolean isLargeAD = (array.get(0).getLong("type") == syrinor.Util.TYPE_LARGE_AD_OF_BF);
			View view = am.inflate(isLargeAD ? R.layout.recommend_list_item_bf_page_large : R.layout.recommend_list_item_bf_page_medium);
			ViewManager vm = new ViewManager(view);

			final int arraysize = array.size() > 2 ? 2 : array.size();
			for(int i = 0; i < arraysize; i++)
			{
				// Each slot's listeners capture its own item, so the handlers act on the item
				// shown in that slot.
				final PGObject item = array.get(i);

				View layout        = vm.findViewById(layoutBF[i]);
				ImageView imgPicture = (ImageView)vm.findViewById(pictureBF[i]);

				String strPicture = item.getString("picture");
				String strContent = item.getString("content");
				String strVideo   = item.getString("video");

				final Button btnPlay = (Button)vm.findViewById(videoPlayButtonBF[i]);


				btnPlay.setOnClickListener(new View.OnClickListener()
				{
					long pid = item.getLong("pid");

					public void
					onClick(View v)
					{

						if (item.getBoolean("do_move_posting"))
						{
							Log.i("DO_MOVE_POSTING", "do_move_posting true");
							Intent intent = PostingItem.createIntent(mRecommend, pid);
							mRecommend.startActivity(intent);
						}
						else
						{
							Log.i("DO_MOVE_POSTING", "do_move_posting false");
							util.increasePostingHits(pid);
						}

						VideoPlayer_.intent(am.getContext()).videoUrl(item.getString("video")).start();
					}
				});

				TextView tvContent   = (TextView)vm.findViewById(contentBF[i]);

				layout.setOnClickListener(new View.OnClickListener()
				{
					public void
					onClick(View v)
					{
						if(Util.userId == 0) { am.startActivity(SignupAndLogin.class); }
						else
						{
							long pid = item.getLong("pid");
							String link = item.getString("link");
							String video = item.getString("video");
							boolean doMovePosting = item.getBoolean("do_move_posting");

							// Logs the tapped item, its pid and its video before dispatching.
							Util.log(getClass(), "item : " + item.toString() + ", pid : " + pid + ", video : " + video);
							List<String> contents = (List<String>)item.getValue("contents");

							if (video != null)
							{
								if (doMovePosting)
								{
									Log.i("DO_MOVE_POSTING", "do_move_posting true");
									Intent intent = PostingItem.createIntent(mRecommend, pid);
									mRecommend.startActivity(intent);
								}
								else
								{
									Log.i("DO_MOVE_POSTING", "do_move_posting false");
									util.increasePostingHits(pid);
								}

								VideoPlayer_.intent(am.getContext()).videoUrl(item.getString("video")).start();
							}
							else if(contents != null)
							{
								List<String> pictures = (List<String>) item.getValue("pictures");
								util.increasePostingHits(pid);
								PostingPicture_.intent(mRecommend).pictures(pictures).pid(pid).contents(contents).position(0).start();
							}

							else if(link != null)
							{
								if(!link.contains("http://") && !link.contains("https://")) link = "http://" + link;
								if(doMovePosting)
								{
									Intent intent = PostingItem.createIntent(mRecommend, pid);
									mRecommend.startActivity(intent);
								}
								else util.increasePostingHits(pid);
								Intent intent = new Intent(Intent.ACTION_VIEW);

								intent.setData(Uri.parse(link));
								mRecommend.startActivity(intent);
							}
							else if(pid > 0)
							{
								Intent intent = PostingItem.createIntent(mRecommend, pid);
								mRecommend.startActivity(intent);
							}
						}
					}
				});

				// In medium pages the picture is always loaded with centre-crop and the play
				// button keeps its layout default.
				if(!isLargeAD)
				{
					layout.setVisibility(View.VISIBLE);
					tvContent.setText(strContent);
					imgPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
					util.loadIcon(imgPicture, strPicture, R.drawable.bg_loading_picture, false);
				}
				else
				{
					layout.setVisibility(View.VISIBLE);

					if(StringUtils.isBlank(strContent)) tvContent.setVisibility(View.GONE);
					else
					{
						tvContent.setVisibility(View.VISIBLE);
						tvContent.setText(strContent);
					}

					imgPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);

					if(strVideo != null)
					{
						btnPlay.setVisibility(View.VISIBLE);
						util.loadIcon(imgPicture, strPicture, R.drawable.bg_loading_picture, false);
					}

					else if(strPicture != null) util.loadIcon(imgPicture, strPicture, R.drawable.bg_loading_picture, false);
					else imgPicture.setImageResource(R.drawable.bf_no_picture);
					break;
				}
			}
			((ViewPager)container).addView(view);
			return view;
		}
	}

	/**
	 * Fills the user row's latest-posting block: the click target, the picture, sticker or
	 * portfolio strip, the extra-picture count, the commend toggle, the date and the content text.
	 * With no posting the block is hidden. It returns the posting_info view either way.
	 */
	private View
	managePosting(ViewManager vm, PGObject posting, final long uid, final String uname, final long packedPosition)
	{
		View postingInfo = vm.findViewById(R.id.posting_info);
		// Tagged with the row's packed position so the context menu can resolve which row was
		// pressed.
		postingInfo.setTag(packedPosition);

		if(posting == null)
		{
			postingInfo.setVisibility(View.GONE);
		}
		else
		{
			mRecommend.registerForContextMenu(postingInfo);

			postingInfo.setVisibility(View.VISIBLE);

			final long postingId = posting.getLong("id");
			final long postingType = posting.getLong("type");

			// Tapping the block opens the owner's story room for portfolio updates. Other postings
			// open the posting screen for a result, carrying the packed position in the "position"
			// extra.
			vm.new OnClickListener(postingInfo)
			{
				public void
				onClick(View v)
				{
					if(Util.userId == 0)
					{
						am.startActivity(SignupAndLogin.class);
					}
					else if(postingType == syrinor.Util.TYPE_POSTING_PORTFOLIO_UPDATE)
					{
						Storyroom_.intent(am.getBaseContext()).ownerId(uid).ownerName(uname).start();
					}
					else
					{
						Intent intent = PostingItem.createIntent(mRecommend, postingId);
						intent.putExtra("position", packedPosition);

						mRecommend.startActivityForResult(intent, Recommend.REQUEST_CODE_RECOMMEND_TO_STORY);
					}
				}
			};

			postingInfo.setOnLongClickListener(null);

			View layoutPicture   = vm.findViewById(R.id.layout_picture);
			View layoutPortfolio = vm.findViewById(R.id.layout_portfolio);
			LinearLayout layoutPortfolioPicture   = (LinearLayout)vm.findViewById(R.id.layout_portfolio_icon);

			ImageView pic = (ImageView)vm.findViewById(R.id.picture);
			View vVideo = vm.findViewById(R.id.play_video);

			String pictureUrl  = posting.get("picture",  null);
			String stickerUrl  = posting.get("sticker",  null);
			String videoUrl    = posting.get("video",    null);
			Vector<String> arrPortfolio = (Vector<String>)posting.getValue("pictures");

			// url and baseIcon stay null and 0 unless the sticker or picture branch sets them.
			// They feed the single loadIcon call after the branches.
			String url = null;
			int baseIcon = 0;

			pic.setAnimation(AnimationUtils.loadAnimation(mRecommend, android.R.anim.fade_in));
			// Portfolio update: hides the single picture and video marker and fills a strip of
			// 60dip centre-cropped thumbnails, one per URL in "pictures". Portfolio postings need
			// that list, since the loop iterates it directly.
			if(postingType == syrinor.Util.TYPE_POSTING_PORTFOLIO_UPDATE)
			{
				layoutPicture.setVisibility(View.VISIBLE);
				layoutPortfolio.setVisibility(View.VISIBLE);

				vVideo.setVisibility(View.GONE);
				pic.setVisibility(View.GONE);
				pic.setPadding(0, 0, 0, 0);

				LinearLayout.LayoutParams paramsPortfolio = new LinearLayout.LayoutParams(util.toIntDIP(60),util.toIntDIP(60));
				paramsPortfolio.topMargin = paramsPortfolio.bottomMargin = util.toIntDIP(2);
				paramsPortfolio.rightMargin = paramsPortfolio.rightMargin = util.toIntDIP(5);

				// Rows are recycled, so old thumbnails are removed before the strip is rebuilt.
				layoutPortfolioPicture.removeAllViews();
				for(final String portfolio : arrPortfolio)
				{
					ImageView imgPicture = new ImageView(am.getBaseContext());
					imgPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
					util.loadIcon(imgPicture, portfolio, R.drawable.bg_loading_picture, false, 0.1f);
					layoutPortfolioPicture.addView(imgPicture, paramsPortfolio);
				}

				layoutPortfolioPicture.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if(Util.userId == 0)
						{
							am.startActivity(SignupAndLogin.class);
						}
						else
						{
							Storyroom_.intent(am.getBaseContext()).ownerId(uid).ownerName(uname).start();
						}
					}
				});
			}
			else
			{
				layoutPortfolio.setVisibility(View.GONE);

				// A sticker wins over a picture. It is drawn fit-centre with 25dip padding. A
				// picture is drawn centre-cropped with no padding, with the play marker only when
				// a video URL is present.
				if(stickerUrl != null)
				{
					layoutPicture.setVisibility(View.VISIBLE);

					vVideo.setVisibility(View.GONE);
					pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
					pic.setVisibility(View.VISIBLE);
					pic.setPadding(util.toIntDIP(25), util.toIntDIP(25), util.toIntDIP(25), util.toIntDIP(25));
					url  = stickerUrl;
				}
				else if(pictureUrl != null)
				{
					layoutPicture.setVisibility(View.VISIBLE);

					if(videoUrl != null) vVideo.setVisibility(View.VISIBLE);
					else vVideo.setVisibility(View.GONE);

					pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
					pic.setVisibility(View.VISIBLE);
					pic.setPadding(0, 0, 0, 0);
					url = pictureUrl;
					baseIcon = R.drawable.bg_loading_picture;
				}
				else
				{
					layoutPicture.setVisibility(View.GONE);

					vVideo.setVisibility(View.GONE);
					pic.setVisibility(View.GONE);
					pic.setPadding(0, 0, 0, 0);
				}
			}
			util.loadIcon(pic, url, baseIcon, false);

			TextView picCount = (TextView)vm.findViewById(R.id.pictureCount);
			int pictureCount = posting.getInt("picture_count");
			// The badge counts pictures beyond the first. Example: 4 pictures give "+3", and 1 or
			// fewer hides it.
			if(pictureCount > 1)
			{
				picCount.setText("+" + (pictureCount - 1));
				picCount.setVisibility(View.VISIBLE);
			}
			else
			{
				picCount.setVisibility(View.GONE);
			}

			final TextView tvCommend = (TextView)vm.findViewById(R.id.commend);
			final TextView tvCommendCount = (TextView)vm.findViewById(R.id.commend_count);
			final View vCommendCount = vm.findViewById(R.id.ic_commend_count);
			tvCommend.setText(posting.getBoolean("isCommended") ? R.string.cancel_n : R.string.commend);
			tvCommendCount.setText(String.valueOf(posting.getInt("commendCount")));
			vCommendCount.setSelected(posting.getBoolean("isCommended"));

			// The commend toggle sends DELETE when the posting is already commended and POST
			// otherwise. Only after the response does it flip isCommended and shift commendCount
			// by one. Example: 5, not commended, becomes 6, commended, with the scale animation.
			vm.new OnClickListener(tvCommend)
			{
				final Animation animScaleUpDown = AnimationUtils.loadAnimation(am.getBaseContext(), R.anim.scale_up_down);

				public void
				onClick(View v)
				{
					if(Util.userId == 0)
					{
						am.startActivity(SignupAndLogin.class);
					}
					else
					{
						util.new RequestTask()
						{
							protected void
							onResponse(JSONObject response)
							{
								int commendCount = posting.getInt("commendCount");
								// The new state is the inverse of the stored one. request reads
								// the stored flag before this flips it, so the two methods must
								// keep that order.
								boolean isComplimented = !posting.getBoolean("isCommended");
								commendCount += ((isComplimented) ? 1 : -1);

								tvCommend.setText(isComplimented ? R.string.cancel_n : R.string.commend);
								tvCommendCount.setText(String.valueOf(commendCount));
								vCommendCount.setSelected(isComplimented);
								if(isComplimented) vCommendCount.startAnimation(animScaleUpDown);

								posting.put("commendCount", commendCount);
								posting.put("isCommended", isComplimented);
							}

							protected JSONObject
							request(String path)
								throws Throwable
							{
								Util.log(getClass(), "Recommend Adapter RequestTask request function ///////////////////////");
								String url = Util.getApiUrl(path);
								HttpUriRequest request = posting.getBoolean("isCommended") ? new HttpDelete(url) : new HttpPost(url);
								return (util.executeForJSON(request));
							}
						}.execute("Post/", postingId, "/commenders");
					}
				}
			};

			// Date layout: fills the row, with 10dip side margins, centred vertically. It is
			// anchored to the start edge from API 17 and to the left edge before that. The
			// vertical anchor is added per posting type below.
			RelativeLayout.LayoutParams lpDate = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lpDate.leftMargin  = util.toIntDIP(10);
			lpDate.rightMargin = util.toIntDIP(10);
			lpDate.addRule(RelativeLayout.CENTER_VERTICAL);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				lpDate.addRule(RelativeLayout.ALIGN_PARENT_START);
			else
				lpDate.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			TextView tvDate = (TextView)vm.findViewById(R.id.date);
			try
			{
				String strDate = Util.stamp2simpleTime(Util.parseStamp(posting.getString("time")));
				tvDate.setText(strDate);
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}

			final TextView tvContent = (TextView)vm.findViewById(R.id.content);

			// Profile-update and first-join postings build their text from a template with the
			// owner's name. Each non-blank history, talent or interest field is appended after a
			// blank line. The date goes below the text.
			if(postingType == syrinor.Util.TYPE_POSTING_PROFILE_UPDATE)
			{
				lpDate.addRule(RelativeLayout.BELOW, R.id.content);

				String content = am.getString(R.string.recommend_update_profile_posting, uname);
				String histories = posting.getString("updated_history");
				String talents = posting.getString("updated_talent");
				String interests = posting.getString("updated_interest");

				if(!StringUtils.isBlank(histories))	content += "\n\n" + am.getString(R.string.my_history) + " : " + histories;
				if(!StringUtils.isBlank(talents))	content += "\n\n" + am.getString(R.string.my_talent) + " : " + talents;
				if(!StringUtils.isBlank(interests))	content += "\n\n" + am.getString(R.string.interest) + " : " + interests;

				tvContent.setVisibility(View.VISIBLE);
				tvContent.setText(content);
			}
			else if(postingType == syrinor.Util.TYPE_POSTING_START_SYRINOR)
			{
				lpDate.addRule(RelativeLayout.BELOW, R.id.content);

				String content = am.getString(R.string.recommend_start_syrinor, uname);
				String histories = posting.getString("updated_history");
				String talents = posting.getString("updated_talent");
				String interests = posting.getString("updated_interest");

				if(!StringUtils.isBlank(histories))	content += "\n\n" + am.getString(R.string.my_history) + " : " + histories;
				if(!StringUtils.isBlank(talents))	content += "\n\n" + am.getString(R.string.my_talent) + " : " + talents;
				if(!StringUtils.isBlank(interests))	content += "\n\n" + am.getString(R.string.interest) + " : " + interests;

				tvContent.setVisibility(View.VISIBLE);
				tvContent.setText(content);
			}
			else if(postingType == syrinor.Util.TYPE_POSTING_PORTFOLIO_UPDATE)
			{
				lpDate.addRule(RelativeLayout.BELOW, R.id.layout_picture);

				String content = am.getString(R.string.recommend_update_portfolio_posting, uname);
				tvContent.setVisibility(View.VISIBLE);
				tvContent.setText(content);
			}
			else
			{
				String content = posting.getString("content");

				// This test depends on the picture branches above having already set pic's
				// visibility. With a picture, the date goes under it and blank content is hidden.
				// Without one, the date goes under the text, which stays visible.
				if(pic.getVisibility() == View.VISIBLE)
				{
					lpDate.addRule(RelativeLayout.BELOW, R.id.layout_picture);

					if(StringUtils.isBlank(content)) tvContent.setVisibility(View.GONE);
					else tvContent.setVisibility(View.VISIBLE);
					tvContent.setText(content);
				}
				else
				{
					lpDate.addRule(RelativeLayout.BELOW, R.id.content);
					tvContent.setVisibility(View.VISIBLE);
					tvContent.setText(content);
				}
			}
			// The layout params are applied only after the posting type has added its vertical
			// anchor.
			tvDate.setLayoutParams(lpDate);

			vm.setTextViewText(R.id.comment_count, String.valueOf(posting.getInt("commentCount")));
		}
		return postingInfo;
	}
}
