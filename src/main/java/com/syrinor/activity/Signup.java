/*
 * One screen serves both sign-up and profile editing, chosen by whether the user extra is present.
 * Edit mode fills in the name and picture and hides email and password. Picked tags, abilities,
 * history and picture come back through onActivityResult under the request codes below; they
 * replace the held lists, and showItems prints them again. The done button either sends every
 * field as a multipart body through RegisterTask, or uploads any new picture and then posts the
 * name and history to User. The country list is kept here only for sign-up; in edit mode the
 * country dialog handles the countries itself.
 */
package com.syrinor.activity;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGMultipartEntity;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.RegisterTask;
import com.syrinor.Util;
import com.syrinor.dialog.CountrySubscribedDialog;
import com.syrinor.util.ImageUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboActivity;

/**
 * Without a user this is the e-mail sign-up, sent as a Register. With a user it edits that
 * profile: tags and countries are saved by their pickers, and the rest is posted to User.
 */
@EActivity(R.layout.signup)
public class Signup extends RoboActivity implements View.OnClickListener {
	/**
	 * Request codes that tell results apart in onActivityResult. REQUEST_PICTURE is handled on its
	 * own, and each of the others returns items under TagPicker.RESULT_ITEMS.
	 */
	private static final int REQUEST_PICTURE = 1;
	private static final int REQUEST_INTERESTS = 2;
	private static final int REQUEST_MY_ABILITIES = 3;
	private static final int REQUEST_REQ_ABILITIES = 4;
	private static final int REQUEST_HISTORY = 5;

	@Inject ActivityManager am;
	@Inject Util util;

	/**
	 * A string resource id, shown in the title bar.
	 */
	@Extra int title;
	/**
	 * Null means sign-up; otherwise the profile being edited.
	 */
	@Extra PGObject user;

	@ViewById(android.R.id.icon) ImageView picture;
	@ViewById EditText name;
	@ViewById EditText email;
	@ViewById EditText password;
	@ViewById TextView interest;
	@ViewById TextView my_talent;
	@ViewById TextView preferred_talent;
	@ViewById TextView my_history;
	@ViewById TextView country;
	@ViewById(android.R.id.button1) Button btnDone;

	/**
	 * Null until a picture is picked. Both the sign-up and the profile update send a picture only
	 * when this is set.
	 */
	private String picturePath;
	/**
	 * Set in afterViews and never null after that, since getUserItems falls back to an empty list.
	 */
	private ArrayList<PGObject> interests;
	private ArrayList<PGObject> myAbilities;
	private ArrayList<PGObject> reqAbilities;
	private ArrayList<PGObject> history;
	/**
	 * Starts empty; sign-up adds "ALL" to it in afterViews.
	 */
	private ArrayList<PGObject> countries = new ArrayList<PGObject>();

	@AfterInject void afterInject() {
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@AfterViews void afterViews() {
		am.setTitleBar(R.layout.custom_titlebar_story);
		TextView tvTitle = (TextView) am.findViewById(android.R.id.title);
		tvTitle.setText(title);
		tvTitle.setVisibility(View.VISIBLE);
		am.setViewVisibility(R.id.layout_right_of_title, View.GONE);

		// In edit mode the stored profile fills the form. Email and password are hidden because
		// they are never sent from this mode.
		if (isEditMode()) {
			name.setText(user.getString("name"));
			util.loadIcon(picture, user.getString("profile"), R.drawable.ic_person);
			email.setVisibility(View.GONE);
			password.setVisibility(View.GONE);
			btnDone.setText(R.string.complete_modification);
		} else {
			// Like the other sign-ups, every country is connectable until the user picks.
			countries.add(new PGObject("name", "ALL"));
			btnDone.setText(R.string.complete_registration);
		}
		// In edit mode each list is taken from the user's value under a key held in a string
		// resource. In sign-up each one starts empty.
		interests = getUserItems(R.string.key_interests);
		myAbilities = getUserItems(R.string.key_my_abilities);
		reqAbilities = getUserItems(R.string.key_req_abilities);
		history = getUserItems(R.string.key_resume);
		showItems();
	}

	private boolean isEditMode() {
		return user != null;
	}

	private ArrayList<PGObject> getUserItems(int keyId) {
		// A missing or empty value still gives an empty list, so print and the send loops never
		// meet null.
		ArrayList<PGObject> items = isEditMode() ? Util.toList((List<?>) user.get(getString(keyId))) : null;
		return items != null ? items : new ArrayList<PGObject>();
	}

	private void showItems() {
		print(interest, R.string.interest, interests);
		print(my_talent, R.string.my_talent, myAbilities);
		print(preferred_talent, R.string.preferred_talent, reqAbilities);
		print(my_history, R.string.history, history);
		// In edit mode only the title is shown, because the countries list here is not the user's.
		if (isEditMode()) {
			country.setText(R.string.subscribed_country_title);
		} else {
			print(country, R.string.subscribed_country_title, countries);
		}
	}

	/**
	 * Shows "Title | a, b" from the names of the items.
	 */
	private void print(TextView tv, int titleId, List<PGObject> items) {
		// For example, a title of "Interest" with items a and b gives "Interest | a, b". An empty
		// list leaves "Interest | ".
		StringBuilder sb = new StringBuilder(getString(titleId)).append(" | ");
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) sb.append(", ");
			String itemName = items.get(i).getString("name");
			// The name "ALL" is shown as the localized country_all text.
			sb.append("ALL".equals(itemName) ? getString(R.string.country_all) : itemName);
		}
		tv.setText(sb.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or one with no data, goes to super and leaves every list as it was.
		if (resultCode != RESULT_OK || data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (requestCode == REQUEST_PICTURE) {
			// The picked picture is previewed at once but uploaded only when the form is sent.
			picturePath = data.getStringExtra("single_path");
			picture.setImageBitmap(ImageUtil.loadBackgroundBitmap(this, picturePath));
			return;
		}
		// Every non-picture result, including the history from Resume, is read under TagPicker's
		// result key.
		ArrayList<PGObject> items = Util.toList((List<?>) data.getSerializableExtra(TagPicker.RESULT_ITEMS));
		// An unknown request code changes no list, though showItems still runs.
		switch (requestCode) {
		case REQUEST_INTERESTS:
			interests = items;
			break;
		case REQUEST_MY_ABILITIES:
			myAbilities = items;
			break;
		case REQUEST_REQ_ABILITIES:
			reqAbilities = items;
			break;
		case REQUEST_HISTORY:
			history = items;
			break;
		}
		showItems();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;
		case android.R.id.icon:
			// The picture comes from whatever activity answers syrinor.ACTION_PICK, and returns
			// with a "single_path" extra.
			startActivityForResult(new Intent("syrinor.ACTION_PICK"), REQUEST_PICTURE);
			break;
		case R.id.interest:
			pickTags(syrinor.Util.TYPE_INTEREST, R.string.interest, interests, REQUEST_INTERESTS);
			break;
		case R.id.my_talent:
			pickTags(syrinor.Util.TYPE_ABILITIY, R.string.my_talent, myAbilities, REQUEST_MY_ABILITIES);
			break;
		case R.id.preferred_talent:
			pickTags(syrinor.Util.TYPE_REQUIRED_ABILITIY, R.string.preferred_talent, reqAbilities, REQUEST_REQ_ABILITIES);
			break;
		case R.id.my_history:
			// The current history is passed in, and edit mode lets Resume behave as TagPicker
			// does.
			Resume_.intent(this).selectedItems(history).editMode(isEditMode()).startForResult(REQUEST_HISTORY);
			break;
		case R.id.country:
			if (isEditMode()) {
				// Signed in, the dialog loads and saves the countries itself.
				new CountrySubscribedDialog(this) {
					@Override
					public void onClickDone(ArrayList<PGObject> selectedCountries) {
					}
				}.show();
			} else {
				// For sign-up the dialog starts from the locale's country, upper-cased, and the
				// current list. Its selection replaces countries and is shown at once.
				new CountrySubscribedDialog(this, am.getLocale().getCountry().toUpperCase(), countries) {
					@Override
					public void onClickDone(ArrayList<PGObject> selectedCountries) {
						countries = selectedCountries;
						showItems();
					}
				}.show();
			}
			break;
		case android.R.id.button1:
			if (isEditMode()) {
				updateProfile();
			} else {
				signup();
			}
			break;
		}
	}

	/**
	 * In edit mode TagPicker saves each tag on the server as it is added or removed.
	 */
	private void pickTags(int attrType, int titleId, ArrayList<PGObject> items, int requestCode) {
		// The current selection is passed in so the picker opens with it. The new selection
		// returns under requestCode.
		TagPicker_.intent(this).isEditMode(isEditMode()).attrType(attrType).title(getString(titleId))
				.selectedItems(items).startForResult(requestCode);
	}

	private String readName() {
		// The name is trimmed, so a name of only spaces counts as blank and shows the toast.
		String strName = name.getText().toString().trim();
		if (StringUtils.isBlank(strName)) {
			am.makeToast(R.string.message_input_name).show();
			return null;
		}
		return strName;
	}

	private void signup() {
		final String strName = readName();
		final String strEmail = email.getText().toString().trim();
		final String strPassword = password.getText().toString();
		// The checks run in order and the first failure stops the sign-up. Only a blank name shows
		// a toast here; the email and password checks belong to Util.
		if (strName == null || !util.validateEmail(strEmail) || !util.validatePassword(strPassword)) {
			return;
		}
		new RegisterTask(util, RegisterTask.TYPE_SIGNUP_EMAIL) {
			@SuppressWarnings("rawtypes")
			@Override
			public PGMultipartEntity getEntity() throws Throwable {
				PGMultipartEntity entity = new PGMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addParameter("email", strEmail);
				entity.addParameter("password", strPassword);
				entity.addParameter("name", strName);
				// The user's own country comes from the locale, upper-cased, just as in the
				// country dialog.
				entity.addParameter("country", am.getLocale().getCountry().toUpperCase());
				// Each item becomes its own part under the same name. For example, two interests
				// give two "interests" parts. The ability keys come from string resources, and the
				// other names are literal.
				for (PGObject item : countries)
					entity.addParameter("connectable_country", item.getString("name"));
				for (PGObject item : interests)
					entity.addParameter("interests", item.getString("name"));
				for (PGObject item : myAbilities)
					entity.addParameter(getString(R.string.key_my_abilities), item.getString("name"));
				for (PGObject item : reqAbilities)
					entity.addParameter(getString(R.string.key_req_abilities), item.getString("name"));
				for (PGObject item : history)
					entity.addParameter("history", item.getString("name"));
				// The file is opened while the body is built but read only when the body is
				// written.
				if (picturePath != null)
					entity.addPart("picture", new FileInputStream(picturePath));
				return entity;
			}
		}.execute();
	}

	/**
	 * Uploads a newly picked picture as the profile picture, then posts the name and the whole
	 * history to User.
	 */
	private void updateProfile() {
		final String strName = readName();
		if (strName == null) {
			return;
		}
		// The parameters are built before the task starts, so request only reads them.
		final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("name", strName));
		// The whole history is sent each time. Tags and countries are left out because their
		// pickers have already saved them.
		for (PGObject item : history)
			params.add(new BasicNameValuePair("history", item.getString("name")));

		util.new RequestTask(am.progressDialog()) {
			@Override
			protected JSONObject request(String path) throws Throwable {
				// The picture goes first, to User/<userId>/picture?is_core=1. The name and history
				// are posted only after the upload's result has passed throwIfError.
				if (picturePath != null) {
					throwIfError(util.uploadImage("User/" + Util.userId + "/picture?is_core=1", new FileInputStream(picturePath)));
				}
				return util.executeForJSON(Util.httpPost(Util.getApiUrl(path), params));
			}

			@Override
			protected void onResponse(JSONObject response) {
				// The result carries no data, so the caller learns only that the profile was
				// saved.
				setResult(RESULT_OK);
				finish();
			}
		}.execute("User");
	}
}
