/*
 * Builds a dialog with an optional title, an optional centred message and a given number of
 * single-line text fields. It is configured through chainable setters that each return the dialog.
 * Subclasses implement onPositive, which receives the LinearLayout holding the fields and any
 * added clickable text views; the dialog stays open afterwards unless the subclass dismisses it.
 * The cancel button runs onNegative and then closes the dialog. setContent, setHint and
 * setInputType walk the layout's children in order, so they address the fields created by the
 * constructor.
 */
package com.syrinor.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.syrinor.R;
import com.syrinor.Util;

import org.apache.commons.lang.StringUtils;

import syrinor.android.InjectById;

public abstract class EditDialog extends RoboDialog implements android.view.View.OnClickListener {

    @InjectById(android.R.id.button2)
    Button btnCancel;

    @InjectById(android.R.id.button1)
    Button btnOk;

    @InjectById(R.id.layout_edit)
    LinearLayout layout;

    @InjectById(R.id.scrollView1)
    ScrollView scrollview;

    @InjectById(R.id.title)
    TextView tvTitle;

    @Inject
    Util util;

    public EditDialog(Activity activity, int count) {
        this(activity, count, null);
    }

    public EditDialog(Activity activity, int count, String message) {
        super(activity);
        setContentView(R.layout.edit_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_edit_dialog);
        // Outside taps cancel by default; setCancelableInAndOut changes this together with
        // back-key cancelling.
        setCanceledOnTouchOutside(true);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // StringUtils.isBlank treats null, empty and whitespace-only messages alike, so each of
        // them hides the message area.
        if (!StringUtils.isBlank(message)) {
            TextView tv = new TextView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.bottomMargin = util.toIntDIP(10);
            tv.setText(message);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER);
            scrollview.addView(tv);
            scrollview.setVisibility(View.VISIBLE);
        } else {
            scrollview.setVisibility(View.GONE);
        }

        // Adds count fields, each util.toIntDIP(35) tall with a bottom gap. A count of zero or
        // less adds none, giving a message-only dialog like the one CountrySubscribedDialog
        // builds.
        for (int i = 0; i < count; i++) {
            EditText eText = new EditText(am);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, util.toIntDIP(35));
            params.bottomMargin = util.toIntDIP(10);

            eText.setBackgroundResource(R.drawable.sel_bg_underline);
            eText.setSingleLine(true);
            eText.setHintTextColor(am.getResources().getColor(R.color.lighter_gray_less));
            eText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            eText.setLayoutParams(params);

            layout.addView(eText);
        }
    }

    public EditDialog(Activity activity, String title, int count) {
        this(activity, count, null);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
    }

    public EditDialog(Activity activity, String title, int count, String message) {
        this(activity, count, message);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
    }

    public EditDialog addTextView(String text, View.OnClickListener listener) {
        TextView tView = new TextView(am);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = util.toIntDIP(10);
        params.gravity = Gravity.RIGHT;

        tView.setLayoutParams(params);
        tView.setTextColor(am.getResources().getColor(R.color.semi_transparent_brown));
        tView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tView.setText(text);
        tView.setOnClickListener(listener);

        // Appended after the fields. If setContent, setHint or setInputType gets more values than
        // there are fields, it reaches this view, and the cast to EditText throws.
        layout.addView(tView);
        return this;
    }

    public EditDialog setCancel(String strCancel) {
        btnCancel.setText(strCancel);
        return this;
    }

    public EditDialog setCancel(int resCancel) {
        btnCancel.setText(resCancel);
        return this;
    }

    public EditDialog setCancelBorderColor(int resCancelBorderColor) {
        btnCancel.setBackgroundResource(resCancelBorderColor);
        return this;
    }

    public EditDialog setCancelTextColor(int cancelTextColor) {
        btnCancel.setTextColor(cancelTextColor);
        return this;
    }

    public EditDialog setCancelableInAndOut(boolean cancelable) {
        // Applies one setting to both back-key cancelling and outside-touch cancelling.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public EditDialog setContent(String... contents) {
        int i;

        // Skip a leading non-edit child such as the message view
        if (layout.getChildAt(0) instanceof EditText) {
            i = 0;
        } else {
            i = 1;
        }


        // Values map to fields in order. Passing more values than there are children makes
        // getChildAt return null, and setText then throws, so callers pass at most as many values
        // as there are fields.
        for (String content : contents) {
            EditText et = (EditText) layout.getChildAt(i);
            et.setText(Util.ifNull(content, ""));

            i++;
        }

        return this;
    }

    public EditDialog setHint(String... hints) {
        int i;

        if (layout.getChildAt(0) instanceof EditText) {
            i = 0;
        } else {
            i = 1;
        }

        // Uses the same child walk as setContent; each hint goes to the next field in order.
        for (String hint : hints) {
            EditText et = (EditText) layout.getChildAt(i);
            et.setHint(hint);

            i++;
        }

        return this;
    }

    public EditDialog setInputType(Integer... types) {
        int i;

        if (layout.getChildAt(0) instanceof EditText) {
            i = 0;
        } else {
            i = 1;
        }

        // Each value is an InputType flag combination; a null element fails when it is unboxed for
        // setInputType.
        for (Integer type : types) {
            EditText et = (EditText) layout.getChildAt(i);
            et.setInputType(type);

            i++;
        }

        return this;
    }

    public EditDialog setOk(String strOk) {
        btnOk.setText(strOk);
        return this;
    }

    public EditDialog setOk(int resOk) {
        btnOk.setText(resOk);
        return this;
    }

    public EditDialog setOkBorderColor(int resOkBorderColor) {
        btnOk.setBackgroundResource(resOkBorderColor);
        return this;
    }

    public EditDialog setOkTextColor(int okTextColor) {
        btnOk.setTextColor(okTextColor);
        return this;
    }

    /**
     * Changes only the text. The title becomes visible only through the titled constructors or
     * setVisibilityTitle.
     */
    public EditDialog setTitle(String title) {
        tvTitle.setText(title);
        return this;
    }

    public EditDialog setVisibilityBtn1(int visibility) {
        btnOk.setVisibility(visibility);
        return this;
    }

    public EditDialog setVisibilityBtn2(int visibility) {
        btnCancel.setVisibility(visibility);
        return this;
    }

    public EditDialog setVisibilityTitle(int visibility) {
        tvTitle.setVisibility(visibility);
        return this;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button1:
                // The positive button does not dismiss, so onPositive must call dismiss itself
                // once the input is accepted.
                onPositive(layout);
                break;
            default:
                // The only other registered view is the cancel button, which runs onNegative first
                // and then closes the dialog.
                onNegative();
                dismiss();
        }
    }

    public abstract void onPositive(LinearLayout layout);

    /**
     * The default does nothing; override it to react to cancel before the dialog closes.
     */
    public void onNegative() {}
}
