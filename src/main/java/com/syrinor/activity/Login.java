/*
 * Runs the login screen: the email and password are checked by util and posted to
 * "Register/login", either from the login button or from the keyboard's Done action. On success
 * the device is registered for push messages and the process exits. The same screen opens signup
 * and a forgot-password dialog that posts an email to "User/password".
 */
package com.syrinor.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.EditDialog;
import com.syrinor.gcm.GCMUtils;

import org.json.JSONObject;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboActivity;

@EActivity(R.layout.login)
public class Login extends RoboActivity implements OnClickListener {

	@ViewById
	EditText email;
	@ViewById
	EditText password;

	@Inject
	Util util;
	@Inject
	ActivityManager am;

	@AfterViews
	void afterViews() {
		// The Done key on the password field logs in just like the button; other actions return
		// false and keep their default handling.
		password.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
					handled = true;
				}
				return handled;
			};
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the title bar; a window feature has to be requested before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			login();
			break;

		case R.id.signup:
			// Login is closed right after signup is started.
			Signup_.intent(this).title(R.string.signup).startForResult(0);
			finish();
			break;

		case R.id.forgot_password:
			new EditDialog(this, getString(R.string.forgot_password), InputType.TYPE_CLASS_TEXT, getString(R.string.message_put_email_to_receive_pw)) {

				@Override
				public void onPositive(LinearLayout layout) {
					// The dialog's child at index 1 is read as the text field; only an email that
					// passes validateEmail is posted.
					final String tempEmail = ((EditText) layout.getChildAt(1)).getText().toString().trim();
					if (util.validateEmail(tempEmail)) {
						util.new PostTask(new PGObject("email", tempEmail)) {

							@Override
							protected void onResponse(JSONObject json) {
								am.makeToast(getString(R.string.message_send_temp_pw_to, tempEmail)).show();
								// The dialog closes only after the server confirms the temporary
								// password was sent.
								dismiss();
							}
						}.setProgressDialog(am.progressDialog()).execute("User/password");
					}
				}
			}.setHint(getString(R.string.email_address)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).setOk(getString(R.string.ok)).show();
			break;
		}
	}

	private void login(){
		final String strEmail = email.getText().toString().trim();
		// The email is trimmed but the password is not, so surrounding spaces count as part of it.
		final String strPassword = password.getText().toString();
		if (util.validateEmail(strEmail) && util.validatePassword(strPassword)) {
			PGObject params = new PGObject();
			params.put("email", strEmail);
			params.put("password", strPassword);
			util.new PostTask(params) {

				@Override
				protected void onResponse(JSONObject json) {
					// Push registration is started before the process exits.
					GCMUtils.register(Login.this);
					System.exit(0);
				}
			}.setProgressDialog(am.progressDialog()).execute("Register/login");
		}
	}
}
