/*
 * Signs the user up through Facebook, KakaoTalk or Google+, or hands off to an email login screen.
 * Each button in onClick opens or reuses that provider's session and fetches the user's profile.
 * The profile then goes to a RegisterTask subclass whose getEntity builds a multipart form with
 * the provider id, name, upper-cased country, "ALL" as connectable_country and, when one exists, a
 * downloaded picture stream. Facebook and KakaoTalk pass one progress dialog along the whole
 * chain, and the Facebook steps continue only while that dialog is still showing. Google+ runs
 * through the GoogleApiClient callbacks: a resolvable failure starts a resolution activity under
 * RC_SIGN_IN, onActivityResult reconnects, and onConnected fetches the person.
 */
package com.syrinor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.inject.Inject;
import com.kakao.APIErrorResult;
import com.kakao.AuthType;
import com.kakao.MeResponseCallback;
import com.kakao.SessionCallback;
import com.kakao.UserManagement;
import com.kakao.UserProfile;
import com.kakao.exception.KakaoException;
import com.syrinor.PGMultipartEntity;
import com.syrinor.R;
import com.syrinor.RegisterTask;
import com.syrinor.Util;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboActivity;

@SuppressWarnings("deprecation")
public class SignupAndLogin extends RoboActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code for the Google sign-in resolution activity; onActivityResult matches it to
     * reconnect the client.
     */
    private static final int RC_SIGN_IN = 0;

    @Inject
    ActivityManager am;
    @Inject
    Util util;
    /**
     * Facebook session, created on the first Facebook tap and replaced through
     * util.createFacebookSession after a failed or cancelled login.
     */
    Session mSession;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set while a Google resolution activity is running so onConnectionFailed does not start a
     * second one; cleared when that activity returns OK or when sending its intent fails.
     */
    private boolean mIntentInProgress;

    /**
     * Receives KakaoTalk session events; an opened session leads straight to the profile fetch.
     */
    private final SessionCallback mySessionCallback = new MyKaKaoSessionStatusCallback();
    /**
     * Device locale captured once at creation and sent as the locale parameter of the Facebook
     * profile request.
     */
    private Locale locale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signup_and_login);
        
        locale = getResources().getConfiguration().locale;
        
        // The client is only built here; it connects when the Google+ button is tapped, after a
        // resolution returns OK, or after a suspension.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        
        // Offline, the message shows after the Google client and locale are set, so the login
        // buttons still work once the network is back.
        if (!am.isNetworkConnected()) {
        	am.showErrorMessage(R.string.message_not_connected);
        	return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook's login activity result must be handed to the session so its status callback
        // fires.
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            mSession.onActivityResult(this, requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK) {
            if (requestCode == RC_SIGN_IN) {
                mIntentInProgress = false;

                if (!mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.connect();
                }
                // The screen stays until the connection signs in and registers.
                return;
            }
            
            // Any other OK result ends this screen, starting the returned intent first when one is
            // present.
            if (data != null)
            	startActivity(data);
            
            finish();
        } else {
            // Results that are not OK go to the default handling, including a cancelled Google
            // resolution, so the Google client is not reconnected.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * KakaoTalk session callback; a closed session is only logged.
     */
    private class MyKaKaoSessionStatusCallback implements SessionCallback {
        @Override
        public void onSessionOpened() {
            Log.i("UserTest", "콜백 세션 성공");
            getKakaoTalkUserData();
        }

        @Override
        public void onSessionClosed(final KakaoException exception) {
            Log.i("UserTest", "콜백(세션 삭제됨)");
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
        // Only a connected client is disconnected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Handles the four login buttons by view id. Facebook shows its progress dialog at once,
     * KakaoTalk shows one when it fetches the profile, and Google+ shows none.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login_facebook:
            final Dialog pd = am.progressDialog();
            pd.show();

            // The session is created once and made active so the Facebook SDK uses it for login
            // and for the result handling in onActivityResult.
            if (mSession == null) {
                mSession = new Session(this);
                Session.setActiveSession(mSession);
            }

            // An already opened session skips login and goes straight to the profile request with
            // the same dialog.
            if (!mSession.isOpened()) {
                mSession.openForRead(
                    new Session.OpenRequest(this)
                        .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
                        .setCallback(new Session.StatusCallback() {
                            @Override
                            public void call(Session session, SessionState state, Exception exception) {
                                // A failed or cancelled login gets a fresh session from util so the
                                // next tap can open it again; a failure other than cancel is also shown.
                                if (exception instanceof FacebookOperationCanceledException) {
                                    pd.dismiss();
                                    mSession = util.createFacebookSession();
                                } else if (exception != null) {
                                    exception.printStackTrace();
                                    pd.dismiss();
                                    mSession = util.createFacebookSession();
                                    am.alert(exception.getMessage());
                            	} else if (state.isOpened()) {
                            		getFacebookUserData(pd);
                            	}
                            }
                        })
                        .setPermissions(Arrays.asList(new String[]{"public_profile", "user_interests",
                                "user_work_history", "user_education_history"}))
                    );
            } else {
                getFacebookUserData(pd);
            }
            break;
        case R.id.login_kakaotalk:
            // A true result from initializeSession or a closed current session both open a
            // KakaoTalk login, and the profile fetch then comes from onSessionOpened; only an
            // already open session fetches it directly.
            if (com.kakao.Session.initializeSession(this, mySessionCallback, AuthType.KAKAO_TALK)
                    || !com.kakao.Session.getCurrentSession().isOpened()) {
            	com.kakao.Session.getCurrentSession().open(AuthType.KAKAO_TALK);
            } else {
                Log.i("UserTest", "is opened: 세션 열려있음");
                getKakaoTalkUserData();
            }
            break;
        case R.id.login_googleplus:
            // Resetting the flag lets a failed connection start a resolution again.
            mIntentInProgress = false;
            mGoogleApiClient.connect();
            break;
        case R.id.login_email:
        	// Email login moves to another screen and closes this one.
        	am.startActivity(Login_.class);
        	finish();
            break;
        }
    }

    /**
     * Requests the Facebook "me" profile with interests, work, education and a 640-wide picture;
     * nothing is sent if the dialog was already dismissed. A request error dismisses the dialog
     * and alerts the message, otherwise the GraphUser moves on with the same dialog.
     */
    private void getFacebookUserData(final Dialog pd) {
    	if (pd.isShowing()) {
    		Bundle params = new Bundle();
            params.putString("fields", "name,interests,picture.width(640),work,education");
            params.putString("locale", locale.toString());
            Request request = new Request(mSession, "me", params, HttpMethod.GET,
                new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                        	pd.dismiss();
                        	am.alert(error.getErrorMessage());
                        } else {
                            GraphUser fbUser = response.getGraphObjectAs(GraphUser.class);
                            registerWithFacebook(fbUser, pd);
                        }
                    }
                });
            RequestBatch batch = new RequestBatch(request);
            batch.setTimeout(10 * 1000); // 10 sec
            batch.executeAsync();
        }
    }
    
    /**
     * Reads the signed-in Google+ person from the connected client and registers it; onConnected
     * calls it only after a non-null check.
     */
    private void getGoogleUserData() {
    	Person googleUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        registerWithGoogle(googleUser);
    }
    
    /**
     * Shows a progress dialog and asks KakaoTalk for the user's profile. Success passes the
     * profile and dialog to registration; every other outcome only logs and dismisses the dialog.
     */
    private void getKakaoTalkUserData() {
    	final Dialog pd = am.progressDialog();
    	pd.show();
        UserManagement.requestMe(new MeResponseCallback() {
            @Override
            protected void onSuccess(final UserProfile userProfile) {
            	registerWithKakaoTalk(userProfile, pd);
            }

            @Override
            protected void onNotSignedUp() {
                Log.i("UserTest", "사용자 정보 요청 실패(아직 가입 안함)");
                pd.dismiss();
            }

            @Override
            protected void onSessionClosedFailure(final APIErrorResult errorResult) {
                Log.i("UserTest", "사용자 정보 다시 시도해라");
                pd.dismiss();
            }

            @Override
            protected void onFailure(final APIErrorResult errorResult) {
                Log.i("UserTest", "사용자 정보 요청 실패");
                pd.dismiss();
            }
        });
    }

    /**
     * The dialog is checked again because the Graph request completes asynchronously and the
     * dialog may have been dismissed by then.
     */
    private void registerWithFacebook(final GraphUser fbUser, final Dialog pd) {
    	if (pd.isShowing()) {
			new RegisterTask(util, RegisterTask.TYPE_SIGNUP_FACEBOOK) {

	            @SuppressWarnings("rawtypes")
				@Override
				public PGMultipartEntity getEntity() throws Throwable {
					PGMultipartEntity entity = new PGMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					entity.addParameter("fbid", fbUser.getId());
					entity.addParameter("name", fbUser.getName());
					entity.addParameter("country", am.getLocale().getCountry().toUpperCase());
					entity.addParameter("connectable_country", "ALL");
					
		            // The raw Graph JSON is read because interests, education and work are nested
		            // objects and arrays.
		            JSONObject user = fbUser.getInnerJSONObject();
					
					// 관심사 분석
		            JSONObject obj = user.optJSONObject("interests");
		            if (obj != null) {
						JSONArray interests = obj.optJSONArray("data");
						for (int i=0 ; i<interests.length() ; i++) {
							JSONObject interest = interests.optJSONObject(i);
							// Each interest adds another "interests" parameter, so the server
							// receives a repeated field rather than one joined value.
							entity.addParameter("interests", interest.optString("name"));
						}
					}
		            
					// 학교경력 분석
					JSONArray educations = user.optJSONArray("education");
					if (educations != null) {
						for (int i=0 ; i<educations.length() ; i++) {
							JSONObject education = educations.optJSONObject(i);
							JSONObject school = education.optJSONObject("school");
							// Schools and jobs both go into repeated "history" parameters.
							entity.addParameter("history", school.optString("name"));
						}
					}
					
					// 회사경력 분석
					JSONArray works = user.optJSONArray("work");
					if (works != null) {
						for (int i=0 ; i<works.length() ; i++) {
							// Employer "Shop" with position "Clerk" gives "Shop(Clerk)", a
							// position alone gives "(Clerk)", and neither gives an empty entry.
							String name = "";
							JSONObject work = works.optJSONObject(i);
							JSONObject employer = work.optJSONObject("employer");
							JSONObject position = work.optJSONObject("position");
							if (employer != null)
								name = employer.optString("name");
							if (position != null)
								name += "(" + position.optString("name") + ")";
							entity.addParameter("history", name);
						}
					}
					
					// 사진 분석
					JSONObject pictureData = user.optJSONObject("picture").optJSONObject("data");
		            // Facebook's default silhouette picture is not uploaded; otherwise the picture
		            // URL is opened and its stream added as the "picture" part.
		            if (!pictureData.optBoolean("is_silhouette")) {
		            	String url = pictureData.optString("url");
			            InputStream is = new URL(url).openStream();
			            entity.addPart("picture", is);
		            }
					
					return entity;
				}
				
				@Override
				public void onException(Throwable t) {
					// The dialog is dismissed before the base error handling; success handling is
					// left to RegisterTask.
					pd.dismiss();
					super.onException(t);
				}
				
				@Override
				protected void onResponse(JSONObject response) {
					super.onResponse(response);
				}
			}.setFBSession(mSession).execute();
		}
    }

    /**
     * Same form layout as Facebook but keyed by googleplusid, with no interests or history and no
     * progress dialog.
     */
    private void registerWithGoogle(final Person googleUser) {
    	new RegisterTask(util, RegisterTask.TYPE_SIGNUP_GOOGLEPLUS) {
            
            @SuppressWarnings("rawtypes")
			@Override
			public PGMultipartEntity getEntity() throws Throwable {
				PGMultipartEntity entity = new PGMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addParameter("googleplusid", googleUser.getId());
				entity.addParameter("name", googleUser.getDisplayName());
				entity.addParameter("country", am.getLocale().getCountry().toUpperCase());
				entity.addParameter("connectable_country", "ALL");
				
	            // The query string is dropped from the image URL, so "a/photo.jpg?sz=50" becomes
	            // "a/photo.jpg"; a blank result skips the picture.
	            String url = googleUser.getImage().getUrl().split("\\?")[0];
	            if (!StringUtils.isBlank(url)) {
		            InputStream is = new URL(url).openStream();
		            entity.addPart("picture", is);
	            }
				
				return entity;
			}
			
			@Override
			public void onException(Throwable t) {
				super.onException(t);
			}
		}.execute();
    }
    
    /**
     * KakaoTalk form keyed by kakaoid with the nickname as name; the profile image is uploaded
     * only when its path is not blank.
     */
    private void registerWithKakaoTalk(final UserProfile kakaoUser, final Dialog pd) {
    	new RegisterTask(util, RegisterTask.TYPE_SIGNUP_KAKAOTALK) {
            
            @SuppressWarnings("rawtypes")
			@Override
			public PGMultipartEntity getEntity() throws Throwable {
				PGMultipartEntity entity = new PGMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addParameter("kakaoid", kakaoUser.getId());
				entity.addParameter("name", kakaoUser.getNickname());
				entity.addParameter("country", am.getLocale().getCountry().toUpperCase());
				entity.addParameter("connectable_country", "ALL");
				
	            String url = kakaoUser.getProfileImagePath();
	            if (!StringUtils.isBlank(url)) {
		            InputStream is = new URL(url).openStream();
		            entity.addPart("picture", is);
	            }
				
				return entity;
			}
			
			@Override
			public void onException(Throwable t) {
				// A failed registration closes the dialog opened in getKakaoTalkUserData.
				pd.dismiss();
				super.onException(t);
			}
		}.execute();
    }
    
    /**
     * Only one resolution runs at a time: a resolvable failure starts the resolution UI under
     * RC_SIGN_IN, and if its intent cannot be sent the client reconnects. Failures with no
     * resolution are only logged.
     */
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("UserTest", "구글 로그인 실패!!! + result:" + result.toString());
        if (!mIntentInProgress && result.hasResolution()) {
            try {
                mIntentInProgress = true;
                startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Registration starts only when a current person is available; getGoogleUserData reads the
     * person again itself.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("UserTest", "구글 로그인 성공!");
        Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        if (person != null) {
        	getGoogleUserData();
        }
    }

    /**
     * A suspended connection is reconnected at once.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("UserTest", "구글 로그인 중단!!!");
        mGoogleApiClient.connect();
    }
    
}
