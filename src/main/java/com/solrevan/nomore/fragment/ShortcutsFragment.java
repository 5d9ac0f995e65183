/*
 * Lets the user add and edit two kinds of shortcut, a web address stored as type 0 and a phone
 * number stored as type 1, kept through ShortcutsDataSource and listed in a RecyclerView. The add
 * dialog leads either to a web form or to the system contact picker. The picked contact comes back
 * through onActivityResult, where its phone numbers are looked up and either stored directly or
 * offered in a selection dialog. Each add or edit writes to the data source and then attaches a
 * new adapter bound to this fragment. The data source is opened in onCreateView and closed in
 * onDestroyView, so dialog callbacks and activity results must arrive while the view exists.
 */
package com.solrevan.nomore.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrevan.nomore.R;
import com.solrevan.nomore.adapter.ShortcutsAdapter;
import com.solrevan.nomore.data.Shortcut;
import com.solrevan.nomore.data.ShortcutsDataSource;

import java.util.ArrayList;
import java.util.List;

public class ShortcutsFragment extends Fragment {

    /**
     * The first code tags the contact-picker activity result; the other two tag permission
     * requests handled in onRequestPermissionsResult.
     */
    public static final int PICK_CONTACT_REQUEST = 1;
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 10;
    public static final int PERMISSIONS_REQUEST_CALL = 11;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    public ShortcutsDataSource mDataSource;
    private SharedPreferences settings;
    private Button pickContact;
    /**
     * Both fields are assigned in the contact dialog's positive callback and read there at once.
     */
    private EditText contactNumber, contactName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_shortcuts, container, false);
        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        // Not fixed size, since rows are added and edited while the fragment is shown.
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The data source is opened here and stays open until the view is destroyed. Every add and
        // edit goes through it.
        mAdapter = new ShortcutsAdapter(getActivity().getApplicationContext(), this);
        mDataSource = new ShortcutsDataSource(getActivity().getApplicationContext());
        mDataSource.open();
        mDataSource.getAllShortcuts();
        mRecyclerView.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with open() in onCreateView; a recreated view opens a new data source.
        mDataSource.close();
    }


    /**
     * Offers the two shortcut kinds. Item index 0 opens the web form, and any other index starts
     * the contact flow.
     */
    public void showAddShortcutDialog() {
        String options[] = {getString(R.string.shortcut_dialog_web), getString(R.string.shortcut_dialog_phone)};
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.shortcut_dialog_new_title))
                .items(options)
                .titleColor(getResources().getColor(R.color.primary))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                // A new web shortcut has no existing row, so null is passed; the
                                // dialog reads the shortcut only when isEditing is true.
                                showWebDialog(false, null);
                                break;
                            default:
                                showPickContactDialog();
                                break;

                        }
                    }
                })
                .show();

    }


    /**
     * Builds the web form. When editing, the fields are filled from the given shortcut and
     * confirming updates that shortcut's row by id. Otherwise confirming inserts a type 0 row.
     * shortcut may be null only when isEditing is false.
     */
    public void showWebDialog(final boolean isEditing, final Shortcut shortcut) {

        String dialogTitle = isEditing ?  getString(R.string.shortcut_dialog_web_edit_title):  getString(R.string.shortcut_dialog_web_new_title);
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(dialogTitle)
                .customView(R.layout.dialog_web_shortcut, true)
                .positiveText(getString(R.string.shortcut_dialog_create))
                .negativeText(getString(R.string.shortcut_dialog_cancel))
                .positiveColor(getResources().getColor(R.color.primary))
                .negativeColor(getResources().getColor(R.color.secondary_text))
                .titleColor(getResources().getColor(R.color.primary))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        // The fields are looked up inside the callback so that the text is read
                        // when the user confirms, not when the dialog is built.
                        EditText name = materialDialog.getCustomView().findViewById(R.id.editText_name);
                        EditText address = materialDialog.getCustomView().findViewById(R.id.editText_address);
                        if (isEditing)
                            editShortcut(shortcut.getId(),name.getText().toString(), address.getText().toString());
                        else
                            addShortcut(0,name.getText().toString(), address.getText().toString());
                    }
                })
                .build();
        // Filled after build() because getCustomView needs the built dialog; this way an edit
        // starts from the stored name and address.
        if (isEditing){
            EditText name = dialog.getCustomView().findViewById(R.id.editText_name);
            EditText address = dialog.getCustomView().findViewById(R.id.editText_address);
            name.setText(shortcut.getName());
            address.setText(shortcut.getContent());
        }
        dialog.show();
    }

        /**
         * Without READ_CONTACTS this only requests the permission, and the answer goes to
         * onRequestPermissionsResult. With it, the system contact picker opens and its result
         * arrives in onActivityResult under PICK_CONTACT_REQUEST.
         */
        private void showPickContactDialog()
        {
            if(ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
            }
            else
            {
                final Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
                pickContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
            }
        }

    /**
     * Same form flow as showWebDialog, but for a name and phone number, stored as type 1 on
     * confirm. When editing, the fields start with the stored name and number, and confirming
     * updates the row with the shortcut's id.
     */
    public void showContactDialog(final boolean isEditing, final Shortcut shortcut) {

        String dialogTitle = isEditing ?  getString(R.string.shortcut_dialog_phone_edit_title):  getString(R.string.shortcut_dialog_phone_new_title);
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(dialogTitle)
                .customView(R.layout.dialog_contact_shortcut, true)
                .positiveText(getString(R.string.shortcut_dialog_create))
                .negativeText(getString(R.string.shortcut_dialog_cancel))
                .positiveColor(getResources().getColor(R.color.primary))
                .negativeColor(getResources().getColor(R.color.secondary_text))
                .titleColor(getResources().getColor(R.color.primary))
                .dividerColor(getResources().getColor(R.color.primary))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        contactName = materialDialog.getCustomView().findViewById(R.id.editText_name);
                        contactNumber = materialDialog.getCustomView().findViewById(R.id.editText_phone);
                        if (isEditing)
                            editShortcut(shortcut.getId(),contactName.getText().toString(), contactNumber.getText().toString());
                        else
                            addShortcut(1,contactName.getText().toString(), contactNumber.getText().toString());
                    }
                })
                .build();

        if (isEditing){
            EditText name = dialog.getCustomView().findViewById(R.id.editText_name);
            EditText number = dialog.getCustomView().findViewById(R.id.editText_phone);
            name.setText(shortcut.getName());
            number.setText(shortcut.getContent());
        }

            // The pick button is set to GONE, so it is not shown. Its handler checks READ_CONTACTS
            // the same way as showPickContactDialog. When the permission is held, it opens the
            // picker with isEditing and the shortcut id as extras, then dismisses this form.
            pickContact = dialog.getCustomView().findViewById(R.id.btn_pick_Contact);
            pickContact.setVisibility(View.GONE);
            pickContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                    {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                    }
                    else
                    {
                        final Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
                        pickContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        pickContactIntent.putExtra("isEditing",isEditing);
                        pickContactIntent.putExtra("shortcut",shortcut.getId());
                        startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
                        // The form is dismissed once the picker has been launched, so it does not
                        // stay open behind it.
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();


    }

    /**
     * Only grantResults[0] is checked, because each request made here asks for one permission.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            // A grant does nothing more. A denial, or an empty result from an interrupted request,
            // shows a toast.
            case PERMISSIONS_REQUEST_READ_CONTACTS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(getContext(), getString(R.string.contacts_permission_denied),Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Handled the same way, with its own message.
            case PERMISSIONS_REQUEST_CALL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(getContext(), getString(R.string.call_permission_denied),Toast.LENGTH_LONG).show();
                }
                return;
        }
    }

    /**
     * Acts only on PICK_CONTACT_REQUEST with RESULT_OK; a cancelled pick or any other code does
     * nothing beyond the superclass call. data.getData() is the URI of the chosen contact.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                Uri contactUri = data.getData();

                // The extras are looked up on the hosting activity's intent, not on data, and
                // finding one only shows a short toast. isEditing is never changed from false, so
                // the code below takes the add path.
                Intent intent = getActivity().getIntent();
                Boolean isEditing = false;
                if(intent.hasExtra("isEditing")) {
                    // message exists
                    Toast.makeText(getActivity(),"isediting",Toast.LENGTH_SHORT).show();
                }
                if(intent.hasExtra("shortcut")) {
                    // message exists
                    Toast.makeText(getActivity(),"shortcut",Toast.LENGTH_SHORT).show();
                }

                ContentResolver cr =  getActivity().getContentResolver();
                // Queries the chosen contact URI with every column. Both cursors must be closed
                // here, since nothing else owns them.
                Cursor cur = cr.query(contactUri, null, null, null, null);

                // One list is shared across every row of the contact cursor and is never cleared,
                // so numbers from each row accumulate in it.
                final List<String> list = new ArrayList<>();
                if (cur.getCount() > 0) {
                    // Keeps the last number read. If the phone query returns no rows, number stays
                    // empty and the contact is stored with empty content.
                    String number = "";
                    while (cur.moveToNext()) {
                        String id = cur.getString(
                                cur.getColumnIndex(ContactsContract.Contacts._ID));
                        final String name = cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME));
                        // HAS_PHONE_NUMBER is read as text and parsed; contacts with no phone
                        // number add nothing.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            // Finds every phone row for this contact; the contact id is passed as
                            // a bound selection argument, not written into the string.
                            Cursor pCur = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            while (pCur.moveToNext()) {

                                 number = pCur.getString(pCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                 list.add(number);

                            }
                            pCur.close();


                            // With two or more numbers the user picks one in a dialog, and it is
                            // stored from that callback. With one number it is stored at once. For
                            // example, numbers 555-0100 and 555-0199 open the dialog, and choosing
                            // the second stores 5550199.
                            if(list.size()>1){
                                final CharSequence[] items = list.toArray(new String[list.size()]);

                                new MaterialDialog.Builder(getActivity())
                                        .title(getString(R.string.shortcut_dialog_phone_select))
                                        .items(items)
                                        .positiveColor(getResources().getColor(R.color.primary))
                                        .negativeColor(getResources().getColor(R.color.secondary_text))
                                        .titleColor(getResources().getColor(R.color.primary))
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                String selectedNumber = items[which].toString();
                                                // Only hyphens are removed; spaces, brackets and a
                                                // leading plus sign stay in the stored number.
                                                selectedNumber = selectedNumber.replace("-","");
                                                addShortcut(1,name,selectedNumber);
                                            }
                                        })
                                        .show();

                            }else {
                                // Hyphens are removed the same way as in the selection dialog, so
                                // both paths store the same form.
                                String strippedNumber = number.replace("-","");
                                if(isEditing)
                                    editShortcut(0,name,strippedNumber);
                                else
                                addShortcut(1,name,strippedNumber);
                            }
                        }
                    }
                }
                // pCur is closed per contact inside the loop; the outer cursor is closed once
                // after all rows.
                cur.close();
            }
        }

    }

    /**
     * Updates the row, then builds and attaches a new adapter bound to this fragment, so the list
     * is rebuilt instead of changed in place. The data source must still be open, which holds only
     * while the view exists.
     */
    private void editShortcut(long id, String name, String content){
        mDataSource.editShortcutFromId(id, name, content);
        mDataSource.getAllShortcuts();
        mAdapter = new ShortcutsAdapter(getActivity().getApplicationContext(), this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Same refresh as editShortcut, but after an insert. Callers pass 0 for web shortcuts and 1
     * for phone shortcuts.
     */
    private void addShortcut(int type, String name, String content) {
                    mDataSource.createShortcut(type,name, content);
                    mDataSource.getAllShortcuts();
                    mAdapter = new ShortcutsAdapter(getActivity().getApplicationContext(), this);
                    mRecyclerView.setAdapter(mAdapter);

    }

}
