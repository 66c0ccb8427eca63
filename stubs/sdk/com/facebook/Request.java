// Stand-in for the Facebook SDK 3.x Graph Request: no Facebook server is called. GET me and
// me/friends answer from the stand-in account of /stand-in-account.properties; POST me/feed and
// me/photos are kept in POSTED, which a test can read.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	/** Every request that posted something, in order. */
	public static final List<Request> POSTED = new CopyOnWriteArrayList<Request>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public String getGraphPath() {
		return graphPath;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	/**
	 * The Facebook SDK returns the RequestAsyncTask it starts for the batch; this stub returns
	 * nothing. It answers the requests in order in one task posted to the main looper, calling
	 * each callback right after that request's answer.
	 */
	public static void executeBatchAsync(final Request... requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					Response response = request.answer();
					if (request.callback != null) {
						request.callback.onCompleted(response);
					}
				}
			}
		});
	}

	private Response answer() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError(190, "An active access token must be used."));
		}
		try {
			if (httpMethod == HttpMethod.GET && "me".equals(graphPath)) {
				return new Response(me(), null);
			}
			if (httpMethod == HttpMethod.GET && "me/friends".equals(graphPath)) {
				return new Response(friends(), null);
			}
			if (httpMethod == HttpMethod.POST && ("me/feed".equals(graphPath) || "me/photos".equals(graphPath))) {
				if (!session.getPermissions().contains("publish_actions")) {
					return new Response(null, new FacebookRequestError(200, "Requires extended permission: publish_actions"));
				}
				POSTED.add(this);
				return new Response(new JSONObject().put("id", Session.account("facebook.id") + "_" + POSTED.size()), null);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new Response(null, new FacebookRequestError(100, "Unknown path components: /" + graphPath));
	}

	private static JSONObject me() throws JSONException {
		JSONObject me = new JSONObject()
				.put("id", Session.account("facebook.id"))
				.put("name", Session.account("facebook.name"))
				.put("picture", picture(Session.account("facebook.picture")));
		JSONArray interests = new JSONArray();
		for (String name : list("facebook.interests")) {
			interests.put(new JSONObject().put("name", name));
		}
		me.put("interests", new JSONObject().put("data", interests));
		JSONArray education = new JSONArray();
		for (String school : list("facebook.education")) {
			education.put(new JSONObject().put("school", new JSONObject().put("name", school)));
		}
		me.put("education", education);
		JSONArray work = new JSONArray();
		for (String job : list("facebook.work")) {
			String[] parts = job.split(":", 2);
			JSONObject entry = new JSONObject().put("employer", new JSONObject().put("name", parts[0]));
			if (parts.length > 1) {
				entry.put("position", new JSONObject().put("name", parts[1]));
			}
			work.put(entry);
		}
		me.put("work", work);
		return me;
	}

	// One page of the account's friends, from the "offset" and "limit" parameters.
	private JSONObject friends() throws JSONException {
		long myId = Long.parseLong(Session.account("facebook.id"));
		int count = Integer.parseInt(Session.account("facebook.friends"));
		int offset = parameters.containsKey("offset") ? Integer.parseInt(String.valueOf(parameters.get("offset"))) : 0;
		int limit = parameters.containsKey("limit") ? Integer.parseInt(String.valueOf(parameters.get("limit"))) : count;
		JSONArray data = new JSONArray();
		for (int n = offset + 1; n <= Math.min(count, offset + limit); n++) {
			data.put(new JSONObject()
					.put("id", String.valueOf(myId + n))
					.put("name", "Friend " + n)
					.put("picture", picture(Session.account("facebook.friend.picture"))));
		}
		return new JSONObject().put("data", data);
	}

	private static JSONObject picture(String url) throws JSONException {
		JSONObject data = new JSONObject().put("is_silhouette", url.length() == 0);
		if (url.length() > 0) {
			data.put("url", url);
		}
		return new JSONObject().put("data", data);
	}

	private static String[] list(String key) {
		String value = Session.account(key);
		return value.length() == 0 ? new String[0] : value.split(",");
	}

	public interface Callback {
		void onCompleted(Response response);
	}
}
