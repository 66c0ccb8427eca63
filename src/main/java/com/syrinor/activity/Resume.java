/*
 * Lets the user edit a list of text entries, seeded from the selectedItems extra, and returns them
 * as PGObjects under "selected_items" when the activity finishes. list holds the strings shown by
 * ItemAdapter, and data holds the matching PGObjects at the same indices, so every add and removal
 * changes both. Entries are added through the text field's Done action and removed with each row's
 * close button. The footer button only finishes.
 */
package com.syrinor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;

import java.util.ArrayList;
import java.util.List;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboListActivity;

@EActivity(R.layout.select_items)
public class Resume extends RoboListActivity {

	@ViewById(android.R.id.edit)
	EditText textField;

	@Extra
	List<?> selectedItems;

	@Extra
	boolean editMode;

	private ArrayList<String> list = new ArrayList<String>();
	private ArrayList<PGObject> data;

	private ItemAdapter itemAdapter;

	@Inject
	ActivityManager am;
	
	@Inject
	Util util;

	@AfterViews
	void afterViews() {

		am.setTextViewGravity(android.R.id.title, Gravity.CENTER);
		ListView lv = getListView();
		View footer = getLayoutInflater().inflate(R.layout.regist3_footer,
				null);
		Button b = (Button) footer.findViewById(android.R.id.button1);
		b.setText(editMode ? R.string.complete_modification : R.string.complete_registration);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv.addFooterView(footer);

		// Util.toList may yield null; an empty list is used instead, so adding, removing and
		// finish still work.
		data = Util.toList(selectedItems);

		if (data == null) {
			data = new ArrayList<PGObject>();
		}

		// list is filled from each entry's name, so the adapter starts in step with data.
		for (PGObject map : data) {
			list.add(map.getString("name"));
		}

		itemAdapter = new ItemAdapter();

		setListAdapter(itemAdapter);

		textField.setHint(R.string.hint_history);
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Done action adds the typed text; returning false for other actions
				// leaves them to default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					addItemFromField(v);
					return true;
				}
				return false;
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return am.alertWithMessage(id).create();
	}

	private void addItem(String item) {

		// When five entries are listed, a toast is shown instead. A name already in list is
		// ignored, which keeps added names unique so ItemAdapter's removal by value hits the right
		// row.
		if (list.size() == 5) {
			am.makeToast(R.string.message_resume_limit).show();
		} else if (!list.contains(item)) {
			data.add(new PGObject("name", item));
			// the adapter is backed by list, so this also adds to list
			itemAdapter.add(item);
			Util.showLastItem(getListView());
		}
	}

	public void addItemFromField(View v) {
		String name = textField.getText().toString().trim();
		// Blank or whitespace-only input is ignored. The field is cleared before addItem, so it
		// empties even when the limit or the duplicate check rejects the name.
		if (!name.equals("")) {
			textField.setText("");
			addItem(name);
		}
	}

	@Override
	public void finish() {
		// Every path through finish reports RESULT_OK with the current data, including the footer
		// button.
		Util.log(getClass(), "result count: %d", data.size());
		Intent result = new Intent();
		result.putExtra("selected_items", data);
		setResult(RESULT_OK, result);
		super.finish();
	}

	private class ItemAdapter extends ArrayAdapter<String> implements
			View.OnClickListener {

		public ItemAdapter() {
			super(Resume.this, R.layout.select_items_list_item,
					android.R.id.text1, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			View btnClose = v.findViewById(android.R.id.closeButton);
			// The position tag is refreshed on every bind because recycled rows change position.
			// The listener is attached only on first inflation, since a recycled row already has
			// it.
			btnClose.setTag(position);
			if (convertView == null) {
				btnClose.setOnClickListener(this);
			}
			return v;
		}

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			removeItem(position);
		}

		public void removeItem(int position) {
			// Taps past the end are ignored. data is trimmed by index first, then the adapter
			// removes the same string by value from list; with unique names, both lists lose the
			// same position.
			if (position < getCount()) {
				data.remove(position);
				remove(getItem(position));
			}
		}
	}
}
