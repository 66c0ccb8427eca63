/*
 * Edits a single tag value: the text field starts with the given value. The positive button passes
 * the field to the subclass's onPositive, and any other button just closes the dialog.
 */
package com.syrinor.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.syrinor.R;

import syrinor.android.InjectById;

public abstract class PostingTagDialog extends RoboDialog implements android.view.View.OnClickListener {

    @InjectById(R.id.edit)
    EditText mEditText;

    public PostingTagDialog(Activity activity, String tagValue) {
        super(activity);
        setContentView(R.layout.tag_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_edit_dialog);

        mEditText.setText(tagValue);

        findViewById(android.R.id.button1).setOnClickListener(this);
        findViewById(android.R.id.button2).setOnClickListener(this);
    }

    public abstract void onPositive(EditText editText);

    @Override
    public final void onClick(View v) {
        // The dialog stays open after onPositive; the subclass dismisses it once it accepts the
        // tag.
        if (v.getId() == android.R.id.button1) {
            onPositive(mEditText);
        } else {
            dismiss();
        }
    }
}
