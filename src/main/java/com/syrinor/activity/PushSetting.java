/*
 * Push-notification settings screen built from two preference XML resources. onCreate loads the
 * base resource, looks up the checkbox fields, and appends the detailed options only when the
 * master notification checkbox is on. Toggling the master checkbox later either appends the
 * detailed options again or removes the sound, vibrate and visit/compliment checkboxes.
 * settingPreferences re-reads the fields after each inflation so that they point at the
 * preferences currently on screen.
 */
package com.syrinor.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.syrinor.R;
import com.syrinor.Util;

import syrinor.android.ActivityManager;

import roboguice.activity.RoboPreferenceActivity;

@EActivity(R.layout.preferences_for_push_setting)
public class PushSetting extends RoboPreferenceActivity implements View.OnClickListener, Preference.OnPreferenceClickListener {
    @Inject ActivityManager am;
    @Inject Util util;

    private CheckBoxPreference cbpNotificationUse, cbpNotiSound, cbpNotiVibrate, cbpNotiVisitAndCommend;

    /**
     * The custom title feature must be requested before the layout is set, so it runs right after
     * injection.
     */
    @AfterInject void afterInject() {
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Until showCategory has run, the three detailed fields may be null because findPreference
        // returns null for keys that are not yet on the screen.
        addPreferencesFromResource(R.xml.push_setting_title);
        settingPreferences();

        if(cbpNotificationUse.isChecked()) {
            showCategory();
        }
    }

    @AfterViews void afterViews() {
        // The title bar is set once the layout is, or the window drops it.
        am.setTitleBar(R.layout.custom_titlebar_story);

        final TextView tvTitle = (TextView) am.findViewById(android.R.id.title);
        tvTitle.setText(R.string.setting_child_1_0);
        tvTitle.setVisibility(View.VISIBLE);

        am.setViewVisibility(R.id.layout_right_of_title, View.GONE);
    }

    @Override public void onClick(final View v) {
        switch(v.getId()) {
        case R.id.btn_title_left:
            finish();
            break;
        }
    }

    /**
     * The lookup keys come from string resources, and the lookup must be repeated after each
     * addPreferencesFromResource so that the fields match the preferences being shown.
     */
    public void settingPreferences() {
        cbpNotificationUse = (CheckBoxPreference) findPreference(getString(R.string.key_notification_use));
        cbpNotiSound = (CheckBoxPreference) findPreference(getString(R.string.key_notification_sound));
        cbpNotiVibrate = (CheckBoxPreference) findPreference(getString(R.string.key_notification_vibrate));
        cbpNotiVisitAndCommend = (CheckBoxPreference) findPreference(getString(R.string.key_notification_visit_my_story_room_and_compliment_my_story));
    }

    /**
     * Appends the detailed options below what is already on the screen, then refreshes the fields
     * so they refer to the new instances.
     */
    public void showCategory() {
        addPreferencesFromResource(R.xml.push_setting);
        settingPreferences();
    }

    /**
     * By the time this runs, the checkbox has already toggled, so isChecked gives its new state.
     * Turning it on appends the detailed options, and turning it off removes the three detailed
     * checkboxes.
     */
    @Override public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        if(preference == cbpNotificationUse) {
            if(cbpNotificationUse.isChecked()) {
                showCategory();
            }
            else {
                preferenceScreen.removePreference(cbpNotiSound);
                preferenceScreen.removePreference(cbpNotiVibrate);
                preferenceScreen.removePreference(cbpNotiVisitAndCommend);
            }
        }
        // The superclass call keeps the default click handling for every preference, including the
        // master checkbox.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override public boolean onPreferenceClick(final Preference preference) {
        return false;
    }
}
