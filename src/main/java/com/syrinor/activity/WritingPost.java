/*
 * Screen for writing a new post or editing an existing one: text plus either up to ten pictures,
 * one video or one sticker, and a visibility setting. afterViews picks the mode from the id and
 * ownerId extras. The attachment buttons pass the storage permission check, then open a picker,
 * and onActivityResult hands the result to applyPicture or applyVideo, which build Picture tiles.
 * pictureList, stickerId and strPrivacy are shared by the tiles, the limit checks and the submit
 * path. On submit the text length is checked, then editPosting sends only the text while
 * uploadPosting sends a multipart body with progress; both end in complete.
 */
package com.syrinor.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syrinor.PGMultipartEntity;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.EditDialog;
import com.syrinor.dialog.UploadDialog;
import com.syrinor.talk.Emoticon;
import com.syrinor.talk.EmoticonManager;
import com.syrinor.util.FileUtils;
import com.syrinor.util.ImageUtil;
import com.syrinor.util.customgallery.CustomGallery;
import com.syrinor.util.customgallery.GalleryAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.DrawableManager;
import syrinor.android.ViewManager;

import roboguice.activity.RoboActivity;

@EActivity(R.layout.writing_post)
public class WritingPost extends RoboActivity implements EmoticonManager.EmoticonClickListener, View.OnClickListener {
	
	/**
	 * Cap on picture tiles: once pictureList reaches it, the trailing child of pictures is hidden
	 * and addPictureOrVideo refuses more picks.
	 */
	private final static int MAX_PICTURE_COUNT = 10;
	/**
	 * Video length limit in milliseconds, compared with the duration metadata in applyVideo:
	 * 30*1000 is 30 seconds.
	 */
	private final static long MAX_VIDEO_DURATION = 30*1000;
	/**
	 * Video size limit in bytes, compared with File.length: 60*1024*1024 is 62,914,560 bytes.
	 */
	private final static long MAX_VIDEO_SIZE = 60*1024*1024;
	
	@ViewById(R.id.btn_privacy)
	Button btnPrivacy;
	
	@ViewById(android.R.id.edit)
	EditText messageBox;
	
	@ViewById
	EmoticonManager emoticonManager;
	
	@Extra("android.intent.extra.TEXT")
	String outerText;
	@Extra
	String ownerName;
	@Extra
	long ownerId;
	@Extra
	String content;
	/**
	 * A positive id puts the screen in modification mode: afterViews shows the given content and
	 * hides the toolbar, and submit calls editPosting instead of uploadPosting.
	 */
	@Extra
	long id = 0;
	
	@Inject ActivityManager am;
	
	UploadDialog uploadDialog;
	@Inject Util util;
	
    @ViewById
    LinearLayout pictures;
    
    GalleryAdapter adapter;
    /**
     * Visibility sent with an upload. It is one of "connect all", "just friends", "only
     * foreigners" or "block all", set in afterViews and cycled by the privacy button.
     */
    private String strPrivacy;
   
    /**
     * Full length of the multipart body, set in uploadPosting just before the request runs so the
     * transfer listener can turn bytes sent into a percentage.
     */
    private long totalSize = 0;
    /**
     * Attachments in the order they were added. Each Picture's view sits in pictures at the same
     * position, ahead of the container's trailing child.
     */
    private ArrayList<Picture> pictureList = new ArrayList<>();
    ImageLoader imageLoader;	
    
    private String stickerUrl = "";
    /**
     * Positive only while a sticker is chosen. The starting -1 and the 0 set on a tile delete both
     * count as no sticker in every check here.
     */
    private int stickerId = -1;
    
    private Uri cameraUri;
    /**
     * Name typed in the video dialog; uploadPosting sends it as the "name" parameter next to the
     * video part.
     */
    private String videoName;
    
    /**
     * Both picture and video requests use the storage code, so onRequestPermissionsResult reads
     * isPictureRequest to know which flow to resume.
     */
    private final int MY_PERMISSIONS_REQUEST_STORAGE = 9100;
    private final int MY_PERMISSIONS_REQUEST_CAMERA  = 9101;
    //for storage permission
    private boolean isPictureRequest = true;
    
	/**
	 * Runs once the injected views exist. An ACTION_SEND intent prefills the text. With a profile
	 * owner (ownerId > 0) the post starts private ("block all"), otherwise public ("connect all").
	 * The title and toolbar follow the mode, and a touch on the body closes the emoticon pane and
	 * raises the keyboard.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	@AfterViews
	void afterViews() {
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_story);

		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			messageBox.setText(outerText);
        } 
		
		if(ownerId>0){
			messageBox.setHint(getString(R.string.message_post_good_story, ownerName));
			strPrivacy = "block all";
			btnPrivacy.setText(R.string.privacy_private);
		}else{
			messageBox.setHint(R.string.posting_writing);
			strPrivacy = "connect all";
			btnPrivacy.setText(R.string.privacy_public);
		}
		
		uploadDialog = new UploadDialog(this) {};
		
		TextView tvTitle = (TextView) am.findViewById(android.R.id.title);
		tvTitle.setVisibility(View.VISIBLE);
		am.setViewVisibility(R.id.btn_title_right_second, View.GONE);
		am.setViewVisibility(R.id.btn_title_right_third, View.GONE);
		
		if(isModificationMode()){
			tvTitle.setText(R.string.modify);
			messageBox.setText(this.content);
			am.setViewVisibility(R.id.toolbar, View.GONE);
		}else{
			tvTitle.setText(R.string.post);
			am.setViewVisibility(R.id.toolbar, View.VISIBLE);
		}
		emoticonManager.setEmoticonClickListener(this);
		
		ImageView btnPost = (ImageView) am.findViewById(R.id.btn_title_right_first);
		btnPost.setImageResource(R.drawable.sel_btn_done);
		btnPost.setVisibility(View.VISIBLE);

		am.findViewById(R.id.layout_body).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
			@Override
            public boolean onTouch(View v, MotionEvent event) {
            	if (emoticonManager.isShown()) {
					emoticonManager.hidePane();
                }    
            	showSoftKeyboard(messageBox);
                // Returning false leaves the touch unconsumed, so the body still handles it as
                // usual.
                return false ;
            }
        });
	}

	/**
	 * The custom title feature is requested here, before the content view is set, which the
	 * setFeatureInt call in afterViews relies on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        this.getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
	}
	
	/**
	 * The sticker store result is checked before resultCode, so the group tabs refresh however the
	 * store was closed. Other non-OK results go to the superclass. 61713 and 61716 are the codes
	 * addPictureOrVideo passes to the multi-picker and the video picker. 61714 reads the file from
	 * cameraUri instead of the returned intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == StickerStore.REQUEST_START_STICKER_STORE)
		{
			emoticonManager.refreshGroupTab();
		}else if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		}else{
			switch(requestCode){
			case 61713:
		        if(data != null){
					applyPicture(data);
			}
				break;
			case 61714:
				applyPicture(cameraUri);
				break;
			case 61716:
				applyVideo(data.getData());
				break;
			}
		}			 
	}

	/**
	 * Leaves at once only when the text is blank, no sticker is set and pictureList is empty;
	 * otherwise a yes/no dialog asks first.
	 */
	@Override
	public void onBackPressed() {
		if (emoticonManager.isShown()) {
			emoticonManager.hidePane();
            return;
        }
		
		String text = messageBox.getText().toString().trim();
		if (StringUtils.isBlank(text) && stickerId <= 0 && pictureList.size()<=0) {
            super.onBackPressed();
		} else {
			new EditDialog(WritingPost.this, 0, getString(R.string.message_sure_cancel_writing)) {

				@Override
				public void onPositive(LinearLayout editTexts) {
					// WritingPost.super skips this override, so the confirmed back press does not
					// open the dialog again.
					WritingPost.super.onBackPressed();
				}
			}.setOk(getString(android.R.string.yes)).setCancel(getString(android.R.string.no)).show();
		}
	}
	
	/**
	 * Clicks from disabled views are ignored. The method is synchronized on the activity.
	 */
	@Override
	public synchronized void onClick(View v) {
		
		if(v.isEnabled()) {

			switch(v.getId()) {
            case R.id.btn_title_left:
            	finish();
            	break;
            case android.R.id.edit:
            	if (emoticonManager.isShown()) {
    				emoticonManager.hidePane();
                }
            	showSoftKeyboard(messageBox);
            	break;
            case R.id.btn_title_right_first:
            	String story = messageBox.getText().toString().trim();
            	// isTextLessThan shows its own toast and returns true when the text is too short,
            	// so nothing is sent.
            	if(!isTextLessThan(story)) {
                	if(isModificationMode()) {
                		editPosting(story);
                	}else {
                		uploadPosting(story);
                	}
            	}
            	break;
            // The button toggles the pane. The pane opens only when checkStickerAddable allows it,
            // and that method toasts the reason otherwise.
            case R.id.btn_sticker:
            	InputMethodManager imm = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
				if (emoticonManager.isShown()) {
					emoticonManager.hidePane();

				} else if (checkStickerAddable()) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					emoticonManager.showPane();
				}
				break;
            // For a profile owner the button flips between "block all" and "connect all".
            // Otherwise it cycles "connect all", "just friends", "only foreigners", then back to
            // "connect all". Any other value, such as "block all", restarts the cycle at "connect
            // all".
            case R.id.btn_privacy:
            	String nextPrivacy;
            	if(ownerId>0) {
            		if(strPrivacy.equalsIgnoreCase("connect all")) {
                		nextPrivacy = "block all";
                	}else {
                		nextPrivacy = "connect all";
                	}
            	}else {
            		if(strPrivacy.equalsIgnoreCase("connect all")) {
                		nextPrivacy = "just friends";
                	}else if(strPrivacy.equalsIgnoreCase("just friends")) {
                		nextPrivacy = "only foreigners";
                	}else {
                		nextPrivacy = "connect all";
            		}
            	}

            	// The chosen value picks both a toast message and a button label; any value not
            	// matched falls back to public.
            	String privacy;
            	int privacyResId;
            	if(nextPrivacy.equalsIgnoreCase("block all")) {
            		privacy = getString(R.string.message_privacy_private);
            		privacyResId = R.string.privacy_private;
            	}else if (nextPrivacy.equalsIgnoreCase("just friends")) {
            		privacy = getString(R.string.message_privacy_friends);
            		privacyResId = R.string.privacy_friends;
            	}else if (nextPrivacy.equalsIgnoreCase("only foreigners")) {
            		privacy = getString(R.string.message_privacy_foreigner);
            		privacyResId = R.string.privacy_foreigner;
            	}else {
            		privacy = getString(R.string.message_privacy_public);
            		privacyResId = R.string.privacy_public;
            	}

            	strPrivacy = nextPrivacy;
            	btnPrivacy.setText(privacyResId);
            	am.makeToast(privacy).show();
            	break;
			}
		}
	}
	
	/**
	 * Both request codes are handled the same way. A grant resumes the flow stored in
	 * isPictureRequest. A refusal, or the empty arrays of a cancel, shows a dialog whose settings
	 * button opens this app's details page and closes the screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					addPictureOrVideo(isPictureRequest);
				}else{
					AlertDialog.Builder dialog = new AlertDialog.Builder(WritingPost.this);
					dialog.setTitle(android.R.string.ok);
					dialog.setMessage(R.string.android_need_storage_permission);
					dialog.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent();
							i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							i.setData(Uri.parse("package:" + am.getContext().getPackageName()));
							startActivity(i);
							WritingPost.this.finish();
						}
					});
					dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				return;
			}

			case MY_PERMISSIONS_REQUEST_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					addPictureOrVideo(isPictureRequest);
				}else{
					AlertDialog.Builder dialog = new AlertDialog.Builder(WritingPost.this);
					dialog.setTitle(android.R.string.ok);
					dialog.setMessage(R.string.android_need_storage_permission);
					dialog.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent();
							i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							i.setData(Uri.parse("package:" + am.getContext().getPackageName()));
							startActivity(i);
							WritingPost.this.finish();
						}
					});
					dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				return;
			}

		}
	}
	
	/**
	 * isPictureRequest is set before the check so that a later permission result resumes the
	 * picture flow. Without the storage permission the method only asks and returns.
	 */
	public void onClickAddPicture(View v){
		isPictureRequest = true;
		String permission = "android.permission.READ_EXTERNAL_STORAGE";
		int externalStorage = ContextCompat.checkSelfPermission(am.getActivity(),
				permission);
		if(externalStorage != PackageManager.PERMISSION_GRANTED){
			util.checkPermissions(permission, MY_PERMISSIONS_REQUEST_STORAGE);
			return;
		}else{
			Util.log(getClass(), "This permission is always CONFIRM. //////////////////////");
			addPictureOrVideo(isPictureRequest);
		}
	}
	
	/**
	 * Same as onClickAddPicture but for the video flow. It also asks under the storage request
	 * code.
	 */
	public void onClickAddVideo(View v){
		isPictureRequest = false;
		String permission = "android.permission.READ_EXTERNAL_STORAGE";
		int externalStorage = ContextCompat.checkSelfPermission(am.getActivity(),
				permission);
		if(externalStorage != PackageManager.PERMISSION_GRANTED){
			util.checkPermissions(permission, MY_PERMISSIONS_REQUEST_STORAGE);
			return;
		}else{
			Util.log(getClass(), "This permission is always CONFIRM. //////////////////////");
			addPictureOrVideo(isPictureRequest);
		}
	}

	/**
	 * The picture flow refuses when a sticker is set or the only tile is a video, and it stops at
	 * MAX_PICTURE_COUNT. The video flow refuses when anything is attached, then asks for a name
	 * before picking.
	 */
	private void addPictureOrVideo(boolean isPicture){ // for permission
		if(isPicture) {
			if(stickerId > 0 ||
					(pictureList.size() == 1 && !StringUtils.isBlank(pictureList.get(0).getVideoPath()))) {
				am.makeToast(R.string.message_writing_limit_images).show();
			} else {
				if(pictureList.size()>= MAX_PICTURE_COUNT){
					am.makeToast(getString(R.string.message_writing_limit_pictures, MAX_PICTURE_COUNT)).show();
				}else{
					emoticonManager.hidePane();
					Intent i = new Intent("syrinor.ACTION_MULTIPLE_PICK");
					startActivityForResult(i, 61713);
				}
			}
		} else { // Video Select
			if(stickerId > 0 || pictureList.size()>0) {
				am.makeToast(R.string.message_writing_limit_images).show();
			} else {
				emoticonManager.hidePane();

				new EditDialog(WritingPost.this, 1, getString(R.string.message_talent_related_in_video)) {
					@Override
					public void onPositive(LinearLayout edits) {
						// Child 1 of the dialog's layout holds the name field.
						videoName = ((EditText) edits.getChildAt(1)).getText().toString().trim();
						if(!StringUtils.isBlank(videoName)) {
							try {
								// The name is sent to Tag/review URL-encoded. The video picker
								// opens only when a response arrives, with the code that
								// onActivityResult routes to applyVideo.
								util.new RequestTask(am.progressDialog()) {
									@Override
									protected void onResponse(JSONObject response) {
										InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
										imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

										startActivityForResult(FileUtils.createGetContentIntent("video/*"), 61716);
										dismiss();
									}
								}.execute("Tag/review?name=", URLEncoder.encode(videoName, "UTF-8"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							am.makeToast(R.string.hint_tag_input).show();
						}
					}
				}.setOk(R.string.ok).setCancel(R.string.cancel_n).setHint(getString(R.string.input_tag)).show();

				Util.showSoftKeyboard(am.getBaseContext());
			}
		}
	}
	
	/**
	 * The emoticon is taken only when checkStickerAddable allows it and the id is at most
	 * 0x7F000000. The id and url are stored before showSticker uses them.
	 */
	@Override
	public void onEmoticonClick(Emoticon emoticon) {
		if(checkStickerAddable() && emoticon.id <= 0x7F000000){
			stickerId = emoticon.id;
			stickerUrl = emoticon.url;
			showSticker();
		}
	}
	
	/**
	 * True only with no sticker and no pictures; in each refusing case a toast names the reason.
	 */
	private boolean checkStickerAddable() {
		boolean addable = false;
		
		if(stickerId > 0){
			am.makeToast(R.string.message_writing_limit_sticker).show();
		}else if(pictureList.size()>0){
			am.makeToast(R.string.message_writing_limit_images).show();
		}else{
			addable = true;
		}
		
		return addable;
	}
	
	/**
	 * Called after a successful edit or upload. RESULT_OK is set before finish so the caller
	 * receives it. When this activity is the task's base, Main_ is started with skipIntro before
	 * it finishes.
	 */
	public void complete() {
		setResult(RESULT_OK);
		if(uploadDialog != null)
			uploadDialog.dismiss();
		
		if(am.isBaseActivity(new ComponentName(this, getClass()))){
			Main_.intent(this).skipIntro(true).start();
		}
		finish();
	}
	
	/**
	 * Sends only the text; privacy, pictures and sticker are not part of an edit. The posting id
	 * is passed with the "Post/" path.
	 */
	private void editPosting(String story){
		PGObject params = new PGObject("content", story);
		util.new PostTask(params) {
			@Override
			protected void onResponse(JSONObject response) {
				complete();
			}
		}.execute("Post/", id);
	}
	
	private boolean isModificationMode() {
		return id > 0;
	}
	
	/**
	 * Returns true, after a toast, when there are no pictures and the text has fewer than 10
	 * characters once whitespace is removed. Example: "hi there !" becomes "hithere!", 8
	 * characters, so it is refused. With one picture even empty text passes.
	 */
	private boolean isTextLessThan(String text) {
		
		if(pictureList.size()==0 && text.replaceAll("\\s", "").length() < 10) {
			am.makeToast(R.string.message_writing_less_than_min_text).show();
			return true;
		}
		return false;
	}

	private void showSoftKeyboard(View v) {
		InputMethodManager mgr = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(v, 0);
	}
	
	/**
	 * Reads the "all_path" string array from the picker and makes one tile per path, as a file
	 * Uri. The trailing child of pictures is hidden once the count reaches MAX_PICTURE_COUNT. Any
	 * exception is logged, and tiles already added stay.
	 */
	private void applyPicture(Intent data) {
		try {
			String[] all_path = data.getStringArrayExtra("all_path");

			ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();

			for (String string : all_path) {
				Picture picture = new Picture();
				picture.setUri(Uri.fromFile(new File(string)));
				pictureList.add(picture);
				pictures.getChildAt(pictures.getChildCount()-1).setVisibility(pictureList.size() >= MAX_PICTURE_COUNT ? View.GONE : View.VISIBLE);
			}

			adapter.addAll(dataT);
		}catch (Exception e) {
			Log.e(getClass().getSimpleName(), "exception on applyPicture", e);
		}
	}
	
	/**
	 * When the load fails, clear removes the half-made tile's view and drops it from pictureList.
	 */
	private void applyPicture(Uri uri) {
		Picture picture = new Picture();
		try {
			picture.setUri(uri);
			pictureList.add(picture);
			pictures.getChildAt(pictures.getChildCount()-1).setVisibility(pictureList.size()>= MAX_PICTURE_COUNT ? View.GONE : View.VISIBLE);
		}catch (Exception e) {
			Log.e(getClass().getSimpleName(), "exception on applyPicture", e);
			picture.clear();
		}
	}
	
	/**
	 * The duration comes from the file's metadata, in milliseconds. When FileUtils gives no path,
	 * time stays null and the File for "" has length 0, so the first check refuses the video.
	 */
	private void applyVideo(Uri uri) {
		String path = FileUtils.getPath(this, uri);
		String time = null;
		
		if (path != null) {
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			metaRetriever.setDataSource(path);
			time = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			try {
				metaRetriever.release();
			} catch (IOException e) {
			}
		}
		long duration = time == null ? 0 : Long.parseLong(time);// Millisecond 1/1000
		
		File file = new File(path == null ? "" : path);
		long size = file.length(); // Byte unit
		
		String extension = FileUtils.getExtension(file.getPath());
		
		// Only ".mp4" is accepted, in any letter case. A video with no file path or no duration is
		// refused the same way.
		if(time == null || !extension.equalsIgnoreCase(".mp4")) {
			new EditDialog(WritingPost.this, getString(R.string.alert), 0, getString(R.string.message_not_apply_format)) {
				@Override
				public void onPositive(LinearLayout editTexts) {
					dismiss();
				}
			}.setOk(R.string.ok).setVisibilityBtn2(View.GONE).show();
		} else if(duration > MAX_VIDEO_DURATION || size > MAX_VIDEO_SIZE) {
			// Example: a 45,000 ms, 70 MB file fails the check, and the dialog shows 45 seconds
			// and 70 MB.
			int sec = (int) duration/1000;
			int sizeMB = (int) size/(1024*1024);
			new EditDialog(WritingPost.this, getString(R.string.alert), 0, getString(R.string.message_limit_video_length_and_size, sec, sizeMB)) {
				@Override
				public void onPositive(LinearLayout editTexts) {
					dismiss();
				}
			}.setOk(R.string.ok).setVisibilityBtn2(View.GONE).show();
		} else {	
			// A passing file gets one tile with a play mark and a thumbnail. Its videoPath marks
			// it as a video for addPictureOrVideo and uploadPosting.
			Picture picture = new Picture();
			try {
				picture.setVideoThumbnailUri(uri);
				pictureList.add(picture);
			}catch (Exception e) {
				Log.e(getClass().getSimpleName(), "exception on applyPicture", e);
				picture.clear();
			}
		}
	}
	
	/**
	 * The tile is built, and building it adds its view to pictures, but it is not put in
	 * pictureList, so the upload sends the sticker only as its id.
	 */
	private void showSticker(){
		Picture picture = new Picture();
		new DrawableManager(picture.imageView).load(stickerUrl);

		emoticonManager.hidePane();		
	}
		
	/**
	 * With a profile owner the path is the per-user one carrying ownerId; otherwise it is the
	 * general postings path.
	 */
	private void uploadPosting(final String text){
		final String path = ownerId != 0 ?
				String.format("User/%d/postings", ownerId) : "User/postings";

		util.new PGTask<Void>() {

			@Override
			protected void progress(Void... params) throws Throwable {
				PGMultipartEntity entity = new PGMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
						new PGMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Percent of the body sent. Example: 2,500,000 of 10,000,000 bytes
								// gives 25.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});
				
				for (Picture picture : pictureList) {
					// Tiles with no bitmap are skipped. A video tile sends its thumbnail as
					// "picture", plus the file as "video" and the typed name.
					if(picture.bitmap != null){
						entity.addPart("picture", picture.getContentBody());
						if(!StringUtils.isBlank(picture.videoPath)) {
							entity.addPart("video", picture.getContentVideoBody());
							entity.addParameter("name", videoName);
						}
					}
				}
				
				if(stickerId > 0) {
					entity.addPart("sticker", new StringBody(Integer.toString(stickerId)));
				}
						
		    	if(!StringUtils.isBlank(strPrivacy))
		    		entity.addParameter("visibility", strPrivacy);
		    	entity.addParameter("content", text);
		    	
				HttpPost post = Util.multipartRequest(path, entity);
				// Set after the body is complete and before the request runs, so the listener
				// divides by the final length.
				totalSize = entity.getContentLength();
				JSONObject response = util.executeForJSON(post);
				throwIfError(response);
			}

			@Override
			public void onPostExecute() throws Throwable {
				// On success a toast is shown and complete closes the screen.
				am.makeToast(R.string.posting_upload_story).show();
				complete();
			}
			
			@Override
			protected void onPreExecute() {
				// The progress bar is reset to 0 before the task starts.
				uploadDialog.setPbProgress(0);
				super.onPreExecute();
			}
			
			@Override
			protected void onProgressUpdate(Object... progress) {
				uploadDialog.setPbProgress((Integer)progress[0]);
				uploadDialog.setTvPbPost((Integer)progress[0]+"%");
			}
			
			@Override
			public void onException(Throwable t) {
				super.onException(t);
			}
		}.setProgressDialog(uploadDialog).execute();
	}
		
	/**
	 * One attachment tile: it owns its inflated view, the scaled and rotated bitmap and, for a
	 * video, the file path. The constructor adds the view to pictures just before the trailing
	 * child, and clear removes both the view and the list entry.
	 */
	class Picture extends ViewManager implements View.OnClickListener {
		private ImageView imageView;
		private Bitmap bitmap;
		private String videoPath;
		private View vPlayVideo;
		
		public Picture(){
			super(am.inflate(R.layout.writing_post_picture));
			
			imageView = (ImageView) findViewById(R.id.picture);
			vPlayVideo = findViewById(R.id.play_video);
			
			findViewById(R.id.btn_delete).setOnClickListener(this);
			pictures.addView(this.getView(), pictures.getChildCount()-1);
		}
		
		/**
		 * Recycles the bitmap and drops the tile, then shows the trailing child only when 1 to 9
		 * tiles remain.
		 */
		public void clear(){
			if(bitmap != null){
				bitmap.recycle();
				bitmap = null;
			}
			if (!StringUtils.isBlank(videoPath)) {
				videoPath = null;
			}
			pictures.removeView(this.getView());
			pictureList.remove(this);
			boolean show = true;
			
			if(pictureList.size()==0 || pictureList.size()>= MAX_PICTURE_COUNT)
				show = false;
			
			pictures.getChildAt(pictures.getChildCount()-1).setVisibility(show ? View.VISIBLE : View.GONE);
		}
		
		/**
		 * Encodes the bitmap as JPEG at quality 100 in memory. It needs a non-null bitmap, which
		 * uploadPosting checks first.
		 */
		public ContentBody getContentBody() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();
			return new ByteArrayBody(data, "image/jpeg", "temp.jpg");
		}
		
		public FileBody getContentVideoBody() {
			return new FileBody(new File(videoPath));
		}
		
		public String getVideoPath() {
			return videoPath;
		}

		/**
		 * Loads the image at the given uri, rotated by its EXIF orientation.
		 */
		public void setUri(Uri uri){
			// The play mark is hidden because this tile holds a still image.
			vPlayVideo.setVisibility(View.GONE);
			
			int degree = 0;
			String imgPath = null;

			imgPath = FileUtils.getPath(WritingPost.this, uri);

			Log.i("UserTest", "imgPath = " + imgPath);

			// The EXIF angle is read from the file path, and the scaled bitmap is then turned by
			// that angle.
			degree = ImageUtil.GetExifOrientation(imgPath);
			Bitmap resizeBitmap = ImageUtil.loadBackgroundBitmap(WritingPost.this, imgPath);
            bitmap = ImageUtil.getRotatedBitmap(resizeBitmap, degree);

			imageView.setImageBitmap(bitmap);
		}
		
		/**
		 * Finds the video's MediaStore id by matching its file path, then the thumbnail file for
		 * that id, and loads it the way setUri does. Each query reads its first row.
		 */
		public void setVideoThumbnailUri(Uri uri){
			vPlayVideo.setVisibility(View.VISIBLE);
			
			int degree = 0;
			String imgPath = null;
			videoPath = FileUtils.getPath(WritingPost.this, uri);
			String[] proj = { MediaStore.Video.Media._ID };
		    Cursor cursor = getContentResolver().query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Video.Media.DATA + "=?", new String[] {videoPath}, null);
		    cursor.moveToFirst();
		    String videoId = cursor.getString(0);
		    cursor.close();
		    String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
		    cursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
															new String[] {MediaStore.Video.Thumbnails.DATA},
															selection,
															new String[] {videoId},
															null);
		    cursor.moveToFirst();
			imgPath = cursor.getString(0);
			cursor.close();
			
	
			degree = ImageUtil.GetExifOrientation(imgPath);
			Bitmap resizeBitmap = ImageUtil.loadBackgroundBitmap(WritingPost.this, imgPath);
            bitmap = ImageUtil.getRotatedBitmap(resizeBitmap, degree);

			imageView.setImageBitmap(bitmap);

		}

		/**
		 * Deleting any tile also drops a chosen sticker. The sticker tile from showSticker is
		 * never put in pictureList, so clear only removes its view.
		 */
		@Override
		public void onClick(View v) {
			if(stickerId > 0) {
				stickerId = 0;
				stickerUrl = null;
			}
			
			clear();
		}

	}
}
