/*
 * Shows a paged list of stickers from the server and the user's point balance, and lets the user
 * buy a sticker or open its detail screen. afterViews fetches the balance, installs the adapter
 * and loads the first page. After that, onScroll asks for the next page when the list is scrolled
 * to its bottom. The invalidMore flag blocks further requests until LoadTask's response appends
 * rows and clears it. Each new load cancels the previous task, and responses from older tasks are
 * dropped. The myPoint balance feeds the label, the purchase check and the detail screen, and it
 * is updated by both the purchase response and the detail screen's result.
 */
package com.syrinor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.EditDialog;
import com.syrinor.talk.Sticker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.ViewManager;

import roboguice.activity.RoboListActivity;

@EActivity(R.layout.sticker_store)
public class StickerStore extends RoboListActivity implements AbsListView.OnScrollListener, View.OnClickListener {

	public static final int REQUEST_START_STICKER_STORE = 240;

	/**
	 * Request code for StickerDetails; onActivityResult only applies OK results that carry this
	 * code.
	 */
	private static final int REQUEST_CODE_STICKER_DETAILS = 241;

	@Inject
	ActivityManager am;

	@Inject
	Util util;

	@ViewById(android.R.id.list)
	ListView listView;

	@ViewById
	TextView my_point;

	@ViewById
	TextView my_point_explain;

	private StickerAdapter stickerAdapter;
	/**
	 * Zero-based page index sent with each store request; onScroll raises it by one for each
	 * next-page request.
	 */
	private long currentPage;
	/**
	 * Point balance shown through setOpenableStickerCounter and checked before a purchase.
	 */
	private int myPoint;
	/**
	 * Last state from onScrollStateChanged; onScroll only requests a page while the list is not
	 * idle.
	 */
	private int mScrollState;
	/**
	 * Set while a next-page request is in flight, so that repeated onScroll calls at the bottom
	 * fire only one request; LoadTask.onResponse clears it.
	 */
	private boolean invalidMore;
	private boolean isScrollBottom;
	/**
	 * Latest load task; LoadTask.onResponse compares itself with this field and ignores responses
	 * from any older task.
	 */
	private LoadTask mLoadTask;

	@AfterInject
	void afterInject() {
		// A window feature must be requested before the content view is set, so this is done at
		// injection time rather than in afterViews.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@AfterViews
	void afterViews() {

		am.setTitleBar(R.layout.custom_titlebar_story);

		final TextView tvTitle = (TextView) am.findViewById(android.R.id.title);
		tvTitle.setText(R.string.sticker_store);
		tvTitle.setVisibility(View.VISIBLE);

		am.setViewVisibility(R.id.layout_right_of_title, View.GONE);

		// 프로그레스바가 추가된 푸터뷰 설정
		final View footerMoreView = am.inflate(R.layout.progress_footer);
		footerMoreView.setBackgroundColor(Color.WHITE);
		// The footer holds the progress bar that setVisibleMoreFooterView shows and hides by id.
		listView.addFooterView(footerMoreView);
		listView.setOnScrollListener(this);

		loadMyPoint();

		// 리스트어댑터 설정
		stickerAdapter = new StickerAdapter();
		setListAdapter(stickerAdapter);

		// 스티커 리스트 로드
		loadStickers(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Non-OK results go to the superclass. An OK detail result updates the sticker at the
		// returned position, including its map key so a later detail screen gets the new value,
		// and takes the returned balance.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == REQUEST_CODE_STICKER_DETAILS) {

			final int position = data.getIntExtra("position", -1);

			if (position != -1) {
				final boolean purchased = data.getBooleanExtra("purchased", false);
				final Sticker sticker = stickerAdapter.getItem(position);
				sticker.purchased = purchased;
				sticker.put("purchased", purchased);

				// Keeps the current balance if the detail screen sent none.
				myPoint = data.getIntExtra("myPoint", myPoint);
				setOpenableStickerCounter(myPoint);

				stickerAdapter.notifyDataSetChanged();
			}
		}
	}

	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btn_title_left:
				finish();
				break;
		}
	}

	@Override
	protected void onListItemClick(final ListView lv, final View v, final int position, final long id) {

		// The footer row has no data item, so tapping the progress footer opens nothing.
		final Sticker sticker = (Sticker) lv.getItemAtPosition(position);
		if (sticker != null) {
			// The sticker goes out as a copied map, with its position so the result can find the
			// row again.
			StickerDetails_.intent(this)
			.stickerMap(new HashMap<String, Object>(sticker))
			.myPoint(myPoint)
			.position(position)
			.startForResult(REQUEST_CODE_STICKER_DETAILS);
		}
	}

	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

		// When every row fits on screen, the footer is hidden and no page is requested.
		if (visibleItemCount == totalItemCount) {
			setVisibleMoreFooterView(false);
			return;
		}

		isScrollBottom = firstVisibleItem + visibleItemCount >= totalItemCount;

		if (!invalidMore) {

			// Pages only at the bottom, while scrolling, and while the server's sticker_count
			// exceeds the rows shown minus the footer. For example, 25 stickers with 20 rows plus
			// the footer (total 21) gives 25 > 20, so the next page loads.
			if (isScrollBottom && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && stickerAdapter.getStickerCount() > totalItemCount - 1) {
				invalidMore = true;

				setVisibleMoreFooterView(true);

				currentPage++;
				loadStickers(false);

			} else {
				setVisibleMoreFooterView(false);
			}
		}
	}

	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		mScrollState = scrollState;
	}

	private void setOpenableStickerCounter(final long myPoint) {
		// The openable count is the integer quotient myPoint / 5; for example, 14 points shows 2.
		my_point.setText(Html.fromHtml(getString(R.string.message_can_open_sticker, myPoint / 5)));
		my_point_explain.setText(getString(R.string.message_can_open_sticker_explain));
	}

	private void loadStickers(final boolean refresh) {
		// 작업 중인 작업 취소
		if (mLoadTask != null) mLoadTask.cancel(true);

		// 새로운 로딩 작업 등록
		mLoadTask = new LoadTask() {

			@Override
			public Util.PGTask<Object> setProgressDialog(final Dialog dialog) {
				// Only a refresh load shows a progress dialog; paged loads return this unchanged
				// and rely on the footer spinner.
				return refresh ? super.setProgressDialog(dialog) : this;
			}
		};
		mLoadTask.execute("Sticker/store?page=", currentPage);
	}

	private void loadMyPoint() {
		util.new RequestTask(){

			@Override
			protected void onResponse(final JSONObject response) {

				myPoint = response.optInt("my_point");

				setOpenableStickerCounter(myPoint);
			}
		}.execute("User?fields=", "my_point");

		// Empty post to the notification endpoint, separate from the balance request; its response
		// is only logged.
		util.new PostTask(new PGObject()){

			@Override
			protected void onResponse(final JSONObject response) {
				Log.i("StickerStore", "post success");
			}
		}.execute("Sticker/notification");
	}

	private void setVisibleMoreFooterView(final boolean visible) {
		findViewById(R.id.progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	class LoadTask extends Util.RequestTask {

		LoadTask() {
			// Qualified super call: RequestTask is an inner class of Util and needs the injected
			// util as its outer instance.
			StickerStore.this.util.super();
		}

		@Override
		protected void onResponse(final JSONObject response) {
			if (mLoadTask != this) {
				return;
			}
			final JSONArray stickers = response.optJSONArray("data");
			final int count = stickers.length();

			// An empty page hides the footer and shows the last-page toast.
			if (count == 0) {
				setVisibleMoreFooterView(false);
				am.makeToast(R.string.message_last_page).show();
			}

			for (int i = 0; i < count; ++i) {
				final Sticker sticker = Sticker.fromJSON(stickers.optJSONObject(i));
				// Entries that Sticker.fromJSON turns into null are skipped.
				if (sticker != null) stickerAdapter.add(sticker);
			}
			stickerAdapter.notifyDataSetChanged();
			// Clearing the flag lets onScroll request pages again.
			invalidMore = false;
		}
	};

	private class StickerAdapter extends ArrayAdapter<Sticker> {

		/**
		 * Total count reported by the server, read from the first sticker's sticker_count when row
		 * 0 is drawn. It is zero until then, which blocks paging in onScroll.
		 */
		private int stickerCount;

		StickerAdapter() {
			// The base class fills R.id.name with each sticker's toString, and getView then
			// overwrites it with the name.
			super(StickerStore.this, R.layout.sticker_store_list_item, R.id.name);
		}

		public int getStickerCount() {
			return stickerCount;
		}

		@Override
		public long getItemId(final int position) {
			// Row ids are sticker gids.
			return getItem(position).gid;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			convertView = super.getView(position, convertView, parent);

			final Sticker sticker = getItem(position);

			if (position == 0) {
				stickerCount = sticker.getInt("sticker_count");
			}

			util.loadIcon(convertView, sticker.icon, R.drawable.ic_person);

			final ViewManager vm = new ViewManager(convertView);
			final View purchase = vm.findViewById(R.id.purchase);
			// Disabled once the sticker is bought.
			purchase.setEnabled(!sticker.purchased);

			// A new listener is set on every bind, so a recycled row's button always refers to the
			// sticker now shown.
			purchase.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					new EditDialog(StickerStore.this, 0, getString(R.string.message_purchase_sticker_check)) {

						@Override
						public void onPositive(final LinearLayout layout) {
							dismiss();

							// The point check runs after the confirm dialog closes; with 30
							// points, a 50-point sticker only shows a toast.
							if (sticker.point > myPoint) {
								am.makeToast(R.string.message_need_more_point).show();
								return;
							}

							final PGObject params = new PGObject("gid", sticker.gid);

							util.new PostTask(params){

								@Override
								protected void onResponse(final JSONObject response) {
									sticker.purchased = true;
									sticker.put("purchased", true);
									purchase.setEnabled(false);

									// The server returns the new balance under point, and it
									// replaces myPoint.
									myPoint = response.optInt("point");
									setOpenableStickerCounter(myPoint);

									am.makeToast(R.string.message_purchase_sticker).show();

									// set flag to reset sticker group when update sticker store.
									final SharedPreferences.Editor editor = am.getDefaultSharedPreferences().edit();
									editor.remove("iStickerGroup");
									editor.commit();
								}
							}.execute("Sticker/store");
						}
					}.setOk(R.string.purchase).show();
				}
			});

			vm.setViewVisibility(R.id.is_new, sticker.is_new ? View.VISIBLE : View.GONE);
			vm.setTextViewText(R.id.copyright, sticker.copyright);
			vm.setTextViewText(R.id.name, sticker.name);
			return convertView;
		}
	}
}
