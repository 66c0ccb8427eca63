package com.syrinor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import syrinor.android.ActivityManager;

public class PGWebViewClient extends WebViewClient {

	private boolean pageFinished = false;
	private Handler handler = new Handler();

	private ActivityManager am;

	public PGWebViewClient(ActivityManager am) {
		this.am = am;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Each page start checks again 5 seconds later. pageFinished is never reset, so once any
		// page has finished, no later start raises the alert.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!pageFinished) {
					am.alertWithMessage(R.string.message_failed_to_connect)
							.show();
				}
			}
		}, 5000L);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		pageFinished = true;
	}
}
