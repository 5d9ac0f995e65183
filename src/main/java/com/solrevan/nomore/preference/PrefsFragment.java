/*
 * Builds one settings screen, chosen by the "category" argument, and connects its entries to
 * dialogs, pickers and outside screens. Every handler reads and writes the app's default
 * SharedPreferences, held in settings from onCreate onward, so results are saved as stored keys
 * rather than returned. One change listener is registered in onCreate and removed in onDestroy; it
 * watches the reminder and achievement keys and schedules or cancels the matching background jobs
 * when they change. Starting dates are stored as separate day, month and year integers with a
 * 1-based month, and the picker and reset paths convert to and from that form.
 */
package com.solrevan.nomore.preference;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.solrevan.nomore.R;
import com.solrevan.nomore.Reg;
import com.solrevan.nomore.activity.AboutActivity;
import com.solrevan.nomore.service.AchievementNotifyJob;
import com.solrevan.nomore.service.ReminderJob;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * PrefsFragment.java
 *
 * Inflates and manages the preferences fragment
 */
public class PrefsFragment extends PreferenceFragment {

    /**
     * Request code passed to startActivityForResult for the image chooser; onActivityResult acts
     * only on results that carry this code.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Default preferences of the hosting activity; assigned in onCreate, so every listener and
     * dialog callback below assumes onCreate has already run.
     */
    private SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Field initialisers run during construction, so preferenceChangeListener is already
        // non-null here; pairing this call with the unregister in onDestroy ties the listener to
        // this fragment's lifetime.
        settings.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // load the xml preference file for the given category
        String category = getArguments().getString("category");
        // The category must equal one of the category string resources exactly; a null or
        // unrecognised value leaves the screen with no preferences and no handlers.
        if (category != null) {
            if (category.equals(getString(R.string.category_appearance))) {
                addPreferencesFromResource(R.xml.prefs_appearance);

                // findPreference only finds these entries after addPreferencesFromResource has
                // inflated the matching XML, so each lookup must stay after its inflate call.
                Preference changeCover = findPreference("key_change_cover");
                changeCover.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showImagePickDialog();
                        // Returning false reports the click as not consumed, so the preference's
                        // default click handling can still run after the dialog opens.
                        return false;
                    }
                });
                Preference resetCover = findPreference("key_reset_cover");
                resetCover.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showResetImageDialog();
                        return false;
                    }
                });

            } else if (category.equals(getString(R.string.category_counter))) {
                addPreferencesFromResource(R.xml.prefs_counter);

                Preference changeDate = findPreference("key_change_date");
                changeDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The picker writes the chosen date back through mDateSetListener, not
                        // through this return value.
                        showDateDialog();
                        return false;
                    }
                });
                Preference resetDate = findPreference("key_reset_date");
                resetDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showResetDialog();
                        return false;
                    }
                });
            } else if (category.equals(getString(R.string.category_reminders))) {
                addPreferencesFromResource(R.xml.prefs_reminders);
            } else if (category.equals(getString(R.string.category_security))) {
                addPreferencesFromResource(R.xml.prefs_security);

                final Preference setPassword = findPreference("key_password_text");
                Preference checkboxSetPassword = findPreference("key_set_password");
                checkboxSetPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The change listener runs before the new value is saved, so
                        // key_set_password still holds the old state; ticking the box while it was
                        // unticked and no password is stored opens the password dialog. Returning
                        // true lets the new state be saved in every case; setPassword's dismiss
                        // listener unticks it again if the dialog closes without a password.
                        if (!settings.getBoolean("key_set_password", false) && settings.getString("key_password_text", null) == null) {
                            setPassword();
                        }
                        return true;
                    }
                });

                setPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        setPassword();
                        return false;
                    }
                });
            } else if (category.equals(getString(R.string.category_about))) {
                addPreferencesFromResource(R.xml.prefs_about);

                Preference aboutButton = findPreference("key_about");
                aboutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent aboutActivity = new Intent(getActivity(), AboutActivity.class);
                        startActivity(aboutActivity);
                        return false;
                    }
                });

                Preference rateButton = findPreference("key_rate");
                rateButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Tries the store app's market scheme first; if no installed app can
                        // handle that intent, the catch opens the same listing over http in a
                        // browser.
                        Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
                        }
                        return false;
                    }
                });

                Preference promoCodeButton = findPreference("key_promo_code");
                promoCodeButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showPromoCodeDialog();
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass teardown, so no preference change after this point
        // reaches a listener whose fragment is being destroyed.
        settings.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onDestroy();
    }

    private void showImagePickDialog() {
        // Without read permission the method only requests it and returns, so the user must tap
        // the entry again after granting access; the request goes through the activity, so its
        // result arrives there with request code 0.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // The chooser wraps the pick intent so the user can choose among apps that pick
            // images; the selection comes back to onActivityResult tagged with SELECT_PICTURE.
            startActivityForResult(Intent.createChooser(i, "Select Picture"), SELECT_PICTURE);
        }
    }

    /**
     * Stores the picked image's file path under key_change_cover; a cancelled pick, another
     * request code or an unresolvable path leaves the previous value untouched.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                String filePath = getPath(selectedImageUri);
                if (filePath == null) return;

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("key_change_cover", filePath);
                Log.d("IMAGE", "Setup successful: " + filePath);
                editor.apply();
            }
        }
    }

    /**
     * Resolves the picked Uri to a file path by querying its DATA column. A null Uri yields null,
     * and so does a cursor that lacks the column or has no rows; only when the query gives no
     * cursor at all does it fall back to the Uri's own path part.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            return columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
        }
        return uri.getPath();
    }
    /**
     * Receives the date chosen in showDateDialog and saves it as the new starting date. DatePicker
     * months are 0-based, so choosing March arrives as 2 and is stored as starting_month 3, the
     * 1-based form that showDateDialog and the reset dialog also use.
     */
    DatePickerDialog.OnDateSetListener mDateSetListener = new  DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("starting_day", dayOfMonth);
            editor.putInt("starting_month", monthOfYear + 1);
            editor.putInt("starting_year", year);
            editor.apply();

            // Read after apply() has updated the in-memory preferences, so any reading of the
            // starting date from them sees the newly picked date.
            int daysBetweenToCheckForAchievements = Reg.getDaysBetween(getActivity());

            // Marks achievement i as earned for each threshold in Reg.DAYSTOCHECK that the day
            // count reaches; with thresholds 1, 3 and 7 and a count of 5, flags 0 and 1 are set.
            // Flags for thresholds not reached are left as they were, not cleared.
            for (int i = 0; i < Reg.DAYSTOCHECK.length; i++) {
                if (daysBetweenToCheckForAchievements >= Reg.DAYSTOCHECK[i]) {
                    editor.putBoolean("achievement_number_" + i, true);
                    editor.commit();
                }
            }
        }

    };

    /**
     * Handles only the reminder and achievement keys; a change to any other key passes both checks
     * with no effect.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("key_reminders_time") || key.equals("key_activate_reminders")) {
                if (sharedPreferences.getBoolean("key_activate_reminders", false)) {
                    // The stored reminder time is epoch milliseconds whose hour and minute are
                    // read in UTC and then applied to today's local date, so a value meaning 21:15
                    // UTC schedules 21:15 local time. Seconds and milliseconds are carried over
                    // from now, not from the stored value.
                    long reminderTime = sharedPreferences.getLong("key_reminders_time", 0);
                    DateTime now = new DateTime();
                    DateTime scheduledTime = new DateTime(now).withHourOfDay(new DateTime(reminderTime, DateTimeZone.UTC).getHourOfDay())
                            .withMinuteOfHour(new DateTime(reminderTime, DateTimeZone.UTC).getMinuteOfHour());
                    // if today's time has already passed, schedule for tomorrow
                    if (scheduledTime.getMillis() < now.getMillis()) {
                        // With a reminder at 08:00 and now at 10:30, today's 08:00 is already
                        // past, so one day is added and the job is set for 08:00 tomorrow.
                        scheduledTime = scheduledTime.plusDays(1);
                    }
                    // Passes the absolute epoch time of the next occurrence, not a delay from now.
                    ReminderJob.schedule(scheduledTime.getMillis());
                    Log.d("ReminderJob", "Schedule ReminderJob " + scheduledTime.toString());
                } else {
                    // Turning reminders off, or changing the time while they are off, cancels
                    // every job the job manager holds under ReminderJob.TAG.
                    JobManager.instance().cancelAllForTag(ReminderJob.TAG);
                }
            }
            if (key.equals("key_achievement_notification")) {
                if (sharedPreferences.getBoolean(key, false)) {
                    DateTime now = new DateTime();
                    // Fixed 9:00 local time on today's date; seconds and milliseconds are carried
                    // over from now.
                    DateTime scheduledTime = new DateTime(now).withHourOfDay(9).withMinuteOfHour(0);
                    // if 9:00 has already passed today, schedule for tomorrow
                    if (scheduledTime.getMillis() < now.getMillis()) {
                        scheduledTime = scheduledTime.plusDays(1);
                    }
                    // Like the reminder path, this passes an absolute epoch time; 9:00 falls on
                    // tomorrow when the check above has moved it.
                    AchievementNotifyJob.schedule(scheduledTime.getMillis());
                    Log.d("ReminderJob", "Schedule AchievementNotifyJob " + scheduledTime.toString());
                } else {
                    // Unchecking the option cancels every job held under AchievementNotifyJob.TAG.
                    JobManager.instance().cancelAllForTag(AchievementNotifyJob.TAG);
                }
            }
        }
    };

    /**
     * Opens the picker on the stored starting date, falling back to today's value field by field
     * when a key is missing. The month is reduced by 1 because the dialog expects 0-based months
     * while storage is 1-based; with no stored date in June, 6 becomes 5 for the dialog.
     */
    private void showDateDialog() {
        DateTime now = new DateTime();
        int startingYear = settings.getInt("starting_year", now.getYear());
        int startingMonth = settings.getInt("starting_month", now.getMonthOfYear());
        int startingDay = settings.getInt("starting_day", now.getDayOfMonth());

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), mDateSetListener, startingYear, startingMonth - 1, startingDay);
        dialog.show();
    }


    private void showResetDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.reset_message_title))
                .content(getResources().getString(R.string.reset_message_content))
                .positiveText(getResources().getString(R.string.reset_message_confirm))
                .negativeText(getResources().getString(R.string.reset_message_cancel))
                .positiveColor(getResources().getColor(R.color.primary))
                .negativeColor(getResources().getColor(R.color.secondary_text))
                .titleColor(getResources().getColor(R.color.primary))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Sets the starting date to today in the same 1-based form the date
                        // listener writes; the negative button only closes the dialog and writes
                        // nothing.
                        DateTime now = new DateTime();
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("starting_year", now.getYear());
                        editor.putInt("starting_month", now.getMonthOfYear());
                        editor.putInt("starting_day", now.getDayOfMonth());
                        editor.apply();
                    }
                }).show();
    }

    private void showResetImageDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.reset_cover_title))
                .content(getResources().getString(R.string.reset_cover_content))
                .positiveText(getResources().getString(R.string.reset_cover_confirm))
                .negativeText(getResources().getString(R.string.reset_cover_cancel))
                .positiveColor(getResources().getColor(R.color.primary))
                .negativeColor(getResources().getColor(R.color.secondary_text))
                .titleColor(getResources().getColor(R.color.primary))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        SharedPreferences.Editor editor = settings.edit();
                        // Removing the key rather than writing an empty value leaves readers of
                        // key_change_cover to fall back to their own default.
                        editor.remove("key_change_cover");
                        editor.apply();
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.reset_cover_toast), Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    /**
     * Opens a dialog that sets or edits the stored password. autoDismiss(false) keeps the dialog
     * open after any button press, so each callback decides when to close: confirm closes it only
     * for non-empty text, and cancel closes it explicitly.
     */
    public void setPassword() {

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.dialog_password_title))
                .customView(R.layout.dialog_set_password, false)
                .positiveText(getResources().getString(R.string.dialog_promo_code_confirm))
                .negativeText(getResources().getString(R.string.reset_cover_cancel))
                .positiveColor(getResources().getColor(R.color.primary))
                .negativeColor(getResources().getColor(R.color.secondary_text))
                .titleColor(getResources().getColor(R.color.primary))
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String passwordText = ((EditText) dialog.getCustomView().findViewById(R.id.editText_password)).getText().toString();
                        if (!passwordText.isEmpty()) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("key_password_text", passwordText);
                            // commit() stores the password before dismiss() fires the dismiss
                            // listener, which reads this key to decide whether the checkbox stays
                            // ticked.
                            editor.commit();
                            dialog.dismiss();
                        } else {
                            // Empty input only shows a toast; with autoDismiss off the dialog
                            // stays open for another try.
                            Toast.makeText(getActivity(), getResources().getString(R.string.dialog_password_valid), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Runs on every close path, including confirm, cancel and back; when no
                        // password is stored, the checkbox is unticked so the option does not stay
                        // enabled without a password.
                        if (settings.getString("key_password_text", null) == null) {
                            CheckBoxPreference checkboxSetPassword = (CheckBoxPreference) findPreference("key_set_password");
                            checkboxSetPassword.setChecked(false);
                        }
                    }
                })
                .build();

        // The custom view exists once build() returns, so the saved password is filled in before
        // the dialog is shown; with no saved password the field stays empty.
        EditText passwordEdit = dialog.getCustomView().findViewById(R.id.editText_password);
        String savedPassword = settings.getString("key_password_text", null);
        if (savedPassword != null) {
            passwordEdit.setText(savedPassword);
        }

        dialog.show();
    }


    /**
     * Shows a dialog built from the promo code layout with a single confirm button; the confirm
     * callback reports its outcome with a toast.
     */
    private void showPromoCodeDialog() {

        new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.dialog_promo_code_title))
                .customView(R.layout.dialog_promo_code, false)
                .positiveText(getResources().getString(R.string.dialog_promo_code_confirm))
                .positiveColor(getResources().getColor(R.color.primary))
                .negativeColor(getResources().getColor(R.color.secondary_text))
                .titleColor(getResources().getColor(R.color.primary))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String code = ((EditText) dialog.getCustomView().findViewById(R.id.editText_code)).getText().toString();

                        Boolean userAnswer = false;
                        if (userAnswer) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("isPromo", true);
                            editor.commit();
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.dialog_promo_code_ok), Toast.LENGTH_LONG).show();
                            System.exit(0);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.dialog_promo_code_fail), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .build().show();
    }

}
