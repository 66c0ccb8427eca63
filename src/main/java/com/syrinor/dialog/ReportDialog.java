/*
 * Lets the user pick a report reason and submit it for the entity described by the caller's map.
 * OK first queries how many reports already exist and posts the new report only when fewer than
 * five exist; Cancel or a tap outside closes the dialog.
 */
package com.syrinor.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import com.google.inject.Inject;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;

import org.json.JSONObject;

public class ReportDialog extends RoboDialog {
	public static final String KEY_WHOM = "whom";
	private Spinner spinner;

	@Inject
	Util util;

	public ReportDialog(Activity context, final PGObject map) {
		super(context);

		// XML 적용
		setContentView(R.layout.report_dialog);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_edit_dialog);

		spinner = (Spinner) findViewById(R.id.spinner1);

		// OK 버튼 이벤트
		findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position 0 is treated as "no reason chosen", so a choice must be made before any
				// request is sent.
				if (spinner.getSelectedItemPosition() == 0) {
					am.makeToast(R.string.report_alert).show();
				} else {
					util.new RequestTask() {
						@Override
						protected void onResponse(JSONObject result) {

							// This GET runs before posting; a "value" of 5 or more ends with the
							// maximum message and nothing is posted.
							if (result.optInt("value") >= 5) {
								am.makeToast(R.string.report_maximum).show();
								ReportDialog.this.dismiss();
							} else {
								// The caller's map is changed in place, gaining "content" as the
								// selected reason's text.
								map.put("content", spinner.getSelectedItem().toString());
								util.new PostTask(map) {
									@Override
									protected void onResponse(JSONObject result) {
										am.makeToast(R.string.report_complete).show();
										ReportDialog.this.dismiss();
									}
								}.execute("User/report");
							}
						}
					}.execute("User/report");
				}
			}
		});

		// Cancel 버튼 이벤트
		findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setCanceledOnTouchOutside(true);
	}

}
