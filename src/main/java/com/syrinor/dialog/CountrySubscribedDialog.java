/*
 * Shows a near-full-screen checklist of countries, built from a "name|code" string array with a
 * synthetic "ALL" row first, for choosing the countries the user subscribes to. The saved
 * selection is applied by loadInitCountry. It runs either from the caller's list in the
 * three-argument constructor or, when Util.userId is positive, from a server response that show()
 * waits for before the dialog appears. Row clicks toggle the Country flags in the shared countries
 * list and keep the "ALL" row in step. The user's own country, mCountry, stays checked and locked.
 * Done either posts the checked codes to the server or hands them to onClickDone, depending on
 * Util.userId.
 */
package com.syrinor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import syrinor.android.InjectById;

/**
 * Subclasses supply onClickDone, which receives the chosen codes only on the branch where
 * Util.userId is not positive.
 */
public abstract class CountrySubscribedDialog extends RoboDialog implements android.view.View.OnClickListener {

    /**
     * One row's model: a display name, a code compared case-insensitively with mCountry and with
     * server codes, and the checked flag. The flag outlives recycled row views and is what Done
     * reads.
     */
    private static class Country {
        private final String name;
        private final String code;
        private boolean checked = false;

        public Country(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        @Override
        public String toString() {
            return name;
        }

        public void toggleChecked() {
            checked = !checked;
        }
    }

    /**
     * Stored on each inflated row with setTag, so getView and the click listener reach the row's
     * widgets without calling findViewById again.
     */
    private static class CountryViewHolder {
        private CheckBox checkBox;

        private TextView textView;

        public CountryViewHolder(TextView textView, CheckBox checkBox) {
            this.checkBox = checkBox;
            this.textView = textView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getTextView() {
            return textView;
        }
    }

    @InjectById(android.R.id.button2)
    Button btnCancel;

    @InjectById(android.R.id.button1)
    Button btnDone;

    @InjectById(android.R.id.list)
    ListView listView;
    @Inject
    Util util;
    /**
     * Assigned only by loadInitCountry, and the row-click listener reads it, so one
     * loadInitCountry path must run before rows can be clicked.
     */
    private ArrayAdapter<Country> listAdapter;
    /**
     * Index 0 is the "ALL" row; both the click listener and getView rely on that position.
     */
    private ArrayList<Country> countries = new ArrayList<Country>();
    /**
     * Set by loadInitCountry. The matching row is forced checked and disabled in getView, and
     * clicks on it are ignored.
     */
    private String mCountry;

    private class CountryArrayAdapter extends ArrayAdapter<Country> {
        private LayoutInflater inflater;

        public CountryArrayAdapter() {
            // Backed directly by the countries list, so flag changes appear after
            // notifyDataSetInvalidated without rebuilding the adapter.
            super(am.getActivity(), R.layout.country_subscribed_item, android.R.id.text1, countries);
            inflater = getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Country country = getItem(position);
            TextView textView;
            CheckBox checkBox;

            // Recycled views already carry a CountryViewHolder; new views are inflated and tagged
            // once.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.country_subscribed_item, null);
                textView = (TextView) convertView.findViewById(android.R.id.text1);
                checkBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
                convertView.setTag(new CountryViewHolder(textView, checkBox));
            } else {
                CountryViewHolder holder = (CountryViewHolder) convertView.getTag();
                textView = holder.getTextView();
                checkBox = holder.getCheckBox();
            }

            // The first row ("all countries") is bold
            if (position == 0) {
                textView.setTypeface(null, Typeface.BOLD);
            } else {
                // Reset explicitly because a recycled view may previously have been the bold first
                // row.
                textView.setTypeface(null);
            }

            // The user's own country is always checked and cannot be changed
            if (country.getCode().equalsIgnoreCase(mCountry)) {
                checkBox.setChecked(true);
                // The model flag is set already by loadInitCountry; this keeps it so.
                country.setChecked(true);
                checkBox.setEnabled(false);
                textView.setTextColor(am.getResources().getColor(R.color.dark_92));
            } else {
                // Other rows mirror their model flag and re-enable the box, undoing any lock or
                // grey colour left on a recycled view from the own-country row.
                checkBox.setChecked(country.isChecked());
                checkBox.setEnabled(true);
                textView.setTextColor(am.getResources().getColor(android.R.color.white));
            }

            checkBox.setTag(country);
            textView.setText(country.getName());

            return convertView;
        }
    }

    public CountrySubscribedDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.country_subscribed);

        ((TextView) getView(R.id.layout_top)).setText(R.string.subscribed_country_title);

        if (countries.size() == 0) {
            String[] strCountries = am.getResources().getStringArray(R.array.countries);

            // The first row uses code "ALL", the value that both the server data and the Done
            // handler treat as every country.
            countries.add(new Country(am.getString(R.string.country_all), "ALL"));
            for (String s : strCountries) {
                // The pipe is escaped because split takes a regex. An entry without a pipe would
                // throw ArrayIndexOutOfBoundsException at splitCountry[1].
                String[] splitCountry = s.split("\\|");

                countries.add(new Country(splitCountry[0], splitCountry[1]));
            }
        }

        btnDone.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void
            onItemClick(AdapterView<?> parent, final View item, int position, long id) {
                Country country = listAdapter.getItem(position);

                // Clicks on the user's own country change nothing, matching its disabled checkbox.
                if (country.getCode().equalsIgnoreCase(mCountry)) {
                    return;
                }

                country.toggleChecked();

                // Updates the clicked row at once; other rows change only when the list is
                // invalidated at the end.
                CountryViewHolder viewHolder = (CountryViewHolder) item.getTag();

                viewHolder.getCheckBox().setChecked(country.isChecked());

                boolean checked = country.isChecked();

                // Toggling "all" sets every row but the user's own, which stays checked.
                if (position == 0) {
                    for (Country ctry : countries) {
                        // For example, with mCountry "FR", unchecking "ALL" leaves only FR
                        // checked, and checking it checks every row.
                        ctry.setChecked(checked || ctry.getCode().equalsIgnoreCase(mCountry));
                    }
                } else if (checked) {
                    // "All" becomes checked only once every single country is checked
                    for (Country ctry : countries) {
                        // Any unchecked country ends the listener here, leaving "ALL" unchanged
                        // and skipping the list refresh.
                        if (!ctry.getCode().equalsIgnoreCase("all") && !ctry.isChecked()) {
                            return;
                        }
                    }

                    countries.get(0).setChecked(true);
                } else {
                    // Unchecking any single country clears "ALL", since not every country is
                    // selected any more.
                    countries.get(0).setChecked(false);
                }

                // Redraws all rows so getView copies the changed flags into the visible
                // checkboxes, including the "ALL" row.
                listAdapter.notifyDataSetInvalidated();
            }
        });
    }

    public CountrySubscribedDialog(Activity activity, String myCountry, ArrayList<PGObject> connectableCountries) {
        // The selection is applied after the delegated constructor because loadInitCountry marks
        // rows in the countries list that constructor fills.
        this(activity);

        loadInitCountry(myCountry, connectableCountries);
    }

    private void loadInitCountry(String mCountry, ArrayList<PGObject> connectableCountries) {
        this.mCountry = mCountry;

        // The user's own country is always checked, whether or not its row is ever drawn.
        for (Country country : countries) {
            if (country.getCode().equalsIgnoreCase(mCountry)) {
                country.setChecked(true);
            }
        }

        // Each entry's "name" is matched case-insensitively against the row codes, and unknown
        // codes are ignored. A match on "ALL" checks every row, the first row included.
        for (int i = 0; i < connectableCountries.size(); i++) {
            String remoteCountry = connectableCountries.get(i).getString("name");

            for (Country country : countries) {
                if (country.getCode().equalsIgnoreCase(remoteCountry)) {
                    if (remoteCountry.equalsIgnoreCase("ALL")) {
                        for (Country ctry : countries) {
                            ctry.setChecked(true);
                        }
                    } else {
                        country.setChecked(true);
                    }
                    break;
                }
            }
        }

        // A fresh adapter is built on each call, so the list shows the flags just set.
        listAdapter = new CountryArrayAdapter();
        listView.setAdapter(listAdapter);
    }

    private void loadInitCountry(String mCountry, JSONArray connectableCountries) {
        this.mCountry = mCountry;

        // The user's own country is always checked, whether or not its row is ever drawn.
        for (Country country : countries) {
            if (country.getCode().equalsIgnoreCase(mCountry)) {
                country.setChecked(true);
            }
        }

        for (int i = 0; i < connectableCountries.length(); i++) {
            // Works like the PGObject overload, but codes come from each object's "value" field,
            // the shape of the response that LoadTask reads.
            String remoteCountry = connectableCountries.optJSONObject(i).optString("value");

            for (Country country : countries) {
                if (country.getCode().equalsIgnoreCase(remoteCountry)) {
                    if (remoteCountry.equalsIgnoreCase("ALL")) {
                        for (Country ctry : countries) {
                            ctry.setChecked(true);
                        }
                    } else {
                        country.setChecked(true);
                    }
                    break;
                }
            }
        }

        listAdapter = new CountryArrayAdapter();
        listView.setAdapter(listAdapter);
    }

    public abstract void onClickDone(ArrayList<PGObject> selectedCountries);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button2:
                // Cancel sends nothing; toggled flags stay only in this dialog's countries list.
                dismiss();
                break;
            case android.R.id.button1:
                boolean isCheckedMin = false;
                final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                final ArrayList<PGObject> listCountrySubscribed = new ArrayList<PGObject>();

                // Collects checked codes in list order. Because "ALL" is row 0, a checked "ALL"
                // stops the loop after one entry, so the request carries just value=ALL. Otherwise
                // it carries one pair per checked country, for example value=FR and value=KR.
                for (Country country : countries) {
                    if (country.isChecked()) {
                        isCheckedMin = true;
                        String code = country.getCode();

                        params.add(new BasicNameValuePair("value", code));
                        listCountrySubscribed.add(new PGObject("name", code));

                        if (country.getCode().equalsIgnoreCase("ALL")) {
                            break;
                        }
                    }
                }

                // With nothing checked, a one-button EditDialog shows the minimum-selection
                // message. Its onPositive dismisses that message dialog, and this dialog stays
                // open.
                if (!isCheckedMin) {
                    new EditDialog(am.getActivity(), 0, am.getString(R.string.subscribed_country_min)) {
                        @Override
                        public void onPositive(LinearLayout layout) {
                            dismiss();
                        }
                    }.setOk(R.string.ok).setVisibilityBtn2(View.GONE).show();
                    return;
                }

                // With a positive Util.userId, the codes are posted to User/country_subscribed and
                // the dialog closes once a response arrives; onClickDone is not called on this
                // branch.
                if (Util.userId > 0) {
                    util.new RequestTask(am.progressDialog()) {
                        @Override
                        protected void onResponse(JSONObject response) {
                            CountrySubscribedDialog.this.dismiss();
                        }

                        @Override
                        protected JSONObject request(String path) throws Throwable {
                            return CountrySubscribedDialog.this.util.executeForJSON(Util.httpPost(Util.getApiUrl(path), params));
                        }
                    }.execute("User/country_subscribed");
                } else {
                    // Otherwise the caller gets the same codes as PGObjects keyed "name", the key
                    // the PGObject loadInitCountry overload reads back.
                    onClickDone(listCountrySubscribed);
                    dismiss();
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        int screen_width = am.getResources().getDisplayMetrics().widthPixels;
        int screen_height = am.getResources().getDisplayMetrics().heightPixels;
        int new_window_width = screen_width * 100 / 100;
        int new_window_height = screen_height * 100 / 100;

        WindowManager.LayoutParams layout = getWindow().getAttributes();

        // Multiplying by 100 and dividing by 100 leaves the screen size unchanged. Math.max keeps
        // any larger size already set, and the negative MATCH_PARENT or WRAP_CONTENT constants
        // lose to the pixel size. For a 1080 by 1920 screen the window becomes 1080 by 1872.
        layout.width = Math.max(layout.width, new_window_width);
        layout.height = Math.max(layout.height, new_window_height) - 48;

        getWindow().setAttributes(layout);
    }

    @Override
    public void show() {
        // When Util.userId is positive, the dialog stays hidden until LoadTask has fetched and
        // applied the saved selection. Otherwise it shows at once with whatever loadInitCountry
        // already set.
        if (Util.userId > 0) {
            new LoadTask().execute("User/country_subscribed");
        } else {
            super.show();
        }
    }

    private class LoadTask extends Util.RequestTask {
        Dialog pd;

        LoadTask() {
            // Qualified superclass constructor call: RequestTask is an inner class of Util, so the
            // injected util serves as its enclosing instance.
            CountrySubscribedDialog.this.util.super();
            // The progress dialog appears as soon as the task is created, before execute runs.
            pd = CountrySubscribedDialog.this.am.progressDialog();
            pd.show();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Closes both this country dialog and the progress dialog.
            CountrySubscribedDialog.this.dismiss();
            pd.dismiss();
        }

        @Override
        public void onError(String message, Util.Handling handling) {
            super.onError(message, handling);

            // This path does not show the country dialog; only the progress dialog is closed here.
            pd.dismiss();
        }

        @Override
        protected void onResponse(JSONObject response) {
            pd.dismiss();
            // The response's "country" becomes mCountry, and its "data" array holds the subscribed
            // codes.
            CountrySubscribedDialog.this.loadInitCountry(response.optString("country"), response.optJSONArray("data"));

            // Calls the superclass show() directly, skipping the overridden show(), which would
            // otherwise start another LoadTask.
            CountrySubscribedDialog.super.show();
        }
    }
}
