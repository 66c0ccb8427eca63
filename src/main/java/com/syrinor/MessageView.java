package com.syrinor;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SpannableView;
import android.widget.TextView;

import com.syrinor.activity.Talk;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

import syrinor.android.DrawableManager;

/**
 * Row view for one chat message. Clicks are wired through the hosting Talk activity, so the
 * context must be a Talk or the cast in the constructor throws.
 */
public class MessageView extends RelativeLayout {

	private static SparseArray<String> stickerUrls = new SparseArray<String>();

	private SpannableView mTextView;
	private Talk mTalk;

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTalk = (Talk) context;
	}

	public SpannableView init(long talkerId) {
		this.talkerId = talkerId;
		me = talkerId == Util.userId;

		nameView = (TextView) findViewById(R.id.name);
		nameView.setVisibility(me ? View.GONE : View.VISIBLE);

		icon = findViewById(android.R.id.icon);
		icon.setVisibility(me ? View.GONE : View.VISIBLE);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(
				android.R.id.widget_frame).getLayoutParams();
		// Setting 0 explicitly clears the rule, so a reused row
		// from the other side doesn't stay right-aligned.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, me ? RelativeLayout.TRUE
				: 0);
		// My messages show in text2, the other talker's in text1.
		findViewById(me ? android.R.id.text1 : android.R.id.text2).setVisibility(View.GONE);
		SpannableView textView = (SpannableView) findViewById(me ? android.R.id.text2 : android.R.id.text1);
		textView.setVisibility(View.VISIBLE);
		return textView;
	}

	public long talkerId;
	public boolean me;
	public View icon;
	public TextView nameView;
	private String mStickerUrl;

	public void init(JSONObject message) {

		mTextView = init(message.optLong("talker"));
		mTalk.registerForContextMenu(mTextView);

		TextView tvTime = (TextView) findViewById(R.id.time);
		try {
			Date date = Util.parseStamp(message.optString("time"));
			String time = Util.timeFormat.format(date);
			tvTime.setText(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// optInt gives 0 when "sticker" is missing, so 0 means a plain text message.
		final int sticker = message.optInt("sticker");
		if (sticker == 0) {
			// A sticker this row still waited for no longer matches it.
			mTextView.setTag(null);
			mTextView.setText(message.optString("message"));
			// Emoticon spans are applied after setText, because setText replaces the previous
			// spans.
			for (Map.Entry<String, Drawable> emoticon : mTalk.emoticons) {
				mTextView.setImageSpan(emoticon.getKey(), emoticon.getValue());
			}
		} else {
			final DrawableManager dm = new DrawableManager(getContext(), false) {

				@Override
				protected void onLoadDrawable(BitmapDrawable drawable) {
					// only show the drawable if the view still waits for this sticker
					if (mTextView.getTag() == mStickerUrl) {
						// The SPANNABLE buffer lets the appended image span be stored in the text.
						mTextView.setText("", TextView.BufferType.SPANNABLE);
						mTextView.appendImage(drawable);
					}
				}

				@Override
				public void load(String url) {
					// The tag is set before loading so that onLoadDrawable can compare it with
					// mStickerUrl by reference. It must be the same String object.
					mTextView.setTag(url);
					super.load(url);
				};
			};

			// The URL cache is static and keyed by sticker id, so it is shared by all rows. Misses
			// that happen before a response arrives each send their own request.
			mStickerUrl = stickerUrls.get(sticker);
			if (mStickerUrl != null) {
				dm.load(mStickerUrl);
			} else {
				mTextView.setTag(dm);
				mTalk.util.new RequestTask() {
					@Override
					protected void onResponse(JSONObject result) {
						String url = result.optString("url");
						stickerUrls.put(sticker, url);
						// Only a row still waiting for this sticker takes it.
						if (mTextView.getTag() == dm) {
							mStickerUrl = url;
							dm.load(mStickerUrl);
						}
					}
				}.execute("Sticker/", sticker);
			}
		}
	}
}
