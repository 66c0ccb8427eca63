/*
 * A full-screen pager for a user's pictures, in one of two modes chosen by the isPortfolio extra:
 * a multi-picture portfolio, or the single core picture. afterViews sets which controls show, then
 * loadPicture fetches the list into ImageAdapter and moves the pager to a given page. Add, change
 * and delete actions go through gallery or crop activities and onActivityResult into uploadPicture
 * or deletePicture. Each of those reloads the list on success and sets RESULT_OK for the caller.
 * After a portfolio upload, onBackPressed first posts a profile update before closing.
 */
package com.syrinor.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EnlargeableView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.NoTitle;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.EnlargeableViewPager;
import com.syrinor.ListPagerAdapter;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.EditDialog;
import com.syrinor.util.PhotoUtil;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboActivity;

@EActivity(R.layout.picture_frame)
@NoTitle
public class ManagePicture extends RoboActivity implements ViewPager.OnPageChangeListener {
	
	/**
	 * Both add paths, showPhotoDialog and showCustomGallery, refuse once the adapter holds this
	 * many pictures and show a limit message instead.
	 */
	public static final int MAX_PICTURE_COUNT = 10;
	
	@Inject Util util;
	@Inject ActivityManager am;
	
	@ViewById EnlargeableViewPager viewpager;
	@ViewById(android.R.id.message) TextView tvMessageTop;
	@ViewById(R.id.count) TextView tvPicCount;
	@ViewById(R.id.btn_delete) Button btnDel;
	@ViewById(R.id.btn_add) Button btnAdd;
	@ViewById(R.id.layout_bottom) View layoutBottom;

	/**
	 * index is the page to open on, friendId is the owner of the pictures, and isPortfolio picks
	 * the mode and the API path.
	 */
	@Extra int index;
	@Extra("id") long friendId;
	@Extra boolean isPortfolio;

	private JSONArray arrPicture;
	private ImageAdapter adapter = new ImageAdapter();
	
	private boolean isMine;
	/**
	 * Set once a portfolio upload request runs; onBackPressed reads it to decide whether to post
	 * the profile update.
	 */
	private boolean updatedPortfolio = false;
	
	@AfterViews
	void afterViews() {
		viewpager.setPageMargin(util.toIntDIP(20));
		viewpager.setOnPageChangeListener(this);
		viewpager.setAdapter(adapter);
		
		// Only the signed-in user's own pictures get the edit controls below; every other owner
		// sees a read-only viewer.
		isMine = (friendId == Util.userId);
		if (isPortfolio) {
			tvPicCount.setVisibility(View.VISIBLE);
			layoutBottom.setVisibility(View.VISIBLE);
			if (isMine) {
				tvMessageTop.setText(R.string.message_input_portfolio);
				tvMessageTop.setVisibility(View.VISIBLE);
				btnDel.setVisibility(View.VISIBLE);
				btnDel.setText(R.string.delete);
				btnAdd.setVisibility(View.VISIBLE);
			} else {
				tvMessageTop.setVisibility(View.GONE);
				btnDel.setVisibility(View.GONE);
				btnAdd.setVisibility(View.GONE);
			}
		} else {
			btnAdd.setVisibility(View.GONE);
			tvPicCount.setVisibility(View.GONE);
			// In core-picture mode the delete button is relabelled "change" and, through onClick,
			// opens the system gallery instead of deleting.
			if (isMine) {
				tvMessageTop.setText(R.string.message_core_picture);
				tvMessageTop.setVisibility(View.VISIBLE);
				layoutBottom.setVisibility(View.VISIBLE);
				btnDel.setVisibility(View.VISIBLE);
				btnDel.setText(R.string.change);
			} else {
				tvMessageTop.setVisibility(View.GONE);
				layoutBottom.setVisibility(View.GONE);
			}
		}
		
		loadPicture(index);
	}
	
	/**
	 * These codes tell onActivityResult which step of the pick, crop and upload chain is
	 * returning.
	 */
	private static final int REQUEST_GALLARY_PICK 	= 0xF111;
	private static final int REQUEST_CROP_PHOTO		= 0xF112;
	private static final int REQUEST_UPLOAD_PICTURE = 0xF113;
	
	/**
	 * Holds the copied image between starting the crop and uploading its result, so the crop
	 * activity and uploadPicture work on the same file.
	 */
	public Uri cropUri;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed step ends the chain here, and nothing is uploaded.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		Uri uri;
		switch (requestCode) {
		case REQUEST_GALLARY_PICK:
			if (data != null) {
				if (isPortfolio) {
					// Portfolio picks come from the "syrinor.ACTION_PICK" gallery, which
					// returns a file path in "single_path" rather than a content Uri. That is why
					// the same request code is split on isPortfolio.
					String single_path = data.getStringExtra("single_path");
					uploadPicture(Uri.fromFile(new File(single_path)));
				} else {
					uri = data.getData();
					// The picked image is copied first and the crop runs on the copy; the crop
					// result comes back under REQUEST_UPLOAD_PICTURE, so the cropped cropUri is
					// uploaded next.
					cropUri = PhotoUtil.copyImageFile(this, uri);
					startActivityForResult(PhotoUtil.createIntentToCrop(cropUri), REQUEST_UPLOAD_PICTURE);
				}
			}
			break;
		// Starts the crop again on cropUri and sends its result to the upload step.
		case REQUEST_CROP_PHOTO:
			uri = cropUri;
			startActivityForResult(PhotoUtil.createIntentToCrop(uri), REQUEST_UPLOAD_PICTURE);
			break;
		case REQUEST_UPLOAD_PICTURE:
			uri = cropUri;
			uploadPicture(uri);
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The update is posted only when an upload happened and pictures remain; the activity
		// finishes on success and on error alike, so back always leaves the screen.
		if (updatedPortfolio && adapter.getCount() > 0) {
			util.new RequestTask(am.progressDialog()) {
				@Override
				public void onException(Throwable t) {
					finish();
				}
				
				@Override
				protected void onResponse(JSONObject response) {
					finish();
				}
				
				@Override
				protected JSONObject request(String path) throws Throwable {
					return util.executeForJSON(Util.httpPost(Util.getApiUrl(path), new PGObject ("is_portfolio_updated", true)));
				}
			}.execute("User/update_profile");
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * btn_add opens the custom portfolio gallery; btn_delete either confirms and deletes the
	 * current portfolio page or starts replacing the core picture.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			showCustomGallery();
			break;
		case R.id.btn_delete:
			if (isPortfolio) {
				new EditDialog(am.getActivity(), 0, am.getString(R.string.message_delete_check)) {
					@Override
					public void onPositive(LinearLayout layout) {
						// The position is read when the user confirms, so the page showing at that
						// moment is the one deleted.
						deletePicture(viewpager.getCurrentItem());
						
						dismiss();
					};
				}.setOk(am.getString(R.string.ok)).show();
			} else {
				showPhotoDialog();
			}
			break;
		}
	}
	
	private void deletePicture(final int position) {
		util.new DeleteTask() {
			@Override
			protected void onResponse(JSONObject response) {
				// Reloads and selects the previous page so the user stays next to the deleted
				// picture: deleting page 3 lands on page 2, and deleting page 0 stays on 0.
				loadPicture(position == 0 ? 0 : position - 1);
				
				setResult(RESULT_OK, getIntent());
			}
		}.execute("User/portfolio?pid=", adapter.getItemId(position));
	}
	
	private void loadPicture(final int position) {
		// Emptying the adapter first clears the pager while the request runs, so stale pictures
		// are not shown.
		adapter.clear();
		adapter.notifyDataSetChanged();
		String apiPath = isPortfolio ? String.format("User/%d/portfolio", friendId) : String.format("User/%d/picture", friendId);
		util.new RequestTask(am.progressDialog()) {
			@Override
			protected void onResponse(JSONObject response) {
				arrPicture = response.optJSONArray("data");
				int count = arrPicture.length();
				JSONObject obj;
				RelativeLayout.LayoutParams paramsTopMessage = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// With pictures, the top message sits at the top of the screen; with none, it is
				// centred vertically and the counter and delete button are hidden.
				if (count > 0) {
					paramsTopMessage.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					tvPicCount.setVisibility(isPortfolio ? View.VISIBLE : View.GONE);
					btnDel.setVisibility(isMine ? View.VISIBLE : View.GONE);
				} else {
					paramsTopMessage.addRule(RelativeLayout.CENTER_VERTICAL);
					tvPicCount.setVisibility(View.GONE);
					btnDel.setVisibility(View.GONE);
				}
				tvMessageTop.setLayoutParams(paramsTopMessage);
				
				for (int i = 0; i < count; i ++) {
					obj = arrPicture.optJSONObject(i);
					// Array entries that are not JSON objects are skipped, so the page count can
					// be lower than the array length.
					if (obj != null) {
						adapter.add(obj);
					}
				}
				updateCount();
				adapter.notifyDataSetChanged();
				
				// The requested page is selected only after the new data is in the adapter.
				viewpager.setCurrentItem(position);
			}
		}.execute(apiPath);
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	@Override
	public void onPageSelected(int position) {
		// The "n/total" counter exists only in portfolio mode, so it is refreshed only there.
		if (isPortfolio) {
			updateCount();
		}
	}
	
	private void showPhotoDialog() {
		if (adapter.getCount() >= MAX_PICTURE_COUNT) {
			new EditDialog(this, 0, getString(R.string.message_writing_limit_pictures, MAX_PICTURE_COUNT)) {
				@Override
				public void onPositive(LinearLayout layout) {
					dismiss();
				}
			}.setOk(R.string.ok).setVisibilityBtn2(View.GONE).show();
		} else {
			Intent intent = PhotoUtil.takeGalleryAction();
			startActivityForResult(intent, REQUEST_GALLARY_PICK);
		}
	}
	
	private void showCustomGallery() {
		if (adapter.getCount() >= MAX_PICTURE_COUNT) {
			new EditDialog(this, 0, getString(R.string.message_writing_limit_pictures, MAX_PICTURE_COUNT)) {
				@Override
				public void onPositive(LinearLayout layout) {
					dismiss();
				}
			}.setOk(R.string.ok).setVisibilityBtn2(View.GONE).show();
		} else {
			Intent intent = new Intent("syrinor.ACTION_PICK");
		    startActivityForResult(intent, REQUEST_GALLARY_PICK);
		}
	}
	
	/**
	 * Each page is one picture's JSON object from the server list.
	 */
	class ImageAdapter extends ListPagerAdapter<JSONObject> implements EnlargeableView.OnResizedListener {

		public long getItemId(int position) {
			// optLong returns 0 when the entry has no "id".
			return getItem(position).optLong("id");
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final JSONObject picture = getItem(position);
			View view =  am.inflate(R.layout.picture_item, container);
			container.addView(view);

			view.setBackgroundResource(android.R.color.transparent);
			final EnlargeableView ev = (EnlargeableView) view.findViewById(R.id.picture);
			ev.setOnResizedListener(this);
			// The image URL comes from the entry's "picture" field.
			util.loadIcon(ev, picture.optString("picture"));

			return view;
		}
		
		@Override
		public void onResized(boolean horizontalOverflowed) {
			// While the enlarged picture is wider than the screen, paging is switched off so
			// horizontal drags pan the image instead of turning the page.
			viewpager.setPagingEnabled(!horizontalOverflowed);
		}
		
	}
	
	private void updateCount() {
		// Shows the page as 1-based: current item 2 with 5 pictures reads "3/5".
		tvPicCount.setText((viewpager.getCurrentItem() + 1) + "/" + adapter.getCount());
	}
	
	private void uploadPicture(final Uri uri) {
		util.new RequestTask(am.progressDialog()) {
			@Override
			public void onException(Throwable t) {
				super.onException(t);
				// Dropping cropUri on failure means a later REQUEST_UPLOAD_PICTURE result cannot
				// resend an old file.
				cropUri =  null;
			}
			
			@Override
			protected JSONObject request(String path) throws Throwable {
				InputStream reader = getContentResolver().openInputStream(uri);
				String urlResult;
				if (isPortfolio) {
					// Uploads always go to the signed-in user's own id, which matches the edit
					// controls appearing only when isMine is true.
					urlResult = "User/" + Util.userId + "/portfolio";
					updatedPortfolio = true;
				} else {
					// The is_core=1 query marks the upload as the core picture instead of a
					// portfolio entry.
					urlResult = "User/" + Util.userId + "/picture?is_core=1";
				}
				// The result is set before the upload finishes, so the caller is told to refresh
				// even if the request then fails.
				setResult(RESULT_OK, getIntent());
				return util.uploadImage(urlResult, reader);
			}

			@Override
			protected void onResponse(JSONObject response) {
				if (response != null) {
					// After a successful upload the list reloads from the first page.
					loadPicture(0);
				}
			}
		}.execute();
	}
}
