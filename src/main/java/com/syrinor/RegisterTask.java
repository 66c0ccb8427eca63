/*
 * Sends a sign-up request to the server, then, depending on the sign-up type, offers to share an
 * introduction post to KakaoStory or Facebook and awards a signup point when the post succeeds.
 * Subclasses supply the multipart body through getEntity, and request adds the push registration
 * token to it before posting. onResponse stores the returned user id and chooses the follow-up
 * step by type. Most branches of the share flow end in done, which registers for push messages
 * when a user id is set and then exits the process. The Facebook path shares a session, a progress
 * dialog and the post parameters in fields across its asynchronous callbacks, and whether the
 * dialog is showing decides whether each next step runs.
 */
package com.syrinor;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;
import com.kakao.APIErrorResult;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoStoryHttpResponseHandler;
import com.kakao.KakaoStoryProfile;
import com.kakao.KakaoStoryService;
import com.kakao.MyStoryInfo;
import com.kakao.PhotoKakaoStoryPostParamBuilder;
import com.kakao.helper.Logger;
import com.syrinor.dialog.EditDialog;
import com.syrinor.gcm.GCMUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.LogManager;

public abstract class RegisterTask extends Util.RequestTask implements Session.StatusCallback {
	private Util util;
	/**
	 * Static so that the static done method and the static nested handler class can reach it; each
	 * constructor call overwrites it with the manager of the latest util.
	 */
	private static ActivityManager am;
	/**
	 * Sign-up type codes; the chosen one is also sent as the point source in addUserSignupPoint,
	 * so a Facebook sign-up sends source "-102".
	 */
	public static final int TYPE_SIGNUP_EMAIL = -101;
	public static final int TYPE_SIGNUP_FACEBOOK = -102;
	public static final int TYPE_SIGNUP_KAKAOTALK = -103;
	public static final int TYPE_SIGNUP_GOOGLEPLUS = -104;
	private int type;
	private Session fbSession;
	/**
	 * Progress dialog for the Facebook steps; requestFBMeData and uploadPostToFacebook go on only
	 * while it is showing, so dismissing it stops the chain.
	 */
	private Dialog fbDialog;
	private static String PERMISSION =  "publish_actions";

	public RegisterTask(Util util, int type) {
		// Qualified superclass constructor call, required because RequestTask is an inner class of
		// Util and must be bound to this util instance.
		util.super();
		this.util = util;
		am = util.getActivityManager();
		this.setProgressDialog(am.progressDialog());
		this.setHandling(Util.Handling.HANDLING_SHOW_ALERT);
		this.type = type;
	}
	
	private void addUserSignupPoint() {
		// Point record of type 100 worth five points, with the sign-up type code as its source.
		PGObject data = new PGObject();
		data.put("uid", Util.userId);
		data.put("type", 100);
		data.put("source", String.valueOf(this.type));
		data.put("point", 5);
		
		// The success and the failure path both end in done, so the process exits whether or not
		// the point was recorded.
		this.util.new PostTask(data){
			
			@Override
			protected void onResponse(JSONObject json) {
				am.makeToast(R.string.message_invite_successfully).show();
				RegisterTask.done();
			}
			
			public void onException(Throwable t) {
				super.onException(t);
				RegisterTask.done();
			};
			
		}.execute("User/point");
	}
	
	/**
	 * Session callback registered when publish permission is requested or the session is reopened
	 * for posting; once the session is open it retries publishOnFacebook with the parameters built
	 * in uploadPostToFacebook.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (exception != null) {
			exception.printStackTrace();
			// fbDialog is already set here, because this callback is only registered after
			// loadFbMe has created it.
			fbDialog.dismiss();
			done();
		} else if (state.isOpened()) {
			publishOnFacebook(parameters);
		} else {
			LogManager.method("call",  session,  state);
			done();
		}
	}
	
	// Registers for push messages when signed in, then ends the process.
	private static void done() {
		if (Util.userId > 0) {
			GCMUtils.register(am.getBaseContext());
		}
		System.exit(0);
	}
	
	/**
	 * Returns the lowercase extension with its dot, cut before a query mark, or null when there is
	 * no dot or the dot is the first or last character; for "pic.PNG?x=1", i is 3 and p is 7,
	 * giving ".png".
	 */
	public static String getExtension(String fileName) {
		String extension = null;
		int i = fileName.lastIndexOf('.');
		int p = fileName.lastIndexOf("?");

		if (i > 0 && i < fileName.length() - 1) {
			Locale curLocale = java.util.Locale.getDefault();
			if (p < 0) {
				extension = fileName.substring(i).toLowerCase(curLocale);
			} else {
				extension = fileName.substring(i, p).toLowerCase(curLocale);
			}
		}

		return extension;
	}

	/**
	 * Shared KakaoStory handler in which a non-story user, an API failure and a closed session
	 * each end the flow through done, so subclasses only need onHttpSuccess.
	 */
	private static abstract class MyKakaoStoryHttpResponseHandler<T> extends KakaoStoryHttpResponseHandler<T> {
		@Override
		protected void onNotKakaoStoryUser() {
			am.makeToast("not KakaoStory user").show();
			done();
		}

		@Override
		protected void onFailure(final APIErrorResult errorResult) {
			String errMsg = "MyKakaoStoryHttpResponseHandler : failure : " + errorResult;
			Logger.getInstance().d(errMsg);
			done();
		}

		@Override
		protected void onHttpSessionClosedFailure(final APIErrorResult errorResult) {
			done();
		}
	}

	protected String fbMyName;
	private Bundle parameters;
	
	@Override
	protected JSONObject request(String uri) throws Throwable {
		// The subclass builds the body, and the push registration token is added to it, so the
		// registration state at this moment decides which token is sent.
		PGMultipartEntity entity = getEntity();
		entity.addParameter("token", GCMRegistrar.getRegistrationId(am.getBaseContext()));
		// Posts to the Register path under Util.URL.
		HttpPost postRequest = new HttpPost(Util.URL +"/Register");
		postRequest.setEntity(entity);
		return this.getUtil().executeForJSON(postRequest);
	}

	@Override
	protected void onResponse(JSONObject json) {
		// A false is_signup means an existing account, so the flow ends at once; optLong yields 0
		// for a missing id, which makes done skip push registration.
		boolean isSignup = json.optBoolean("is_signup");
		Util.userId = json.optLong("id");
		if (isSignup) {
			// An optional server message is shown first in a non-cancelable dialog with one
			// button, and the share offer follows only after OK is pressed.
			String msg = json.optString("message", null);
			if (msg == null) {
				onResponseSignupType();
			} else {
				new EditDialog(am.getActivity(), am.getString(R.string.alert), Gravity.NO_GRAVITY, msg) {
					public void onPositive(LinearLayout layout) {
						dismiss();
						onResponseSignupType();
					};
				}.setCancelableInAndOut(false).setOk(am.getString(R.string.ok)).setVisibilityBtn2(View.GONE).show();
			}
		} else {
			done();
		}
	}
	
	private void onResponseSignupType() {
		// Kakao and Facebook sign-ups get a share offer whose decline ends the flow; Google+ and
		// email sign-ups end at once, and any other type matches no case, so nothing further
		// happens.
		switch (type) {
			case TYPE_SIGNUP_KAKAOTALK:
				new EditDialog(am.getActivity(), am.getString(R.string.share_with_kakaostory), Gravity.NO_GRAVITY, am.getString(R.string.message_introduce_app_and_provide_sticker)) {
		    		public void onPositive(LinearLayout layout) {
		    			dismiss();
		    			uploadPostToKakaoStory();
					};
					
					public void onNegative() {
						dismiss();
						done();
					};
		    	}.setCancelableInAndOut(false).setOk(R.string.invite).show();
				break;
				
			case TYPE_SIGNUP_FACEBOOK:
				new EditDialog(am.getActivity(), am.getString(R.string.share_with_facebook), Gravity.NO_GRAVITY, am.getString(R.string.message_introduce_app_and_provide_sticker)) {
		    		public void onPositive(LinearLayout layout) {
		    			dismiss();
		    			loadFbMe();
					};

					public void onNegative() {
						dismiss();
						done();
					};
		    	}.setCancelableInAndOut(false).setOk(R.string.invite).show();
				break;
			case TYPE_SIGNUP_GOOGLEPLUS:
			case TYPE_SIGNUP_EMAIL:
				done();
				break;
		}
	}
	
	private void requestPostPhotoToKakaoStory(String userName,final String[] imageURLs) {
		// Builds a photo post from the uploaded image URLs, with a greeting that names the user
		// and launch parameters that carry the user id.
		PhotoKakaoStoryPostParamBuilder photoParam = new PhotoKakaoStoryPostParamBuilder(imageURLs);

		photoParam.setContent(am.getString(R.string.message_share_content_start_syrinor, userName));

		try {
			Bundle postParam = photoParam
					.setAndroidExecuteParam("user=" + Util.userId)
					.setIOSExecuteParam("user=" + Util.userId)
					.build();

			KakaoStoryService.requestPost(KakaoStoryService.StoryType.PHOTO, new MyKakaoStoryHttpResponseHandler<MyStoryInfo>() {
				@Override
				protected void onHttpSuccess(final MyStoryInfo result) {
					// A post id confirms the story was created, and only then is the signup point
					// awarded.
					if (result.getId() != null) {
						addUserSignupPoint();
					} else {
						done();
					}
				}
			}, postParam);
		} catch (KakaoParameterException e) {
			done();
		}
	}

	/**
	 * Must be called before a Facebook share, because loadFbMe and the later steps dereference
	 * fbSession.
	 */
	public RegisterTask setFBSession(Session session) {
		this.fbSession = session;
		return this;
	}

	/**
	 * Shows the progress dialog, then reads the user's name, first opening the session with
	 * public_profile read permission when it is not open.
	 */
	private void loadFbMe() {
		fbDialog = am.progressDialog();
		fbDialog.show();
		
		if (fbSession.isOpened()) {
			requestFBMeData();
		} else {
			fbSession.openForRead(new Session.OpenRequest(am.getActivity())
			.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
			.setCallback(new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					// A cancelled login dismisses the dialog and swaps in a fresh session without
					// calling done, so the process keeps running.
					if (exception instanceof FacebookOperationCanceledException) {
						fbDialog.dismiss();
						fbSession = util.createFacebookSession();
					} else if (exception != null) {
						exception.printStackTrace();
						fbDialog.dismiss();
						done();
						
					} else if (state.isOpened()) {
						requestFBMeData();
					}
				}
			}).setPermissions(Arrays.asList("public_profile")));
		}
	}

	public abstract PGMultipartEntity getEntity() throws Throwable;
	
	/**
	 * Requests only the name field of me, in the device locale, with a 10-second timeout; the name
	 * feeds uploadPostToFacebook.
	 */
	private void requestFBMeData() {
		if (fbDialog.isShowing()) {
			Bundle params = new Bundle();
			params.putString("fields", "name"); 
			params.putString("locale", am.getResources().getConfiguration().locale.toString());
			Request request = new Request(fbSession, "me", params, HttpMethod.GET, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						fbDialog.dismiss();
						done();
					} else {
						GraphObject result = response.getGraphObjectAs(GraphUser.class);
						// Checked again because the dialog may have been dismissed while the
						// request was running.
						if (fbDialog.isShowing()) {
							fbMyName = result.getInnerJSONObject().optString("name");
							uploadPostToFacebook();
						}
					} 
				}
			});
	
			RequestBatch requests = new RequestBatch(request);
			requests.setTimeout(10000);
			requests.executeAsync();
		}
	}

	/**
	 * Without publish_actions it asks for that permission with this object as callback, and call
	 * then retries here; with the permission it posts the parameters to the photos edge.
	 */
	private void publishOnFacebook(Bundle parameters) {
		if (!fbSession.getPermissions().contains(PERMISSION)) {
			fbSession.requestNewPublishPermissions(
					new Session.NewPermissionsRequest(am.getActivity(), PERMISSION).setCallback(this));
		} else {
			Request.executeBatchAsync(new Request(fbSession, "me/photos", parameters, HttpMethod.POST, new Request.Callback() {
				
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					fbDialog.dismiss();
					if (error != null) {
						error.getException().printStackTrace();
						done();
					} else {
						// Detaches this callback so that later session changes no longer re-enter
						// call.
						fbSession.removeCallback(RegisterTask.this);
						addUserSignupPoint();
					}
				}
			}));
		}
	}
	
	private void uploadPostToFacebook() {
		if (fbDialog.isShowing()) {
			// Kept in a field because call needs these parameters when the session opens
			// asynchronously.
			parameters = new Bundle();
			parameters.putString("message", am.getString(R.string.message_share_content_start_syrinor, fbMyName) + "\n\nFree Download: app.photoshare.example");
			parameters.putString("url", "http://image.photoshare.example/share_image.png");
	
			if (fbSession.getState().isOpened()) {
				publishOnFacebook(parameters);
			} else {
				// Reopens the session with this object as callback, and call publishes once the
				// session is open.
				fbSession.openForRead(new Session.OpenRequest(am.getActivity()).setCallback(this));
			}
		}
	}

	private void uploadPostToKakaoStory() {
		// Fetches the story profile for the nickname, copies the share image to a temporary file,
		// uploads it, and then posts using the returned URLs.
		KakaoStoryService.requestProfile(new MyKakaoStoryHttpResponseHandler<KakaoStoryProfile>() {
			@Override
			protected void onHttpSuccess(final KakaoStoryProfile result) {
				try {
					String userName = result.getNickName();
					List<File> imageFiles = new ArrayList<File>();
					final File file = new File(writeStoryImage(R.drawable.share_image));
					imageFiles.add(file);

					KakaoStoryService.requestMultiUpload(new MyKakaoStoryHttpResponseHandler<String[]>() {
						@Override
						protected void onHttpSuccess(final String[] imageURLs) {
							try {
								// Without URLs there is nothing to post, so the flow ends without
								// a point.
								if (imageURLs == null || imageURLs.length == 0) {
									done();
								} else {
									requestPostPhotoToKakaoStory(userName, imageURLs);
								}
							} finally {
								// The temporary file is deleted after the post is requested,
								// whatever the outcome.
								deleteTempFiles();
							}
						}

						private void deleteTempFiles() {
							if (file != null) {
								file.delete();
							}
						}

						// Each failure callback deletes the temporary file before the shared
						// handler ends the flow.
						@Override
						protected void onNotKakaoStoryUser() {
							deleteTempFiles();
							super.onNotKakaoStoryUser();
						}

						@Override
						protected void onFailure(final APIErrorResult errorResult) {
							deleteTempFiles();
							super.onFailure(errorResult);
						}

						@Override
						protected void onHttpSessionClosedFailure(final APIErrorResult errorResult) {
							deleteTempFiles();
							super.onHttpSessionClosedFailure(errorResult);
						}
					}, imageFiles);
				} catch ( Exception e ) {
					am.makeToast(e.getMessage()).show();
				}
			}
		});
	}

	// Copies the resource image into a temporary file in the cache directory and returns its path.
	private String writeStoryImage(int resourceId) throws IOException {
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			in = am.getResources().openRawResource(resourceId);

			TypedValue typedValue = new TypedValue();
			am.getResources().getValue(resourceId, typedValue, true);
			// The resource's file path is read only for its extension, and .jpg is used when none
			// is found.
			String imageFileName = typedValue.string == null ? null : typedValue.string.toString();

			String extension = null;

			if (imageFileName != null) {
				extension = getExtension(imageFileName);
			}

			if (extension == null) {
				extension = ".jpg";
			}

			File diskCacheDir = new File(am.getCacheDir(), "story");
			if (!diskCacheDir.exists()) {
				diskCacheDir.mkdirs();
			}

			// Names are unique per millisecond inside cache/story, in the form temp_ followed by
			// the current millis and the extension.
			String destFileName = diskCacheDir.getAbsolutePath() + File.separator + "temp_" + System.currentTimeMillis() + extension;

			fos = new FileOutputStream(destFileName);

			// Copies the stream in 1 KB chunks until read returns -1.
			final byte[] buffer = new byte[1024];
			int readcount = 0;
			while ((readcount = in.read(buffer)) != -1) {
				fos.write(buffer, 0, readcount);
			}
			return destFileName;

		} finally {
			// Errors while closing are ignored so they cannot replace the returned path or an
			// earlier exception.
			try {
				if (in != null)
					in.close();
				if (fos != null)
					fos.close();
			} catch ( Throwable ignore ) {
			}
		}
	}
}
