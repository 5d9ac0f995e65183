/*
 * Drives the main screen's shortcut list through its menus and dialogs, checking both the rows
 * shown and the rows in the shortcuts database. Web shortcuts are typed into a dialog. Phone
 * shortcuts go through a contact picker, whose result is answered by Contacts, a fake provider
 * under the contacts authority, and through a number chooser when a contact has several numbers.
 * The activity is launched lazily by addShortcut and kept in a field that row, rowMenu,
 * pickContact and deny all use, so a test must add a shortcut before any of them. Rows are read
 * after forcing a layout.
 */
package com.solrevan.nomore;

import static com.solrevan.nomore.MainActivityTest.launch;
import static com.solrevan.nomore.MainActivityTest.layOut;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrevan.nomore.activity.MainActivity;
import com.solrevan.nomore.data.Shortcut;
import com.solrevan.nomore.data.ShortcutsDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Jobs 3 to 5: web and phone shortcuts, added from the menu, opened, edited and deleted. */
public class ShortcutsTest extends AppTestCase {

    /** The device's contacts, as the phone option reads them: contact 7 has two numbers, 8 one. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true reports the provider as loaded so queries reach it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Phone numbers are chosen by the contact id in the first selection argument: "7" gets
            // two numbers, anything else one.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor numbers = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Requires selection arguments with the contact id first.
                if (selectionArgs[0].equals("7")) {
                    numbers.addRow(new Object[]{"555-0100"});
                    numbers.addRow(new Object[]{"555-0199"});
                } else {
                    numbers.addRow(new Object[]{"555-0123"});
                }
                return numbers;
            }
            // Any other URI is treated as a contact lookup: one row whose id is the URI's last
            // segment, named Mum for 7 and Doctor otherwise, always flagged as having a number.
            // SettingsTest registers this class under another authority, where a picture URI gets
            // the same kind of row.
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            String id = uri.getLastPathSegment();
            contact.addRow(new Object[]{id, id.equals("7") ? "Mum" : "Doctor", "1"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            // This and the remaining operations are inert; the tests only query this provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Null until addShortcut first launches MainActivity; the other screen helpers read it without
     * launching.
     */
    private MainActivity activity;

    /** MainActivity, then Add shortcut, then the option. */
    private void addShortcut(int option) {
        // Launched once per test, so later shortcuts go to the same screen and list.
        if (activity == null)
            activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_add_shortcut);
        // Option 0 is the web dialog and 1 the phone path, as the tests use them.
        choose((MaterialDialog) latestDialog(), option);
    }

    private void addWeb(String name, String address) {
        addShortcut(0);
        MaterialDialog web = (MaterialDialog) latestDialog();
        ((EditText) web.getCustomView().findViewById(R.id.editText_name)).setText(name);
        ((EditText) web.getCustomView().findViewById(R.id.editText_address)).setText(address);
        // Name and address fields live in the dialog's custom view; positive saves, and idle runs
        // what the save posts.
        web.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Picks the contact in the contact picker that the phone option opened. */
    private void pickContact(String id) {
        // Takes the next activity started for a result, which must be a contact pick.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, picker.intent.getType());
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
        // The result carries a contacts URI ending in the id, which the fake provider turns into a
        // name and numbers.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
    }

    private View row(int position) {
        // RecyclerView creates row views only during layout, so the list is laid out first;
        // findViewByPosition returns null for a row that is not on screen.
        layOut(activity);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Gives the resource id the row's icon drawable was created from, to compare with
        // R.drawable values.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private void rowMenu(int position, int action) {
        // The overflow button opens a PopupMenu; its listener is then called directly with the
        // chosen item instead of clicking through the popup.
        row(position).findViewById(R.id.overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        idle();
    }

    /** The row menu's Edit: the field shows the stored value, which is changed and saved. */
    private void edit(int position, int field, String stored, String changed) {
        rowMenu(position, R.id.action_edit);
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        EditText text = dialog.getCustomView().findViewById(field);
        // The dialog must open showing the stored value before it is replaced.
        assertEquals(stored, text.getText().toString());
        text.setText(changed);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private List<Shortcut> stored() {
        ShortcutsDataSource dataSource = new ShortcutsDataSource(app);
        dataSource.open();
        // The data source is closed even if the read throws.
        try {
            return dataSource.getAllShortcuts();
        } finally {
            dataSource.close();
        }
    }

    @Test
    public void webShortcutIsListedAndOpensItsAddressWithHttpAddedWhenMissing() {
        addWeb("News", "example.org");
        addWeb("Bank", "https://bank.example");
        View news = row(0);
        assertEquals("News", text(news, R.id.firstLine));
        assertEquals("example.org", text(news, R.id.secondLine));
        assertEquals(R.drawable.icon_shortcut_web, icon(news));
        // Type 0 marks a web shortcut in storage.
        assertEquals(0, stored().get(0).getType());

        news.findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.org", opened.getDataString());
        row(1).findViewById(R.id.card_view).performClick();
        assertEquals("https://bank.example", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void phoneShortcutStoresThePickedNumberWithoutDashesAndCallsIt() {
        // Both permissions are granted so no permission request interrupts the flow.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        addShortcut(1);
        pickContact("7");
        MaterialDialog numbers = (MaterialDialog) latestDialog();
        // Contact 7 has two numbers, so a chooser lists them in provider order; item 1 is
        // 555-0199.
        assertEquals(Arrays.asList("555-0100", "555-0199"), items(numbers));
        choose(numbers, 1);
        addShortcut(1);
        // Contact 8 has a single number, which must be saved without a chooser for the second
        // stored row to exist.
        pickContact("8");

        View mum = row(0);
        assertEquals("Mum", text(mum, R.id.firstLine));
        // Dashes are dropped on save: 555-0199 becomes 5550199.
        assertEquals("5550199", text(mum, R.id.secondLine));
        assertEquals(R.drawable.icon_shortcut_call, icon(mum));
        assertEquals(1, stored().get(0).getType());
        assertEquals("5550123", stored().get(1).getContent());

        mum.findViewById(R.id.card_view).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Clicking a phone row places a call with the tel: scheme.
        assertEquals("tel:5550199", call.getDataString());
    }

    @Test
    public void deniedContactsOrCallPermissionShowsTheFragmentsToast() {
        addShortcut(1);
        // Without READ_CONTACTS granted, the phone option requests it; denying it must show the
        // contacts toast.
        deny(Manifest.permission.READ_CONTACTS);
        assertEquals(app.getString(R.string.contacts_permission_denied), ShadowToast.getTextOfLatestToast());

        // Written straight into the database, bypassing the dialogs, so no contacts access is
        // needed.
        new ShortcutsDataSource(app) {{ open(); createShortcut(1, "Mum", "5550199"); }};
        // Reopening the shortcuts screen reloads the list so the inserted row appears.
        shadowOf(activity).clickMenuItem(R.id.action_shortcuts);
        row(0).findViewById(R.id.card_view).performClick();
        // Drains every started activity and fails on any call: without CALL_PHONE, the click must
        // not call.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        // The click must have asked for CALL_PHONE instead; denying it shows the call toast.
        deny(Manifest.permission.CALL_PHONE);
        assertEquals(app.getString(R.string.call_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    private void deny(String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        // Feeds a denial back as the system would, using the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void rowMenuEditsAndDeletesAndTheListOutlivesTheScreen() {
        addWeb("News", "example.org");
        new ShortcutsDataSource(app) {{ open(); createShortcut(1, "Mum", "5550199"); }};
        // Leaving for the achievements screen and coming back checks that the list is rebuilt from
        // storage, including the row inserted behind the screen's back.
        shadowOf(activity).clickMenuItem(R.id.action_achievements);
        shadowOf(activity).clickMenuItem(R.id.action_shortcuts);
        assertEquals("Mum", text(row(1), R.id.firstLine));

        edit(0, R.id.editText_address, "example.org", "news.example");
        // Phone rows edit through their phone field, and the stored type must stay 1.
        edit(1, R.id.editText_phone, "5550199", "5550100");
        assertEquals("news.example", text(row(0), R.id.secondLine));
        assertEquals("5550100", stored().get(1).getContent());
        assertEquals(1, stored().get(1).getType());

        rowMenu(0, R.id.action_delete);
        // Deleting row 0 must remove it from both the adapter and the database, leaving Mum.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        assertEquals(1, stored().size());
        assertEquals("Mum", stored().get(0).getName());
    }
}
