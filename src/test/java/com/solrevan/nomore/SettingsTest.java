/*
 * Exercises the Counter, Appearance, Security and About settings screens through their dialogs. It
 * checks the values they leave in the shared preferences, the toasts they show and the activities
 * they start. Material dialogs are driven by press and type, which act on the most recently shown
 * dialog, so each step must open its dialog just before. One test reads the main screen to see a
 * changed start date reflected in the progress text. The cover test borrows ShortcutsTest's
 * contacts provider as a picture source.
 */
package com.solrevan.nomore;

import static com.solrevan.nomore.MainActivityTest.launch;
import static com.solrevan.nomore.MainActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrevan.nomore.activity.AboutActivity;
import com.solrevan.nomore.preference.PrefsFragment;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 8, 12 and 13: the counter, appearance, security and about settings. */
public class SettingsTest extends AppTestCase {

    /**
     * Clicks the button on the newest dialog and idles so its callbacks run; the dialog is
     * returned so the caller can check whether it closed.
     */
    private static MaterialDialog press(DialogAction button) {
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        dialog.getActionButton(button).performClick();
        idle();
        return dialog;
    }

    /**
     * Relies on the newest dialog's custom view being the EditText itself; no button is pressed.
     */
    private static void type(String text) {
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        ((EditText) dialog.getCustomView()).setText(text);
    }

    @Test
    public void changedStartDateFlagsReachedAchievementsAndShowsOnTheAchievementsScreen() {
        PrefsFragment counter = openSettings("Counter");
        click(counter, "key_change_date");
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        LocalDate start = LocalDate.now().minusDays(8);
        // DatePicker months run 0 to 11 while Joda's run 1 to 12, hence the minus one; eight days
        // back gives the achievement checks below a known day count.
        picker.updateDate(start.getYear(), start.getMonthOfYear() - 1, start.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The stored month is 1-based, matching Joda rather than the picker.
        assertEquals(start.getMonthOfYear(), settings.getInt("starting_month", 0));
        // Eight days reach the achievement at index 3 but must not reach the one at index 4.
        assertTrue(settings.getBoolean("achievement_number_3", false));
        assertFalse(settings.contains("achievement_number_4"));
        // The new start date must also drive the main screen, where eight days are expected to
        // read 33%.
        assertEquals("33%", text(launch(), R.id.text_percentage));

        click(counter, "key_reset_date");
        // Reset first asks for confirmation; only the positive button moves the start back to
        // today.
        press(DialogAction.POSITIVE);
        assertEquals(LocalDate.now(), new LocalDate(settings.getInt("starting_year", 0),
                settings.getInt("starting_month", 0), settings.getInt("starting_day", 0)));
    }

    @Test
    public void addictionNameDefaultsToAddictionAndIsStored() {
        PrefsFragment counter = openSettings("Counter");
        EditTextPreference addiction = (EditTextPreference) counter.findPreference("key_change_addiction");
        // Before any input, the preference shows Addiction as its default.
        assertEquals("Addiction", addiction.getText());
        click(counter, "key_change_addiction");
        // The text goes into the preference's own EditText, which its dialog shows, before OK is
        // pressed.
        addiction.getEditText().setText("Smoking");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Smoking", settings.getString("key_change_addiction", null));
    }

    @Test
    public void coverAsksForStorageFirstThenStoresThePickedImageAndResetRemovesIt() {
        PrefsFragment appearance = openSettings("Appearance");
        Activity activity = appearance.getActivity();
        click(appearance, "key_change_cover");
        // Without the storage permission, the first click only requests it, and exactly this one
        // permission.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric records a permission request as an activity started for a result with this
        // action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(appearance, "key_change_cover");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The pick intent arrives wrapped in a chooser, so it is read from the chooser's
        // EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A file URI is stored as its plain path, here /sdcard/cover.png.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/cover.png")));
        assertEquals("/sdcard/cover.png", settings.getString("key_change_cover", null));

        // A picture app whose rows have no file path column: the cover stays as it was.
        Robolectric.setupContentProvider(ShortcutsTest.Contacts.class, "pictures");
        // This pick goes through the provider registered under the pictures authority; the stored
        // value must stay the earlier file path.
        click(appearance, "key_change_cover");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/1")));
        assertEquals("/sdcard/cover.png", settings.getString("key_change_cover", null));

        click(appearance, "key_reset_cover");
        press(DialogAction.POSITIVE);
        // A confirmed reset removes the key entirely rather than storing an empty value.
        assertFalse(settings.contains("key_change_cover"));
        assertEquals(app.getString(R.string.reset_cover_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordDialogStaysOpenWhenEmptyAndClosingWithoutOneUnchecksTheBox() {
        PrefsFragment security = openSettings("Security");
        CheckBoxPreference box = (CheckBoxPreference) security.findPreference("key_set_password");
        click(security, "key_set_password");
        // An empty password keeps the dialog open and shows the validation toast.
        assertTrue(press(DialogAction.POSITIVE).isShowing());
        assertEquals(app.getString(R.string.dialog_password_valid), ShadowToast.getTextOfLatestToast());
        // Cancelling without a saved password must leave the box unchecked.
        press(DialogAction.NEGATIVE);
        assertFalse(box.isChecked());

        click(security, "key_set_password");
        type("1234");
        // A non-empty entry closes the dialog, stores the text and checks the box.
        assertFalse(press(DialogAction.POSITIVE).isShowing());
        assertEquals("1234", settings.getString("key_password_text", null));
        assertTrue(box.isChecked());

        click(security, "key_password_text");
        // The edit dialog opens prefilled with the stored password.
        assertEquals("1234", ((EditText) ((MaterialDialog) latestDialog()).getCustomView()).getText().toString());
        type("5678");
        press(DialogAction.POSITIVE);
        assertEquals("5678", settings.getString("key_password_text", null));
    }

    @Test
    public void aboutOpensTheAboutScreenAndRatesInTheStoreOrElseOnTheWeb() {
        PrefsFragment about = openSettings("About");
        Activity activity = about.getActivity();
        click(about, "key_about");
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solrevan.nomore"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.solrevan.nomore"));
        // With activity checking on, Robolectric throws for an intent that no activity resolves,
        // so which resolve entries exist decides what rate can open.
        shadowOf(app).checkActivities(true);
        // At first only the web page resolves, so rate must fall back to it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        click(about, "key_rate");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // Once the store intent also resolves, rate must prefer it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        click(about, "key_rate");
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void promoCodeIsAlwaysRefused() {
        click(openSettings("About"), "key_promo_code");
        type("ANY-CODE");
        press(DialogAction.POSITIVE);
        // Any code is refused: the failure toast shows and no isPromo flag is written.
        assertEquals(app.getString(R.string.dialog_promo_code_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.contains("isPromo"));
    }
}
