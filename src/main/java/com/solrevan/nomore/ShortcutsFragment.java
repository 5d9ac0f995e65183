/*
 * Hosts the shortcuts list and the dialogs that add or edit its entries. onCreateView sets up the
 * RecyclerView with a ShortcutsAdapter and opens a separate ShortcutsDataSource for the fragment's
 * own writes, which onDestroyView closes. New web shortcuts come from a text dialog, and new phone
 * shortcuts come from the system contact picker, whose result onActivityResult turns into a name
 * and a number. Edits start from the adapter's overflow menu. After every add or edit, a new
 * adapter is built, which reloads the shared list from the database, and is set on the view.
 */
package com.solrevan.nomore;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class ShortcutsFragment extends Fragment {
	private RecyclerView mRecyclerView;
	/**
	 * Replaced with a freshly built adapter after each add or edit.
	 */
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Kept open from onCreateView until onDestroyView, and addShortcut and editShortcut write
	 * through it.
	 */
	public ShortcutsDataSource mDataSource;

	// preferences
	private SharedPreferences settings;

	private Button pickContact;
	private EditText contactName;
	private EditText contactNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// access the application preferences
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Inflate the layout for this fragment
		View myFragmentView = inflater.inflate(R.layout.fragment_shortcuts,
				container, false);

		//find the recycler view; item views do not have a fixed size
		mRecyclerView = myFragmentView.findViewById(R.id.my_recycler_view);
		mRecyclerView.setHasFixedSize(false);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		mAdapter = new ShortcutsAdapter(getActivity()
				.getApplicationContext(), this);

		// This data source is separate from the adapter's own, but both open the same database
		// file.
		mDataSource = new ShortcutsDataSource(getActivity()
				.getApplicationContext());
		mDataSource.open();

		mDataSource.getAllShortcuts();

		mRecyclerView.setAdapter(mAdapter);

		return myFragmentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mDataSource.close();
	}

	public void showAddShortcutDialog() {

		// The item order matters, because the callback treats index 0 as the web entry and any
		// other index as the contact picker.
		String[] items = { getString(R.string.shortcut_dialog_web),
				getString(R.string.shortcut_dialog_phone) };

		MaterialDialog shortcutListDialog = new MaterialDialog.Builder(
				getActivity())
				.title(getString(R.string.shortcut_dialog_new_title))
				.items(items)
				.titleColor(getResources().getColor(R.color.primary))
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view,
							int which, CharSequence text) {

						if (which == 0)
							showWebDialog(false, null);
						else
							showPickContactDialog();
					}
				}).show();

	}

	public void showWebDialog(final boolean isEditing, final Shortcut shortcut) {

		String title;

		// isEditing picks the title, and later decides whether the positive button updates the
		// given shortcut by id or inserts a new type 0 row. shortcut is only read when isEditing
		// is true.
		if (isEditing)
			title = getString(R.string.shortcut_dialog_web_edit_title);
		else
			title = getString(R.string.shortcut_dialog_web_new_title);

		// build the dialog
		MaterialDialog webDialog = new MaterialDialog.Builder(
				getActivity())
				.title(title)
				.customView(R.layout.dialog_web_shortcut, true)
				// accept button caption
				.positiveText(getString(R.string.shortcut_dialog_create))
				// cancel button caption
				.negativeText(getString(R.string.shortcut_dialog_cancel))
				.positiveColor(getResources().getColor(R.color.primary))
				.negativeColor(getResources().getColor(R.color.secondary_text))
				.titleColor(getResources().getColor(R.color.primary))
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {

						// The fields are read when the user confirms, so the saved values are
						// whatever was typed, including any edits to the prefilled text.
						EditText name = dialog.getCustomView()
								.findViewById(R.id.editText_name);
						EditText address = dialog.getCustomView()
								.findViewById(R.id.editText_address);

						if (isEditing)
							editShortcut(shortcut.getId(), name.getText()
									.toString(), address.getText().toString());
						else
							addShortcut(0, name.getText().toString(), address
									.getText().toString());

					}

				}).build();

		// The fields are prefilled after build, once the custom view exists.
		if (isEditing) {
			EditText name = webDialog.getCustomView()
					.findViewById(R.id.editText_name);
			EditText address = webDialog.getCustomView()
					.findViewById(R.id.editText_address);

			name.setText(shortcut.getName());
			address.setText(shortcut.getContent());
		}

		webDialog.show();
	}

	/**
	 * Identifies the contact picker's result in onActivityResult; both ways of opening the picker
	 * use it.
	 */
	public static final int PICK_CONTACT_REQUEST = 1; // The request code

	private void showPickContactDialog() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Setting the type to Contacts.CONTENT_TYPE makes the picker return a contact URI, which
		// onActivityResult queries for the name and the has-phone-number flag.
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		startActivityForResult(intent, PICK_CONTACT_REQUEST);
	}

	public void showContactDialog(final boolean isEditing, final Shortcut shortcut) {

		String title;

		if (isEditing)
			title = getString(R.string.shortcut_dialog_phone_edit_title);
		else
			title = getString(R.string.shortcut_dialog_phone_new_title);

		// build the dialog
		final MaterialDialog contactDialog = new MaterialDialog.Builder(
				getActivity())
				.title(title)
				.customView(R.layout.dialog_contact_shortcut, true)
				// accept button caption
				.positiveText(getString(R.string.shortcut_dialog_create))
				// cancel button caption
				.negativeText(getString(R.string.shortcut_dialog_cancel))
				.positiveColor(getResources().getColor(R.color.primary))
				.negativeColor(getResources().getColor(R.color.secondary_text))
				.titleColor(getResources().getColor(R.color.primary))
				.dividerColor(getResources().getColor(R.color.primary))
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						

						// The edit path updates the row by the shortcut's id, while the new path
						// inserts a type 1 row.
						contactName = dialog.getCustomView()
								.findViewById(R.id.editText_name);
						contactNumber = dialog.getCustomView()
								.findViewById(R.id.editText_phone);

						if (isEditing)
							editShortcut(shortcut.getId(), contactName.getText()
									.toString(), contactNumber.getText()
									.toString());
						else
							addShortcut(1, contactName.getText().toString(),
									contactNumber.getText().toString());
					}

				}).build();

		if (isEditing) {
			EditText name = contactDialog.getCustomView()
					.findViewById(R.id.editText_name);
			EditText number = contactDialog.getCustomView()
					.findViewById(R.id.editText_phone);

			name.setText(shortcut.getName());
			number.setText(shortcut.getContent());
		}

		pickContact = contactDialog.getCustomView().findViewById(
				R.id.btn_pick_Contact);
		// The pick button is hidden, so in this dialog the number is entered by hand.
		pickContact.setVisibility(View.GONE);
		pickContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				// These extras travel on the picker intent, and reading shortcut.getId() here
				// needs a non-null shortcut.
				intent.putExtra("isEditing", isEditing);
				intent.putExtra("shortcut", shortcut.getId());
				startActivityForResult(intent, PICK_CONTACT_REQUEST);
				contactDialog.dismiss();
			}
		});

		contactDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check if its the request return code
		switch (requestCode) {
		case PICK_CONTACT_REQUEST:
			// Any result code other than RESULT_OK, such as a cancelled pick, leaves everything
			// unchanged.
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();

				// The extras are looked up on the hosting activity's intent. Finding them only
				// shows a toast, and isEditing and shortcut keep their starting values of false
				// and 0.
				Intent intent = getActivity().getIntent();
				Boolean isEditing = false;

				if (intent.hasExtra("isEditing")) {
					Toast.makeText(getActivity(), "isediting", Toast.LENGTH_SHORT)
							.show();
				}

				long shortcut = 0;
				if (intent.hasExtra("shortcut"))
				{
					Toast.makeText(getActivity(), "shortcut", Toast.LENGTH_SHORT)
					.show();
				}
				
				final ContentResolver cr = getActivity().getContentResolver();
				final Cursor cur = cr.query(contactData, null, null, null, null);

				List<String> allNumbers = new ArrayList<String>();
				if (cur.getCount() > 0) {
					while (cur.moveToNext()) {
						String id = cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts._ID));
						final String name = cur
								.getString(cur
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						// HAS_PHONE_NUMBER comes back as a string and is parsed, so a contact
						// without numbers is skipped.
						if (Integer.parseInt(cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

							// Phone numbers sit in a separate data table, so a second query
							// selects the rows whose CONTACT_ID equals the contact's _ID, passed
							// as a bound argument.
							Cursor pCur = cr.query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = ?", new String[] { id }, null);

							// After the loop, phone holds the last number read, while allNumbers
							// collects every number found.
							String phone = "";

							while (pCur.moveToNext())
							{
								phone = pCur
										.getString(pCur
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

								allNumbers.add(phone);
							}
							pCur.close();
							// With two or more numbers the user chooses one from a list; otherwise
							// the single number in phone is saved directly.
							if (allNumbers.size() > 1) {
								final CharSequence[] items = allNumbers
										.toArray(new String[allNumbers.size()]);
								// build the dialog
								new MaterialDialog.Builder(getActivity())
										.title(getString(R.string.shortcut_dialog_phone_select))
										.items(items)
										.positiveColor(
												getResources().getColor(
														R.color.primary))
										.negativeColor(
												getResources()
														.getColor(
																R.color.secondary_text))
										.titleColor(
												getResources().getColor(
														R.color.primary))
										.itemsCallback(
												new MaterialDialog.ListCallback() {
													@Override
													public void onSelection(
															MaterialDialog dialog,
															View view,
															int which,
															CharSequence text) {
														String selectedNumber = items[which]
																.toString();
														// Dashes are removed before saving; for example
														// "555-123-4567" becomes "5551234567".
														selectedNumber = selectedNumber
																.replace("-",
																		"");

														addShortcut(1, name,
																selectedNumber);
													}
												}).show();
							} else {
								String selectedNumber = phone.replace("-", "");
								if (isEditing)
									editShortcut(shortcut, name, selectedNumber);
								else
									addShortcut(1, name, selectedNumber);
							}
						}
					}
				}
				cur.close();

			}
			break;
		}
	}

	/**
	 * Writes the change, then builds a new adapter, whose constructor reloads the static list, and
	 * sets it so the view shows the change.
	 */
	private void editShortcut(long shortcutId, String shortcutName,
			String shortcutContent) {
		mDataSource.editShortcutFromId(shortcutId, shortcutName,
				shortcutContent);
		mDataSource.getAllShortcuts();
		mAdapter = new ShortcutsAdapter(getActivity().getApplicationContext(),
				this);
		mRecyclerView.setAdapter(mAdapter);
	}

	private void addShortcut(int type, String shortcutName,
			String shortcutContent) {
		// Inserts the row, then rebuilds the adapter the same way as editShortcut, so the new
		// entry appears.
		mDataSource.createShortcut(type, shortcutName, shortcutContent);
		mDataSource.getAllShortcuts();
		mAdapter = new ShortcutsAdapter(getActivity().getApplicationContext(),
				this);
		mRecyclerView.setAdapter(mAdapter);
	}
}
