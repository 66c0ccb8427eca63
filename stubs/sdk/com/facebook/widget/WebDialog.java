// Stand-in for the Facebook SDK 3.x WebDialog (its requests dialog): no dialog is shown; show()
// keeps the request's parameters in SENT, which a test can read, and answers with a request id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebDialog {
	/** The parameters ("to", "message") of every request sent through the requests dialog. */
	public static final List<Bundle> SENT = new CopyOnWriteArrayList<Bundle>();

	private final Bundle parameters;
	private final OnCompleteListener listener;

	private WebDialog(Bundle parameters, OnCompleteListener listener) {
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SENT.add(parameters);
				Bundle values = new Bundle();
				values.putString("request", String.valueOf(SENT.size()));
				if (listener != null) {
					listener.onComplete(values, null);
				}
			}
		});
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(parameters, listener);
		}
	}
}
