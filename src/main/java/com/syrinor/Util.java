/*
 * Helper for a REST backend: it builds API URLs from a base URL read from a resource bundle, sends
 * requests through one static HTTP client that adds device headers to each call, and turns each
 * response body into a JSONObject. The inner task classes wrap these calls. RequestTask joins its
 * execute arguments into a path, checks connectivity, sends the request, rejects error responses
 * and passes the result to onResponse, while PGTask maps failures to a toast or a dialog according
 * to its Handling mode. Around these sit password hashing, a persistent device id, image loading
 * with rounded corners, date formatting, list conversion and input checks, and most of them reach
 * Android services through the held ActivityManager.
 */
package com.syrinor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.Session;
import com.google.inject.Inject;
import com.google.inject.internal.Nullable;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.syrinor.dialog.EditDialog;
import com.weldanex.ObjectManager;
import com.weldanex.URLManager;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.DrawableManager;
import syrinor.android.Task;

import roboguice.inject.ContextScoped;

@SuppressLint("SimpleDateFormat") 
@ContextScoped
public class Util extends syrinor.Util {
	public static final String KEY_MORE = "more";
	public static final String KEY_MORE_MATCHINGS = "more matchings";

	/**
	 * Count of extra SHA-256 rounds that every getHash overload runs after the first digest, so
	 * each hash applies SHA-256 1008 times in total.
	 */
	public static final int HASH_ITERATION_NUMBER = 1007;

	public static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	public static final DateFormat weekdayFormat = new SimpleDateFormat("E, ");
	/**
	 * Starts as the locale's long date pattern; the static block then strips the year run and the
	 * non-space characters next to it, so a pattern "d MMMM yyyy" becomes "d MMMM ".
	 */
	public static final SimpleDateFormat dayFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.LONG);
	public static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
	
	/**
	 * One synchronized context passed with every request that goes through execute, so all tasks
	 * share the same per-request HTTP state.
	 */
	private static final SyncBasicHttpContext httpContext = new SyncBasicHttpContext(new BasicHttpContext());

	/**
	 * Overwritten by RequestTask.request whenever a GET response carries a "userId" header; no
	 * other code shown sets it.
	 */
	public static long userId;
	/**
	 * Read once at class load from the "syrinor" bundle. If the key is missing, getString
	 * throws and class initialization fails.
	 */
	public static String URL = ResourceBundle.getBundle("syrinor").getString("com.syrinor.url");

	static {
		// day format without the year part
		dayFormat.applyPattern(dayFormat.toPattern().replaceAll("[^MmDd ]*y+[^MmDd ]*", ""));
		try {
			// This client is only used to get default params and a scheme registry; the client
			// kept in httpClient is rebuilt on a thread-safe connection manager, so requests from
			// several tasks can use it at once.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			// Setting this on the shared params lets redirect chains revisit a URL instead of
			// failing.
			params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
			SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Declared after the static block but without an initializer, so the client assigned there is
	 * kept.
	 */
	private static DefaultHttpClient httpClient;
	private ActivityManager am;
	private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 9001;

	public static byte[] base64ToByte(String data) throws IOException{
		return Base64.decode(data,Base64.DEFAULT);
	}

	/**
	 * Sends an HTTP DELETE for the joined path and shows the ActivityManager's progress dialog
	 * while it runs.
	 */
	public class DeleteTask extends RequestTask {
		public DeleteTask() {
			super(am.progressDialog());
		}

		@Override
		protected JSONObject request(String path) throws Throwable {
			Util.log(getClass(), "DeleteTask request function ///////////////////////");
			return executeForJSON(new HttpDelete(getApiUrl(path)));
		}
	}

	public static String byteToBase64(byte[] data){
		return Base64.encodeToString(data,Base64.DEFAULT);
	}

	/**
	 * Base task that holds an optional progress dialog and a Handling mode, which decides how
	 * onException reports a failure (a toast by default).
	 */
	public class PGTask<Param> extends Task<Param> implements DialogInterface.OnDismissListener {
		private Dialog mDialog;
		private Handling handling = Handling.HANDLING_SHOW_ALERT;

		public Util getUtil() {
			return Util.this;
		}

		/**
		 * Accepts a response only when it is non-null, has no "error" object, and has "value" true
		 * or no "value" key. An error object makes its "message" the exception text. A null
		 * response or {"value": false} (what getJSON builds from an empty or "false" body) gets
		 * the generic fail-to-request text.
		 */
		public void throwIfError(JSONObject response) throws JSONException {
			if (response != null) {
				final JSONObject error = response.optJSONObject("error");
				if (error != null) {
					// has error
					Util.log("throwIfError. owner: %s, response: %s", getClass(), response);

					throw new JSONException(error.optString("message"));
				}

				if (response.optBoolean("value", true))
					return;
			}

			Util.log("throwIfError. owner: %s, response: %s", getClass(), response);

			throw new JSONException(am.getString(R.string.error_fail_to_request));
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
		}

		/**
		 * ALERT shows a toast. ERROR and FATAL show a dialog whose Exit button finishes the
		 * activity and ends the process. ERROR also adds a dismissing OK button, while FATAL hides
		 * the second button and cannot be cancelled. ALERT_FATAL is FATAL with the alert title.
		 * NONE does nothing here.
		 */
		public void onError(String message, Handling handling) {
			switch (handling) {
			case HANDLING_SHOW_ALERT:
				am.makeToast(message).show();
				break;
			case HANDLING_SHOW_ERROR:
			case HANDLING_SHOW_FATAL: {
				final EditDialog dialog = new EditDialog(am.getActivity(), am.getString(R.string.error), 0, message) {
					@Override
					public void onPositive(LinearLayout editLayout) {
						am.getActivity().finish();
						System.exit(0);
					}
				}.setOk(am.getString(R.string.exit));
				if (handling == Handling.HANDLING_SHOW_ERROR)
					dialog.setCancel(am.getString(android.R.string.ok));
				else {
					dialog.setVisibilityBtn2( View.GONE).setCancelableInAndOut(false);
				}
				dialog.setOwnerActivity(am.getActivity());
				dialog.show();
				break;
			}
			case HANDLING_SHOW_ALERT_FATAL: {
				final EditDialog dialog = new EditDialog(am.getActivity(), am.getString(R.string.alert), 0, message) {
					@Override
					public void onPositive(LinearLayout editLayout) {
						am.getActivity().finish();
						System.exit(0);
					}
				}.setOk(am.getString(R.string.exit))
				.setVisibilityBtn2( View.GONE)
				.setCancelableInAndOut(false);
				dialog.setOwnerActivity(am.getActivity());
				dialog.show();
			}
			}
		}

		@Override
		public void onClose() {
			// Dismisses the dialog set through setProgressDialog before the base close logic runs.
			if (mDialog != null)
				mDialog.dismiss();
			super.onClose();
		}

		@Override
		public void onException(Throwable t) {
			// Nothing is reported when handling is NONE, when the base context is not an Activity,
			// or when the activity is finishing, since the dialogs need a live activity.
			if (this.handling == Handling.HANDLING_NONE || !(am.getBaseContext() instanceof Activity) || am.getActivity().isFinishing())
				return;

			String message;
			// A local copy, so the upgrade from ALERT to ERROR for connection failures applies
			// only to this report and leaves the task's mode unchanged.
			Handling handling = this.handling;

			if (t instanceof SocketTimeoutException) {
				message = am.getString(R.string.message_failed_to_connect);
				if (handling == Handling.HANDLING_SHOW_ALERT)
					handling = Handling.HANDLING_SHOW_ERROR;
			} else if (t instanceof ConnectException 
					|| t instanceof FileNotFoundException 
					|| t instanceof SocketException) {
				message = am.getString(R.string.error_fail_to_connect_server);
				if (handling == Handling.HANDLING_SHOW_ALERT)
					handling = Handling.HANDLING_SHOW_ERROR;
			} else {
				// Any other throwable uses its own message, e.g. an IOException wrapped by getJSON
				// has a null message and so shows the unknown-error text.
				message = t.getLocalizedMessage();
				if (t instanceof EOFException)
					message = am.getString(R.string.error_fail_to_request_temporary);
				else if (message == null || message.equals(""))
					message = am.getString(R.string.error_not_know);
			}

			onError(message, handling);
		}

		public PGTask<Param> setHandling(Handling handling) {
			this.handling = handling;
			return this;
		}

		/**
		 * Keeps the dialog for onClose to dismiss, but only shows it when the activity is not
		 * finishing.
		 */
		public PGTask<Param> setProgressDialog(Dialog dialog) {
			mDialog = dialog;
			if(!am.getActivity().isFinishing()){
				dialog.show();
			}
			return this;
		}
	}

	/**
	 * Fetches one page of matched users for a tag and passes it to onMatching. progress fills
	 * users and onPostExecute reads it, so users stays null if progress has not run.
	 */
	public abstract class MatchingTask extends PGTask<Object> {
		private long filter;
		private List<PGObject> users;
		private PGObject tag;
		private long tagType;

		public MatchingTask(PGObject tag, long tagType, long filter) {
			this.tag = tag;
			this.tagType = tagType;
			this.filter = filter;
		}

		@Override
		public final void onPostExecute() throws Throwable {
			onMatching(users);
		}

		@Override
		protected final void progress(Object... params) throws Throwable {
			users = getMatchedUsers(tag, tagType, filter);
		}

		protected abstract void onMatching(List<PGObject> matchedUsers);
	}

	/**
	 * Report modes read by PGTask.onError, ordered from silent to process-ending.
	 */
	public enum Handling {
		HANDLING_NONE,
		HANDLING_SHOW_ALERT,
		HANDLING_SHOW_ERROR,
		HANDLING_SHOW_FATAL,
		HANDLING_SHOW_ALERT_FATAL
	}

	/**
	 * POSTs the joined path as a form-encoded body built from params; null params send a POST with
	 * no body.
	 */
	public class PostTask extends RequestTask {
		private Map<String, ?> params;

		public PostTask(Map<String, ?> params) {
			this.params = params;
		}

		@Override
		protected JSONObject request(String path) throws Throwable {
			Util.log(getClass(), "PostTask request function ///////////////////////");
			final String url = getApiUrl(path);
			final HttpPost request;
			if (params == null)
				request = new HttpPost(url);
			else
				request = httpPost(url, params);
			return executeForJSON(request);
		}
	}

	/**
	 * GET task: execute's arguments are concatenated into an API path, e.g. execute("Post/", 42,
	 * "/hits") requests "Post/42/hits". The parsed response is kept for onPostExecute, which
	 * passes it to onResponse. An optional button is disabled while the request runs and enabled
	 * again in onClose.
	 */
	public class RequestTask extends PGTask<Object> {
		private JSONObject response;
		private View mButton;

		public RequestTask() {
		}

		/**
		 * Shows the dialog at construction time, before the task is executed.
		 */
		public RequestTask(Dialog dialog) {
			setProgressDialog(dialog);
		}

		@Override
		public void onClose() {
			if (mButton != null) 
				mButton.setEnabled(true);
			super.onClose();
		}

		@Override
		public final void onPostExecute() throws Exception {
			try {
				onResponse(response);
			} catch(Exception e) {
				// Logs the response that onResponse failed on, then rethrows it so the task's
				// exception handling still sees it.
				log("onPostExecute. response: %s", response);
				throw e;
			}
		}

		@Override
		protected void onPreExecute() {
			if (mButton != null)
				mButton.setEnabled(false);
		}

		protected void onResponse(JSONObject response) throws JSONException {
		}

		@Override
		public final void progress(Object... params) throws Throwable {
			// With no network the task switches itself to ERROR handling for good and fails at
			// once, so the user gets a dialog instead of a toast.
			if (!am.isNetworkConnected()) {
				setHandling(Handling.HANDLING_SHOW_ERROR);
				throw new IOException(am.getString(R.string.message_not_connected));
			}
			final StringBuilder url = new StringBuilder();
			for (Object param : params)
				url.append(param);

			String strUrl = url.toString();
			try {
				response = request(strUrl);
				// throwIfError runs inside the try so that a server error is logged with its URL
				// like a parse failure before it is rethrown.
				throwIfError(response);
			} catch (JSONException e) {
				log(getClass(), "url: %s", strUrl);
				throw e;
			}
		}

		/**
		 * Default GET request. It is the only request path shown that reads the "userId" header,
		 * so subclasses that override it leave Util.userId unchanged.
		 */
		protected JSONObject request(String path) throws Throwable {
			final HttpGet request = new HttpGet(getApiUrl(path));
			final HttpResponse response = Util.this.execute(request);
			final Header[] headers = response.getHeaders("userId");
			if (headers.length > 0)
				Util.userId = Long.parseLong(headers[0].getValue());
			return Util.getJSON(response);
		}

		public RequestTask setButton(View button) {
			mButton = button;
			return this;
		}
	}

	public Util(Context context) {
		am = new ActivityManager(context);
	}

	public Util(ActivityManager am) {
		this.am = am;
	}

	/**
	 * Injection constructor: uses the supplied ActivityManager or builds one from the context when
	 * none is bound.
	 */
	@Inject
	Util(@Nullable ActivityManager am, Context context) {
		this.am = am != null ? am : new ActivityManager(context);
	}

	/**
	 * Closes and clears the token of any active Facebook session before asking the application for
	 * a new one, so the new session does not reuse the old login.
	 */
	public Session createFacebookSession() {
		Session session = Session.getActiveSession();
		if (session != null)
			session.closeAndClearTokenInformation();
		return ((SyrinorApp)am.getApplication()).newSession();
	}

	/**
	 * Adds the client headers to each request. Density picks the resolution: 2.0 gives "xhdpi",
	 * 1.5 gives "hdpi" (not above 1.5), and 1.0 or less gives "mdpi". The version header is the
	 * package versionCode, and the imei header comes from getIMEI, which may write preferences on
	 * its first call.
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		final float density = am.getDisplayMetrics().density;
		final String resolution;
		if (density > 1.5)
			resolution = "xhdpi";
		else if (density > 1)
			resolution = "hdpi";
		else
			resolution = "mdpi";
		request.setHeader("resolution", resolution);
		request.setHeader("store", am.getString(R.string.store));
		request.setHeader("version", Integer.toString(am.getPackageInfo().versionCode));
		request.setHeader("imei", getIMEI());
		request.setHeader("Accept-Language", am.getLocale().toString());
		try {
			return httpClient.execute(request, httpContext);
		} catch (SocketException e) {
			e.printStackTrace();
			return httpClient.execute(request, httpContext);
		}
	}

	public JSONObject executeForJSON(HttpUriRequest request) throws IOException {
		return getJSON(execute(request));
	}

	public ActivityManager getActivityManager() {
		return am;
	}

	/**
	 * Joins the base URL and the path with a slash, e.g. "User/block" becomes URL + "/User/block",
	 * so paths are given without a leading slash.
	 */
	public static String getApiUrl(String url) {
		StringBuilder urlBuilder = new StringBuilder(URL);
		urlBuilder.append('/').append(url);
		return urlBuilder.toString();
	}

	/**
	 * Same acceptance rules as PGTask.throwIfError but returns instead of throwing: null means
	 * success, e.g. {"value": true} gives null, a null response or {"value": false} gives
	 * defaultMessage.
	 */
	public static String getErrorMessage(JSONObject response, String defaultMessage) {
		if (response != null) {
			final JSONObject error = response.optJSONObject("error");
			if (error != null)
				return error.optString("message");
			if (response.optBoolean("value", true))
				return null;
		}
		return defaultMessage;
	}

	/**
	 * Feeds the salt first and the password's UTF-8 bytes second into one digest, then re-hashes
	 * the result HASH_ITERATION_NUMBER times. The Base64 text is trimmed because DEFAULT encoding
	 * ends with a line break. The same password and salt always give the same string.
	 */
	public static String getHash(String password, byte[] saltBytes) {    
		byte[] retrieve = null;
		try {
			MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
			mDigest.reset();
			mDigest.update(saltBytes);

			byte[] tempDigest = mDigest.digest( password.getBytes("UTF-8") );
			for(int j = 0; j < HASH_ITERATION_NUMBER; j++) {
				mDigest.reset();    
				tempDigest = mDigest.digest(tempDigest);    
			}
			retrieve = tempDigest;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		return byteToBase64(retrieve).trim();
	}

	/**
	 * Same scheme as the byte-array overload, with the salt first decoded from Base64 text.
	 */
	public static String getHash(String password, String salt) {    
		byte[] retrieve = null;

		try {
			byte[] byteSalt = base64ToByte(salt);
			MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
			mDigest.reset();
			mDigest.update(byteSalt);

			byte[] tempDigest = mDigest.digest( password.getBytes("UTF-8") );
			for(int j = 0; j < HASH_ITERATION_NUMBER; j++) {
				mDigest.reset();    
				tempDigest = mDigest.digest(tempDigest);    
			}
			retrieve = tempDigest;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteToBase64(retrieve).trim();
	}

	/**
	 * Unsalted variant that passes the digest and encoding exceptions to the caller.
	 */
	public static String getHash(String password) throws NoSuchAlgorithmException, IOException {    
		byte[] retrieve = null;

		MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
		mDigest.reset();

		byte[] tempDigest = mDigest.digest( password.getBytes("UTF-8") );
		for(int j = 0; j < HASH_ITERATION_NUMBER; j++) {
			mDigest.reset();    
			tempDigest = mDigest.digest(tempDigest);    
		}
		retrieve = tempDigest;

		return byteToBase64(retrieve).trim();
	}

	public void checkPermissions(String permission, int requestCode) {

		if (ActivityCompat.shouldShowRequestPermissionRationale(am.getActivity(), permission)) {

		}
		// Requests the single permission; the result goes to the activity's permission callback
		// with requestCode.
		ActivityCompat.requestPermissions(am.getActivity(),
				new String[]{permission},
				requestCode);

	}

	/**
	 * Returns a device id kept under "imei" in the default preferences. On the first call it reads
	 * the telephony device id and uses a random UUID when that id is null or equals the fixed
	 * string below. The value is then URL-safe Base64 encoded, trimmed of the line break the
	 * encoder adds, and committed, so later calls return the same id until preferences are
	 * cleared.
	 */
	public String getIMEI() {
		final SharedPreferences pref = am.getDefaultSharedPreferences();
		String imei = pref.getString("imei", null);
		if (imei != null)
			imei = imei.trim();
		else {
			String value = am.getTelephonyManager().getDeviceId();
			if (value == null || value.equals("000000000000000"))
				value = UUID.randomUUID().toString();
			imei = Base64.encodeToString(value.getBytes(), Base64.URL_SAFE).trim();
			pref.edit().putString("imei", imei).commit();			
		}

		return imei;
	}

	/**
	 * Numbers are truncated with intValue (3.9 gives 3), other objects are parsed from their text
	 * ("42" gives 42), and null or unparsable text such as "4.2" gives defaultValue.
	 */
	public static int getInt(Object i, int defaultValue) {
		if (i != null) {
			if (i instanceof Number) {
				return ((Number)i).intValue();
			} else {
				try {
					return Integer.parseInt(i.toString());
				} catch (NumberFormatException e) {
					log("failed to parse long value: %s", i);
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Normalizes the body before parsing: "" and "false" become {"value": false}, and "true"
	 * becomes {"value": true}. Any other body that is not a JSON object is logged and raised as an
	 * IOException that keeps the JSONException as its cause, so callers handle it like a network
	 * failure.
	 */
	private static JSONObject getJSON(HttpResponse response) throws IOException {
		String result = EntityUtils.toString(response.getEntity());

		if (result.equals("") || result.equals("false")) {
			result = "{\"value\": false}";
		} else if (result.equals("true")) {
			result = "{\"value\": true}";
		}

		try {
			return new JSONObject(result);
		} catch (JSONException e) {
			log("getJSON. response: %s", result);

			final IOException ie = new IOException();
			ie.initCause(e);

			throw ie;
		}
	}

	/**
	 * Same rules as getInt with long results, e.g. "123" gives 123 and null gives defaultValue.
	 */
	public static long getLong(Object i, long defaultValue) {
		if (i != null) {
			if (i instanceof Number)
				return ((Number)i).longValue();
			else {
				try {
					return Long.parseLong(i.toString());
				} catch(NumberFormatException e) {
					log("failed to parse long value: %s", i);
				}
			}
		}
		return defaultValue;
	}

	public List<PGObject> getMatchedUsers(PGObject tag, long tagType, long filter) throws IOException, JSONException {
		return getMatchedUsers(tag, tagType, filter, false);
	}

	public List<PGObject> getMatchedUsers(PGObject tag, long tagType, long filter, 
			boolean isSearching) throws IOException, JSONException {

		// Pages are counted from the index stored on the tag: with no stored index the first
		// request uses 0, and after a page that reported more results the next call asks for
		// stored index + 1.
		final int index = tag.get("index", -1) + 1;
		// A tagType of 0 means the tag's own "type" value is used.
		if (tagType == 0)
			tagType = tag.getLong("type");
		String url;
		if (tagType == TYPE_INTEREST) {
			if (!tag.getBoolean("all")) {
				if (filter == TYPE_FILTER_INTEREST)
					url = String.format("User/matching?key=%d&type=%d&index=%d&is_searching=%b", tag.getLong("id"), tagType, index, isSearching);
				else
					url = String.format("User/matching_ability?key=%d&index=%d&is_searching=%b", tag.getLong("id"), index, isSearching);
			} else {
				url = "User/matching?type="+tagType+"&filter="+filter+"&index="+index+"&all=true";
			}
		} else if (tagType == TYPE_POSTING) {
			url = String.format("User/matching_posting?key=%d&type=%d&index=%d", tag.getLong("id"), tagType, index);
		} else if (tagType == TYPE_ABILITIY) {
			url = String.format("User/matching_ability?key=%d&index=%d&is_searching=%b", tag.getLong("id"), index, isSearching);
		} else
			url = String.format("User/matching?key=%d&type=%d&filter=%d&index=%d&is_searching=%b", tag.getLong("id"), tagType, filter, index, isSearching);

		final JSONObject response = request(url);

		// When the server reports more results, the tag is marked and remembers this page's index
		// for the next call. Otherwise the mark is removed but the stored index stays.
		if (response.optBoolean(KEY_MORE)) {
			tag.put(KEY_MORE_MATCHINGS, true);
			tag.put("index", index);
		} else
			tag.remove(KEY_MORE_MATCHINGS);

		// A missing "data" array gives an empty list, not null.
		final JSONArray array = response.optJSONArray("data");
		return toList(array);
	}

	/**
	 * Copies the resource ids of a typed array resource; entries that are not resource references
	 * become 0. The array is recycled before returning.
	 */
	public int[] getResourceIds(int arrayId) {
		TypedArray typedArray = am.getResources().obtainTypedArray(arrayId);
		int len = typedArray.length();
		int[] array = new int[len];
		for (int i = 0; i < len; i++)
			array[i] = typedArray.getResourceId(i, 0);
		typedArray.recycle();
		return array;
	}

	/**
	 * The context must be an Activity with a focused view; otherwise the cast or the
	 * getWindowToken call throws.
	 */
	public static void hideSoftKeyboard(Context context) {
		final InputMethodManager keyboard = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * An empty list sends a POST with no body; otherwise the pairs are sent as a UTF-8
	 * form-encoded body.
	 */
	public static HttpPost httpPost(String url, List<? extends NameValuePair> params) {
		HttpPost request = new HttpPost(url);
		if (!params.isEmpty()) {
			try {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException uee) {}
		}
		return request;
	}

	/**
	 * Each value is sent as its toString text, so values must not be null.
	 */
	public static HttpPost httpPost(String url, Map<String, ?> params) {
		List<BasicNameValuePair> pair = new ArrayList<BasicNameValuePair>();
		for (String key : params.keySet())
			pair.add(new BasicNameValuePair(key, params.get(key).toString()));

		return httpPost(url, pair);
	}

	public static boolean isEmpty(JSONArray array) {
		return array == null || array.length() <= 0;
	}

	/**
	 * Reads the flag from the private "info" preferences; it is true until
	 * setFirstLoginAndInvitePopup stores a value.
	 */
	public boolean isFirstLoginAndInvitePopup() {
		SharedPreferences pref = am.getSharedPreferences("info", Context.MODE_PRIVATE);
		return pref.getBoolean("first_login_and_invite", true);
	}

	public void setFirstLoginAndInvitePopup(boolean isCheck) {
		SharedPreferences pref = am.getSharedPreferences("info", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("first_login_and_invite", isCheck);
		edit.commit();
	}

	public void loadIcon(View layout, String url) {
		ImageView icon = (ImageView)layout.findViewById(android.R.id.icon);
		if (icon != null)
			loadIcon(icon, url);
	}

	public void loadIcon(ImageView imageView, String url) {
		loadIcon(imageView, url, 0);
	}

	public void loadIcon(View layout, String url, int defaultIcon) {
		ImageView icon = (ImageView)layout.findViewById(android.R.id.icon);
		if (icon != null)
			loadIcon(icon, url, defaultIcon);
	}

	public void loadIcon(ImageView imageView, String url, int defaultIcon) {
		loadIcon(imageView, url, defaultIcon, false);
	}

	public void loadIcon(ImageView imageView, String url, int defaultIcon, boolean useCache) {
		loadIcon(imageView, url, defaultIcon, useCache, 0);
	}

	/**
	 * First shows the default icon (or clears the view when it is 0) and tags the view with the
	 * URL; a blank URL stops there. With a positive roundRate the loaded bitmap is clipped to a
	 * rounded rectangle with corner radius width × roundRate, e.g. 100 px wide at 0.5 gives a 50
	 * px radius, which turns a square image into a circle.
	 */
	public void loadIcon(ImageView imageView, String url, int defaultIcon, boolean useCache, final float roundRate) {
		if (defaultIcon == 0) {
			imageView.setImageDrawable(null);
		} else
			imageView.setImageResource(defaultIcon);
		imageView.setTag(url);
		if (!StringUtils.isBlank(url)) {
			if (roundRate > 0) {
				new DrawableManager(imageView) {
					@Override
					protected void onLoadDrawable(BitmapDrawable drawable, boolean isAnim) {
						Bitmap bitmap = drawable.getBitmap();
						Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

						Canvas canvas = new Canvas(output);
						Paint paint = new Paint();
						Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						RectF rect1 = new RectF(rect);
						float roundPx = bitmap.getWidth() * roundRate;

						paint.setAntiAlias(true);
						// Clears the output to transparent so that only the rounded shape drawn
						// next is opaque.
						canvas.drawARGB(0, 0, 0, 0);
						paint.setColor(0xff424242);
						canvas.drawRoundRect(rect1, roundPx, roundPx, paint);    

						// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was
						// drawn, which cuts off the corners.
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(bitmap, rect, rect, paint);

						super.onLoadDrawable(new BitmapDrawable(null, output), isAnim);
					}
				}.setUseCache(useCache).load(url);
			} else 
				new DrawableManager(imageView).setUseCache(useCache).load(url);
		}


	}

	private static void log(String format, Object... args) {
		log(Util.class, format, args);
	}

	/**
	 * Logs at debug level with the owner's simple class name as tag; format must suit args, since
	 * String.format throws on a mismatch.
	 */
	public static void log(Class<?> owner, String format, Object... args) {
		Log.d(owner.getSimpleName(), String.format(format, args));
	}

	public static HttpPost multipartRequest(String url, MultipartEntity entity) throws IOException {
		final HttpPost request = new HttpPost(getApiUrl(url));
		request.setEntity(entity);
		return request;
	}

	/**
	 * Tries the two patterns in order, without and then with milliseconds; both need a numeric
	 * zone offset such as +0900, and a stamp matching neither throws ParseException.
	 */
	public static Date parseStamp(String stamp) throws ParseException {
		return DateUtils.parseDate(stamp, new String[] {
				"yyyy-MM-dd HH:mm:ssZ",
				"yyyy-MM-dd HH:mm:ss.SSSZ"
		});
	}

	/**
	 * Plain GET through executeForJSON; unlike RequestTask it neither checks "error"/"value" nor
	 * reads the userId header.
	 */
	public JSONObject request(String url) throws IOException, JSONException {
		final HttpGet request = new HttpGet(getApiUrl(url));
		return executeForJSON(request);
	}

	public void sendAppDataToKakaoTalk(String msg, String executeURL) {
		sendAppDataToKakaoTalk(msg, null, executeURL);
	}

	/**
	 * The message text is the share subject, a blank line, then msg. A non-blank picture URL is
	 * added at 300×300. The app button carries the same execute parameter for Android and iOS, and
	 * a parameter error is shown to the user instead of being thrown.
	 */
	public void sendAppDataToKakaoTalk(String msg, String pictureURL, String executeURL) {
		try {
			KakaoLink kakaoLink = KakaoLink.getKakaoLink(am.getApplicationContext());
			KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();

			kakaoTalkLinkMessageBuilder.addText(am.getString(R.string.share_subject) + "\n\n" + msg);

			if (!StringUtils.isBlank(pictureURL))
				kakaoTalkLinkMessageBuilder.addImage(pictureURL, 300, 300);
			kakaoTalkLinkMessageBuilder.addAppButton(am.getString(R.string.app_name),
					new AppActionBuilder()
					.addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
							.setExecuteParam(executeURL).build())
							.addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder()
									.setExecuteParam(executeURL).build())
									.build());

			kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), am.getActivity());
		} catch (KakaoParameterException e) {
			am.showErrorMessage(e.getMessage());
		}
	}

	/**
	 * Blocking asks for confirmation and then POSTs the user id as "fid"; unblocking sends the
	 * DELETE at once without a dialog.
	 */
	public void setBlockUser(final long uid, final boolean block) {
		if (block) {
			new EditDialog(am.getActivity(), 0, am.getString(R.string.message_block_check)) {

				@Override
				public void onPositive(LinearLayout editLayout) {
					dismiss();
					PGObject params = new PGObject("fid", uid);
					new PostTask(params) {
						@Override
						protected void onResponse(JSONObject response) {
							am.makeToast(R.string.message_block_completed).show();
						}

					}.execute("User/block");
				}
			}.setOk(am.getString(R.string.ok)).show();
		} else {
			new DeleteTask() {
			}.execute("User/block?fid=", uid);
		}
	}

	public static void showLastItem(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		listView.setSelectionFromTop(adapter.getCount() - 1, 0);
	}

	/**
	 * Counts header and footer views plus one row per group and all of its children, which equals
	 * the number of flat positions when every group is expanded. For example, groups with 3 and 1
	 * children and no headers give 6 and select position 5.
	 */
	public static void showLastItem(ExpandableListView listView) {
		ExpandableListAdapter adapter = listView.getExpandableListAdapter();
		int cnt = listView.getHeaderViewsCount() + listView.getFooterViewsCount();
		int size = adapter.getGroupCount();
		for (int i = 0; i < size; i++)
			cnt += adapter.getChildrenCount(i) + 1;
		listView.setSelectionFromTop(cnt - 1, 0);
	}

	/**
	 * Needs an Activity context with a focused view; SHOW_FORCED keeps the keyboard up until it is
	 * hidden explicitly.
	 */
	public static void showSoftKeyboard(Context context) {
		final InputMethodManager keyboard = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(((Activity)context).getCurrentFocus(), InputMethodManager.SHOW_FORCED);
	}

	public static String stamp2simpleTime(String stamp) throws ParseException {
		return stamp2simpleTime(parseStamp(stamp));
	}

	/**
	 * Compares calendar fields in local time. Same day gives time only. Same month and under 7
	 * days apart gives weekday and time: now on the 10th, a stamp on the 4th (difference 6) shows
	 * the weekday, the 3rd (difference 7) does not. Other stamps in the same year give day and
	 * month without the year; other years give the full long date.
	 */
	public static String stamp2simpleTime(Date stamp) {
		Date now = new Date();
		if (stamp.getYear() == now.getYear()) {
			if (stamp.getMonth() == now.getMonth()) {
				if (stamp.getDate() == now.getDate()) {
					return timeFormat.format(stamp);
				} else if (now.getDate() - stamp.getDate() < 7) {
					return weekdayFormat.format(stamp) + timeFormat.format(stamp);
				}
			}
			return dayFormat.format(stamp) + " " + timeFormat.format(stamp);
		} else {
			return dateFormat.format(stamp);
		}
	}

	/**
	 * The result is truncated by the cast, e.g. 10 dp at density 1.5 gives 15 and 3 dp gives 4.
	 */
	public int toIntDIP(int dip) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, am.getResources().getDisplayMetrics());
	}

	public float toFloatDIP(float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, am.getResources().getDisplayMetrics());
	}


	/**
	 * Every element must be a HashMap, or the cast throws ClassCastException; a null list gives
	 * null.
	 */
	public static ArrayList<PGObject> toList(List<?> array) {
		if (array == null)
			return null;

		ArrayList<PGObject> list = new ArrayList<PGObject>();
		int len = array.size();
		for (int i = 0; i < len; i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> value = (HashMap<String, Object>)array.get(i);
			list.add(new PGObject(value));
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> toList(JSONArray array) {
		List<T> list = new Vector<T>();
		if (array != null) {
			try {
				// reads the internal value list of the JSONArray
				for (T value : (List<T>)ObjectManager.getField(JSONArray.class, "values").get(array)) {
					if (value instanceof JSONObject)
						list.add((T)new PGObject((JSONObject)value));
					else if (value instanceof JSONArray)
						list.add((T)toList((JSONArray)value));
					else
						list.add(value);
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return list;
	}

	public JSONObject uploadImage(String url, InputStream inputStream) throws IOException {
		InputStreamBody imageBody = new InputStreamBody(inputStream, "crop_image.jpg");
		return uploadImage(url, imageBody);
	}

	/**
	 * Sends the body as the "picture" part of a browser-compatible multipart POST. The request
	 * goes through execute, so it carries the same client headers, and an InputStreamBody's stream
	 * is read when the request is sent.
	 */
	public JSONObject uploadImage(String url, ContentBody imageBody) throws IOException {
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntity.addPart("picture", imageBody);
		return executeForJSON(multipartRequest(url, multipartEntity));
	}

	public boolean validateEmail(String edittext) {
		if( !edittext.matches("(\\w|[\\._\\-])+@((\\w|\\-)+\\.)+\\w{1,4}+") ) {
			am.makeToast(R.string.message_email_input_right_email).show();
			return false;
		}else {
			return true;
		}
	}

	public boolean validatePassword(String edittext) {
		// Length is checked before characters, so "abc" gets the length toast, and a 7-character
		// "abc def" gets the character toast because spaces are not allowed.
		if (!edittext.matches(".{6,20}")) {
			am.makeToast(R.string.message_password_length).show();
			return false;
		} else if(!edittext.matches("[\\w!@#$%^&*()\\-+=.,]+")){
			am.makeToast(R.string.message_use_letter_pw).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fire-and-forget POST to "Post/<id>/hits" that only logs the response.
	 */
	public void increasePostingHits(long postingId) {
		new RequestTask() {
			@Override
			protected void onResponse(JSONObject response) {
				log(getClass(), "response is : "+ response.toString());
			}


			@Override
			protected JSONObject request(String path) throws Throwable {
				final String url = getApiUrl(path);
				final HttpUriRequest request = new HttpPost(url);
				return executeForJSON(request);
			}
		}.execute("Post/", postingId, "/hits");
	}

	/**
	 * Checks run in order and stop at the first failure, each showing its own toast: all three
	 * fields filled, each password valid by validatePassword, the new and confirmation passwords
	 * equal, and the new password different from the current one.
	 */
	public boolean validateNewPassword(String currentPw, String newPw, String confirmNewPw) {
		if(currentPw.equals("") || newPw.equals("") || confirmNewPw.equals("")){
			am.makeToast(R.string.message_fill_all_blank_to_change_pw).show();
			return false;
		}
		if(!validatePassword(currentPw) || !validatePassword(newPw) || !validatePassword(confirmNewPw)){
			return false;
		}else if(!newPw.equals(confirmNewPw)){
			am.makeToast(R.string.message_mismatch_pw).show();
			return false;
		}else if(currentPw.equals(newPw)){
			am.makeToast(R.string.message_same_current_n_new_password).show();
			return false;
		} else {
			return true;
		}
	}

}
