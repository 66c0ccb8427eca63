/*
 * Tests the email sign-up and profile-edit screen, Signup, opened the way the app opens it, and
 * checks the results on the server. Helpers walk through the tag and history pickers and hand
 * their results back with receiveResult. They also tick rows in the country dialog and type into
 * form fields. names flattens a JSON array of objects into a JSON string of one key, so a saved
 * list can be compared as text. Form checks are asserted by toast text, and edit-mode tests build
 * Signup_ with a user record read from the server.
 */
package com.syrinor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrinor.Host;
import com.syrinor.R;
import com.syrinor.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignupTest extends AccountTestBase {

	/** Opens sign-up as Login's button does. */
	private Signup openSignup() {
		// Signup is built from the intent that Login's signup button started, so its extras are
		// the same as on the real path.
		Login login = Robolectric.buildActivity(Login_.class, new Intent(RuntimeEnvironment.getApplication(), Login_.class)).setup().get();
		click(login, R.id.signup);
		return Robolectric.buildActivity(Signup_.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Opens the picker the view starts, adds the names through its field and returns its result. */
	private Activity pick(Activity from, int view, String... names) throws Exception {
		click(from, view);
		Intent started = shadowOf(from).getNextStartedActivity();
		// The picker's class is taken from the started intent, so one helper serves both the
		// interest picker and the history picker.
		Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		Activity picker = Robolectric.buildActivity(cls, started).setup().get();
		TextView field = (TextView) picker.findViewById(android.R.id.edit);
		// Each name is submitted with IME_ACTION_DONE, and the loop waits until the list has rows
		// and shows that name before typing the next, so adds never overlap.
		for (String name : names) {
			field.setText(name);
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
			until(() -> ((ListView) picker.findViewById(android.R.id.list)).getAdapter().getCount() > 0
					&& texts(picker.getWindow().getDecorView()).contains(name));
		}
		return picker;
	}

	private static void returnResult(Activity from, Activity picker) {
		// button1 sets the picker's result. receiveResult then hands the request intent, result
		// code and data to the opener's onActivityResult.
		picker.findViewById(android.R.id.button1).performClick();
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Clicks the rows of the country dialog at the positions, then Done. */
	private static void pickCountries(int... rows) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		// getView builds a fresh row for the position, and performItemClick toggles it, passing
		// the position as the id as well.
		for (int row : rows)
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		dialog.findViewById(android.R.id.button1).performClick();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * For example [{"name":"music"},{"name":"film"}] with key "name" gives ["music","film"]. An
	 * object without the key makes getString throw.
	 */
	static String names(JSONArray list, String key) throws Exception {
		JSONArray names = new JSONArray();
		for (int i = 0; i < list.length(); i++)
			names.put(list.getJSONObject(i).getString(key));
		return names.toString();
	}

	@Test
	public void emailSignUpSendsTheFormWithItsTagsHistoryAndCountries() throws Exception {
		final Signup signup = openSignup();
		type(signup, R.id.name, "Mina");
		type(signup, R.id.email, "mina@example.com");
		type(signup, R.id.password, "secret1");
		returnResult(signup, pick(signup, R.id.interest, "music", "film"));
		returnResult(signup, pick(signup, R.id.my_history, "Acme"));
		click(signup, R.id.country);
		// Whatever row 0 does, the saved countries must include AU and no ALL entry.
		pickCountries(0, 1);
		// button1 sends the whole form, and the run must exit with 0 once sign-up has completed.
		assertEquals(0, runUntilExit(() -> click(signup, android.R.id.button1)));
		JSONObject me = call(DEVICE, "GET", "User");
		assertEquals("Mina", me.getString("name"));
		assertEquals("mina@example.com", me.getString("email"));
		assertEquals("[\"music\",\"film\"]", names(me.getJSONArray("interests"), "name"));
		assertEquals("[\"Acme\"]", names(me.getJSONArray("resume"), "name"));
		// Subscribed countries are a separate resource, and their entries are read by "value"
		// rather than "name".
		String countries = names(call(DEVICE, "GET", "User/country_subscribed").getJSONArray("data"), "value");
		assertTrue(countries, countries.contains("\"AU\"") && !countries.contains("ALL"));
	}

	@Test
	public void theOwnCountryStaysChosenWhenAllAreClearedBeforeItsRowIsDrawn() throws Exception {
		final Signup signup = openSignup();
		type(signup, R.id.name, "Mina");
		type(signup, R.id.email, "mina@example.com");
		type(signup, R.id.password, "secret1");
		click(signup, R.id.country);
		// Only row 0 is clicked, before the own country's row is drawn. The saved list must then
		// be exactly that country, for example ["US"] under an English (US) locale.
		pickCountries(0);
		assertEquals(0, runUntilExit(() -> click(signup, android.R.id.button1)));
		String own = signup.getResources().getConfiguration().locale.getCountry().toUpperCase();
		assertEquals("[\"" + own + "\"]", names(call(DEVICE, "GET", "User/country_subscribed").getJSONArray("data"), "value"));
	}

	@Test
	public void signUpChecksTheNameTheAddressAndThePasswordBeforeSending() throws Exception {
		// Each check is hit in turn: no name, an address without @, then the three-letter password
		// "abc". Each time the click must stop at a toast.
		Signup signup = openSignup();
		type(signup, R.id.email, "mina@example.com");
		type(signup, R.id.password, "secret1");
		click(signup, android.R.id.button1);
		assertEquals(signup.getString(R.string.message_input_name), ShadowToast.getTextOfLatestToast());
		type(signup, R.id.name, "Mina");
		type(signup, R.id.email, "mina.example.com");
		click(signup, android.R.id.button1);
		assertEquals(signup.getString(R.string.message_email_input_right_email), ShadowToast.getTextOfLatestToast());
		type(signup, R.id.email, "mina@example.com");
		type(signup, R.id.password, "abc");
		click(signup, android.R.id.button1);
		assertEquals(signup.getString(R.string.message_password_length), ShadowToast.getTextOfLatestToast());
		// Driving the host for 500 ms gives any request time to finish. A session id of 0 then
		// shows that no account was made.
		Host.drive(500);
		assertEquals(0, call(DEVICE, "GET", "session.jsp").getLong("id"));
	}

	@Test
	public void anAddressAlreadyRegisteredShowsTheServersErrorAndStays() throws Exception {
		// Another account is registered first, so the sign-up below must get the server's
		// duplicate-address message.
		otherUser("mina");
		Signup signup = openSignup();
		type(signup, R.id.name, "Mina");
		type(signup, R.id.email, "mina@example.com");
		type(signup, R.id.password, "secret1");
		click(signup, android.R.id.button1);
		// The toast carries the server's own text, and the screen must stay open with no session
		// created.
		until(() -> "This e-mail address is already registered.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(signup.isFinishing());
		assertEquals(0, call(DEVICE, "GET", "session.jsp").getLong("id"));
	}

	@Test
	public void profileEditFromMoreSavesTheNameTagsAndHistory() throws Exception {
		final long me = signUp("Mina");
		TabActivity main = (TabActivity) launch();
		Host.waitUntil(() -> Util.userId == me);
		// Tab 3 of Main, followed by its num_2 item, opens the profile editor.
		main.getTabHost().setCurrentTab(3);
		click(main.getCurrentActivity(), R.id.num_2);
		// The editor is started from the application context, so it is taken from the
		// application's shadow rather than an activity's.
		Host.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Signup edit = Robolectric.buildActivity(Signup_.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		assertEquals("Mina", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		type(edit, R.id.name, "Mina K");
		Activity tags = pick(edit, R.id.interest, "film");
		((ListView) tags.findViewById(android.R.id.list)).getAdapter().getView(0, null, null)
				.findViewById(android.R.id.closeButton).performClick();
		until(() -> !texts(tags.getWindow().getDecorView()).contains("music"));
		returnResult(edit, tags);
		returnResult(edit, pick(edit, R.id.my_history, "Acme"));
		click(edit, android.R.id.button1);
		// Saving must finish the editor with RESULT_OK, and only after that is the server read.
		until(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject user = call(DEVICE, "GET", "User");
		assertEquals("Mina K", user.getString("name"));
		assertEquals("[\"film\"]", names(user.getJSONArray("interests"), "name"));
		assertEquals("[\"Acme\"]", names(user.getJSONArray("resume"), "name"));
	}

	@Test
	public void theCountriesOfASignedInUserLoadAndSaveOnTheServer() throws Exception {
		signUp("Mina");
		// JP is subscribed directly on the server before the editor opens, so the dialog must load
		// it and keep it when AU is added.
		call(DEVICE, "POST", "User/country_subscribed", "value", "JP");
		// No Main is launched here, so Util.userId is set from the session by hand.
		Util.userId = call(DEVICE, "GET", "session.jsp").getLong("id");
		Signup edit = Robolectric.buildActivity(Signup_.class, Signup_.intent(RuntimeEnvironment.getApplication())
				.title(R.string.edit_profile).user(new com.syrinor.PGObject(call(DEVICE, "GET", "User"))).get()).setup().get();
		click(edit, R.id.country);
		// In edit mode the dialog's list only appears once the countries have loaded, so the wait
		// also needs the list view.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(android.R.id.list) != null);
		pickCountries(1);
		// In edit mode Done saves to the server and closes the dialog, and only then is the server
		// read.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		String countries = names(call(DEVICE, "GET", "User/country_subscribed").getJSONArray("data"), "value");
		assertTrue(countries, countries.contains("\"AU\"") && countries.contains("\"JP\""));
		assertFalse(countries.contains("ALL"));
	}

	@Test
	public void tagSuggestionsComeFromTagSearch() throws Exception {
		// Another account tagged "photography" gives the tag search something to suggest for
		// "photo".
		call("other", "POST", "Register", "name", "Other", "email", "o@example.com", "password", "secret1", "interests", "photography");
		Signup signup = openSignup();
		click(signup, R.id.interest);
		Intent started = shadowOf(signup).getNextStartedActivity();
		Activity picker = Robolectric.buildActivity(TagPicker_.class, started).setup().get();
		android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) picker.findViewById(android.R.id.edit);
		field.requestFocus();
		field.setText("photo");
		until(() -> field.getAdapter().getCount() > 0);
		assertEquals("photography", field.getAdapter().getItem(0).toString());
		// The item click listener is called directly with position 0, which adds the suggestion to
		// the picker's list.
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
		until(() -> texts(picker.findViewById(android.R.id.list)).contains("photography"));
	}

	@Test
	public void twoTagsClosedTogetherInEditModeAreBothRemoved() throws Exception {
		long me = signUp("Mina");
		// "travel" is added straight on the server, so the account has two tags when the editor
		// opens.
		call(DEVICE, "POST", "Object/" + me + "/attrs", "type", "8", "category", "8", "value", "travel");
		Util.userId = me;
		Signup edit = Robolectric.buildActivity(Signup_.class, Signup_.intent(RuntimeEnvironment.getApplication())
				.title(R.string.edit_profile).user(new com.syrinor.PGObject(call(DEVICE, "GET", "User"))).get()).setup().get();
		click(edit, R.id.interest);
		Activity tags = Robolectric.buildActivity(TagPicker_.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		ListView list = (ListView) tags.findViewById(android.R.id.list);
		list.getAdapter().getView(0, null, list).findViewById(android.R.id.closeButton).performClick();
		// the first delete is done on the server, its answer not yet shown, when the second tag is closed
		for (int i = 0; i < 100 && call(DEVICE, "GET", "User").getJSONArray("interests").length() > 1; i++)
			Thread.sleep(50);
		// Row 1 is closed while the list may still show the first tag, so position 1 still points
		// at the second tag.
		list.getAdapter().getView(1, null, list).findViewById(android.R.id.closeButton).performClick();
		// Both tags must be gone from the server, and the adapter is expected to end with a count
		// of 1.
		until(() -> call(DEVICE, "GET", "User").getJSONArray("interests").length() == 0 && list.getAdapter().getCount() == 1);
		returnResult(edit, tags);
		assertFalse(texts(edit.getWindow().getDecorView()).contains("travel"));
	}
}
