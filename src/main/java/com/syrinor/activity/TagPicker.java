/*
 * Lets the user build a list of up to twelve distinct tag names, typed in, picked from server
 * suggestions, or sent by an optional web header, and returns them as PGObject maps on finish. Two
 * lists hold the state: list has the names ItemAdapter shows, and data has the matching maps.
 * Every add and remove changes both. In edit mode each add or delete is first sent to the server,
 * and the local lists change only in its response; otherwise they change at once. finish puts data
 * in the result with RESULT_OK.
 */
package com.syrinor.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.PGWebViewClient;
import com.syrinor.R;
import com.syrinor.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboListActivity;

import weldanex.android.AutoCompleteAdapter;

@EActivity(R.layout.select_items)
public class TagPicker extends RoboListActivity {

	/**
	 * Intent extra key under which finish returns data.
	 */
	public static final String RESULT_ITEMS = "selected_items";

	@Inject
	ActivityManager am;

	@Inject
	Util util;

	/**
	 * When set, each add and delete goes to the server before the lists change.
	 */
	@Extra
	boolean isEditMode;

	/**
	 * Attribute category: it picks the search hint and is sent with adds and searches, with
	 * required ability mapped to ability.
	 */
	@Extra
	int attrType;

	@Extra
	String title;

	/**
	 * API path for the web header; when null, no header is added.
	 */
	@Extra
	String api;

	/**
	 * Items chosen before, converted by util.toList into data.
	 */
	@Extra
	List<?> selectedItems;

	@ViewById(android.R.id.edit)
	AutoCompleteTextView searchField;

	ArrayAdapter<PGObject> suggestionAdapter;

	/**
	 * Maps that run in step with list, one per shown name.
	 */
	private ArrayList<PGObject> data;

	@AfterViews
	void afterViews() {
		am.setTextViewGravity(android.R.id.title, Gravity.CENTER);

		final AllInOneListener listener = new AllInOneListener();

		if (title != null) {
			setTitle(title);
		}

		final ListView lv = getListView();

		if (api != null) {
			// 헤더뷰 설정
			final View header = am.inflate(R.layout.select_items_header);

			final WebView webView = (WebView) header.findViewById(R.id.webView);
			webView.setWebViewClient(new ItemViewClient());
			// Tag links in this page reach addItem through ItemViewClient's toapp: scheme.
			webView.loadUrl(util.getApiUrl(api));
			webView.requestFocus(View.FOCUS_DOWN);
			// AllInOneListener hides the soft keyboard when the page is touched.
			webView.setOnTouchListener(listener);
			webView.setVerticalScrollBarEnabled(false);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			lv.addHeaderView(header);
		}

		// 푸터뷰 설정
		final View footer = getLayoutInflater().inflate(R.layout.regist3_footer, null);
		final Button b = (Button) footer.findViewById(android.R.id.button1);
		b.setText(isEditMode ? R.string.complete_modification : R.string.complete_registration);
		b.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				// finish builds the result, so this button only has to close the screen.
				finish();
			}
		});
		lv.addFooterView(footer);

		// 선택한 관심사 리스트 가져오기
		data = util.toList(selectedItems);
		// A null conversion becomes an empty list, so later adds and finish still work.
		if (data == null) {
			data = new ArrayList<PGObject>();
		}

		// list is filled before ItemAdapter is built, since the adapter is backed by list.
		for (PGObject map : data) {
			list.add(map.getString("name"));
		}

		itemAdapter = new ItemAdapter();
		setListAdapter(itemAdapter);

		// 검색 필드 설정
		suggestionAdapter = new TagSuggestionAdapter();
		switch(attrType) {
			case syrinor.Util.TYPE_INTEREST:
				searchField.setHint(R.string.hint_interests);
				break;
			case syrinor.Util.TYPE_ABILITIY:
				searchField.setHint(R.string.hint_your_talents);
				break;
			case syrinor.Util.TYPE_REQUIRED_ABILITIY:
				searchField.setHint(R.string.hint_seeking_talents);
				break;
			case syrinor.Util.TYPE_ORGANIZATION:
				searchField.setHint(R.string.hint_organization);
				break;
			case syrinor.Util.TYPE_LOCATION:
				searchField.setHint(R.string.hint_location);
				break;
			// Type 9 hides the whole search row.
			case 9:
				// 숨김처리
				((View) searchField.getParent()).setVisibility(View.GONE);
				break;
			default:
				searchField.setHint(R.string.hint_tag);
				break;
		}
		searchField.setAdapter(suggestionAdapter);
		// Suggestions start after one typed character.
		searchField.setThreshold(1);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					addItemFromField(v);
					return true;
				}
				return false;
			}
		});
		searchField.setOnItemClickListener(listener);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		return am.alertWithMessage(id).create();
	}

	private void addItem(final String item) {
		// Twelve names is the cap; with 12 already present, a 13th only shows a toast.
		if (list.size() == 12) {
			am.makeToast(R.string.message_tag_limit).show();
			return;
		}

		// Exact, case-sensitive match, so "Art" and "art" both get in.
		if (list.contains(item)) {
			return;
		}

		if (!isEditMode) {
			data.add(new PGObject("name", item));
			itemAdapter.add(item);
			util.showLastItem(getListView());
		} else {
			final PGObject params = new PGObject();
			params.put("category", attrType == syrinor.Util.TYPE_REQUIRED_ABILITIY ? syrinor.Util.TYPE_ABILITIY : attrType);// 요청기술도 카테고리는 보유기술로 맞춘다.
			params.put("type", attrType);
			params.put("value", item);

			util.new PostTask(params){

				@Override
				protected void onResponse(final JSONObject response) {
					// The map comes from the server response, so it carries the aid a later delete
					// sends.
					data.add(new PGObject(response));
					itemAdapter.add(item);
					util.showLastItem(getListView());
				}
			}.execute("Object/", Util.userId, "/attrs");
		}
	}

	public void addItemFromField(final View v) {
		final String name = searchField.getText().toString().trim();
		// Blank input is ignored; the field is cleared before the name is added.
		if (!name.equals("")) {
			searchField.setText("");
			addItem(name);
		}
	}

	@Override
	public void finish() {
		Util.log(getClass(), "result count: %d", list.size());
		final Intent result = new Intent();
		// Sent as a Serializable ArrayList extra, with RESULT_OK even when nothing changed.
		result.putExtra(RESULT_ITEMS, data);
		setResult(RESULT_OK, result);
		super.finish();
	}

	private ItemAdapter itemAdapter;
	/**
	 * Backs ItemAdapter; the adapter's add and remove change it in place, which keeps it in step
	 * with data.
	 */
	private ArrayList<String> list = new ArrayList<String>();

	private class ItemAdapter extends ArrayAdapter<String> implements View.OnClickListener {

		public ItemAdapter() {
			super(TagPicker.this, R.layout.select_items_list_item, android.R.id.text1, list);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			final View view = super.getView(position, convertView, parent);

			// 클릭 리스너 설정 (처음에만)
			final View btnClose = view.findViewById(android.R.id.closeButton);
			// The tag is refreshed on every bind, so a recycled row's close button points at its
			// current position, while the shared listener is attached only when the row is first
			// made.
			btnClose.setTag(position);
			if (convertView == null) {
				btnClose.setOnClickListener(this);
			}
			return view;
		}

		public void onClick(final View v) {

			final int position = (Integer) v.getTag();
			final PGObject item = data.get(position);
			// Taken before the request, since the delete is addressed by aid.
			final Object aid = item.get("aid");

			switch (v.getId()) {
				case android.R.id.closeButton:

					if (!isEditMode) {
						// Outside edit mode the row is removed at once.
						removeItem(position);
					} else {
						util.new DeleteTask() {

							@Override
							protected void onResponse(final JSONObject response) {
								// Another delete may have landed first, so the row is found again.
								removeItem(data.indexOf(item));
							}
						}.execute("Object/attrs?aid=", aid);
					}
					break;
			}
		}

		public void removeItem(final int position) {
			// A position no longer in the list, such as -1 for a row already gone, is ignored.
			// Removing by value hits the right row because names are unique.
			if (position >= 0 && position < getCount()) {
				data.remove(position);
				remove(getItem(position));
			}
		}
	}

	private class ItemViewClient extends PGWebViewClient {
		ItemViewClient() {
			super(am);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Links whose scheme is toapp:, in any case, carry a tag name; for example,
			// toapp:Jazz%20Piano adds "Jazz Piano".
			final String url_toapp = "toapp:";

			// JS 콜백 이용
			if (url.toLowerCase().startsWith(url_toapp)) {
				addItem(Uri.decode(url.substring(url_toapp.length())));
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// A header that fails to load is hidden, leaving the list usable.
			view.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			// Pages with certificate errors are not loaded.
			handler.cancel();
		}
	}

	private class TagSuggestionAdapter extends AutoCompleteAdapter<PGObject> {

		TagSuggestionAdapter() {
			super(TagPicker.this, R.layout.list_item, android.R.id.text1);
		}

		@Override
		protected Collection<PGObject> getFilteredValues(final CharSequence constraint) {

			// Returns null for blank input, for text already among the current suggestions, for a
			// failed request, and for an empty result; otherwise it returns one map per server
			// entry.
			final String query = constraint.toString().trim();
			if (StringUtils.isBlank(query)) {
				return null;
			}

			// 중복 검사: 자동완성 리스트에 있다면 새롭게 추가하지 않는다.
			for (int i = 0, j = getCount(); i < j; i++) {
				final PGObject item = getItem(i);
				if (item.toString().equalsIgnoreCase(query)) {
					return null;
				}
			}

			JSONObject jsonObject;
			try {
				// Required-ability searches use the ability type, matching how adds are
				// categorized.
				jsonObject = util.request("Tag/search?q=" + Uri.encode(query) + "&type=" + (attrType == syrinor.Util.TYPE_REQUIRED_ABILITIY ? syrinor.Util.TYPE_ABILITIY : attrType));
			} catch (final Exception e) {
				e.printStackTrace();
				return null;
			}
			final JSONArray data = jsonObject.optJSONArray("data");
			if (data == null) {
				return null;
			}

			final int length = data.length();
			if (length <= 0) {
				return null;
			}

			PGObject map;
			JSONObject object;
			ArrayList<PGObject> suggestions = new ArrayList<PGObject>();
			for (int i = 0; i < length; i++) {
				object = data.optJSONObject(i);
				map = new PGObject(object);
				suggestions.add(map);
			}
			return suggestions;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			// Each suggestion shows the icon from its picture key, with a tag drawable as the
			// placeholder.
			util.loadIcon(view, (String) getItem(position).get("picture"), R.drawable.ic_tag);
			return view;
		}
	}

	private class AllInOneListener implements View.OnTouchListener, AdapterView.OnItemClickListener {

		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// The tag name is the suggestion's toString.
			final String item = suggestionAdapter.getItem(position).toString();
			if (!StringUtils.isBlank(item)) {
				TagPicker.this.addItem(item);
				searchField.setText("");
			}

		}

		public boolean onTouch(final View v, final MotionEvent e) {
			// 소프트키보드 내림
			if (e.getAction() == MotionEvent.ACTION_UP && !v.hasFocus()) {
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				v.requestFocus();
			}
			return false;
		}
	}

}
