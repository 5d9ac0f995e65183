/*
 * Shows one settings screen, chosen by the "category" argument, and wires its preference clicks to
 * dialogs and actions that write the default shared preferences. The counter screen stores the
 * start date as starting_day, starting_month (1-based) and starting_year, which the widget
 * provider reads back; picking a date also marks reached achievements. The appearance screen
 * stores or removes a cover image path. The security screen keeps key_password_text in step with
 * the key_set_password checkbox. The about screen opens the about page, the store listing or a
 * promo-code dialog. The settings field is assigned first in onCreate and is then used by the
 * handlers and dialogs.
 */
package com.solrevan.nomore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import org.joda.time.DateTime;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsFragment extends PreferenceFragment {

	private SharedPreferences settings;
	/**
	 * Request code that ties the picker result in onActivityResult back to showImagePickDialog.
	 */
	private static final int SELECT_PICTURE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assigned before any listener is attached, because the dialog, date and picker callbacks
		// below read or write through it.
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		//get the extra "category" string as argument
		String category = getArguments().getString("category");

		// getArguments() must be non-null here. A null or unmatched category adds no XML and
		// leaves the screen empty.
		if(category != null) {
			if(category.equals(getString(R.string.category_appearance))) {
				addPreferencesFromResource(R.xml.prefs_appearance);
				
				//image picker preference
				Preference btnChangeImage = findPreference("key_change_cover");
				// The click listeners here return false, which leaves the preference's own click
				// handling in place after the dialog opens.
				btnChangeImage.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showImagePickDialog();
						return false;
					}
				});
				
				//reset image preference
				Preference btnResetImage = findPreference("key_reset_cover");
				btnResetImage.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showResetImageDialog();
						return false;
					}
				});
				
			} else if(category.equals(getString(R.string.category_counter))) {
				addPreferencesFromResource(R.xml.prefs_counter);
							
				//date picker preference
				Preference btnChangeDate = findPreference("key_change_date");
				btnChangeDate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showDateDialog();
						return false;
					}
				});

				//reset date preference
				Preference btnResetDate = findPreference("key_reset_date");
				btnResetDate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showResetDialog();
						return false;
					}
				});
				
			} else if(category.equals(getString(R.string.category_reminders))) {
				// This screen only loads its XML; no listeners are attached.
				addPreferencesFromResource(R.xml.prefs_reminders);
				
				
			} else if(category.equals(getString(R.string.category_security))) {
				addPreferencesFromResource(R.xml.prefs_security);
				
				final Preference btnPassword = findPreference("key_password_text");
				
				final Preference chkPassword = findPreference("key_set_password");				
				// The stored flag still holds the value from before this change. So the password
				// dialog opens only when the box goes from unchecked to checked with no password
				// saved yet. Returning true accepts the change either way, and unchecking leaves
				// any saved password in place.
				chkPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					if(!settings.getBoolean("key_set_password",false) && settings.getString("key_password_text", null) == null) {
						setPassword();
					} 
						return true;
					}
				});

				// Opens the same dialog to change the password, pre-filled with the current one.
				btnPassword.setOnPreferenceClickListener(new OnPreferenceClickListener(){
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference) {
						setPassword();
						return false;
					}
				});
				
			} else if(category.equals(getString(R.string.category_about))) {
				addPreferencesFromResource(R.xml.prefs_about);
				
				//about preference
				Preference btnAbout = findPreference("key_about");
				btnAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opens AboutActivity on top of the settings screen.
						Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
		            	startActivity(aboutIntent);
						return false;
					}
				});

				//rate preference
				Preference btnRate = findPreference("key_rate");
				btnRate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Tries the store app's market: scheme first, pointing at this app's own
						// package name; if no app handles it, the catch opens the same listing as
						// a web page.
						Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW,
						 
						        uri);
						try {
							startActivity(goToMarket);	   
						 
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
						}

						return false;
					}
				});
				
				//promo code preference
				Preference btnPromo = (Preference) findPreference("key_promo_code");
				btnPromo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showPromoCodeDialog();
						return false;
					}
				});
			}
		}
	}
	    
	    // lets the user pick a cover image from the gallery
	    private void showImagePickDialog() {
	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_PICK);
	        // Limits the pick to images in external MediaStore storage, and the chooser lets the
	        // user select which app handles it.
	        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
	        startActivityForResult(Intent.createChooser(intent,
	                "Select Picture"), SELECT_PICTURE);
	    }
	 
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Cancelled picks and other request codes are ignored, leaving the saved cover
	        // unchanged.
	        if (resultCode == Activity.RESULT_OK) {
	            if (requestCode == SELECT_PICTURE) {
	                Uri selectedImageUri = data.getData();
	                String selectedImagePath = getPath(selectedImageUri);
	                // A null path (no uri, or no DATA value in the row) saves nothing.
	                if (selectedImagePath == null) return;

	        		SharedPreferences.Editor editor= settings.edit();
	        		
	        		editor.putString("key_change_cover", selectedImagePath);
	                Log.d("IMAGE", "Setup successful: " + selectedImagePath);
	        		editor.apply();
	                }
	             }
	        }

	    /**
	     * Prefers the file path from the MediaStore DATA column. Falls back to the uri's own path
	     * when the query gives no cursor, and returns null for a null uri or a row without a path.
	     */
	    public String getPath(Uri uri) {
	        String selectedImagePath = null;
	        if (uri != null) {
	            String[] projection = { MediaStore.Images.Media.DATA };
	            // managedQuery ties the cursor's lifetime to the activity, which is why it is not
	            // closed here.
	            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
	            if(cursor != null) {
	                int columnIndex = cursor
	                        .getColumnIndex(MediaStore.Images.Media.DATA);
	                // columnIndex is -1 when the column is absent, and moveToFirst is false for an
	                // empty cursor; either case keeps the path null.
	                if (columnIndex >= 0 && cursor.moveToFirst())
	                    selectedImagePath = cursor.getString(columnIndex);
	            } else {
	                //no media store entry, fall back to the raw uri path
	                selectedImagePath = uri.getPath();
	            }
	        }
	        return selectedImagePath;
	    }
	
		//method for opening the date picker
		private void showDateDialog() {
			
			DateTime today = new DateTime();
			int year = settings.getInt("starting_year", today.getYear());
			int month = settings.getInt("starting_month", today.getMonthOfYear());
			int day = settings.getInt("starting_day", today.getDayOfMonth());

			// DatePickerDialog counts months from 0 while the stored month counts from 1, hence
			// month-1. For example, a stored 3 opens the picker at index 2. Without a saved date,
			// the picker opens on today.
			DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), mDateSetListener, year, month-1, day);
			dateDialog.show();
		}
		
		//what happens when the date is chosen
		DatePickerDialog.OnDateSetListener mDateSetListener =
				new DatePickerDialog.OnDateSetListener() {
		
		    public void onDateSet(DatePicker view, int year, int month, int day) {

				SharedPreferences.Editor editor= settings.edit();

				//saves the new starting date
                editor.putInt("starting_day", day);
		        // Converts the picker's 0-based month back to 1-based before storing, matching
		        // what the reset dialog and the widget provider use.
		        editor.putInt("starting_month", month+1);
		        editor.putInt("starting_year", year);
				editor.apply();

                //unlocks every achievement already reached since the new date
                int days = Reg.getDaysBetween(getActivity());
                // Reg.getDaysBetween runs after apply has put the new date into the in-memory
                // preferences. Each index whose Reg.DAYSTOCHECK threshold is at most days gets
                // achievement_number_i set to true and committed at once. For example, with days
                // at 10, thresholds 1 and 7 are set while 30 is not. Flags already true are never
                // cleared here.
                for (int i = 0; i < Reg.DAYSTOCHECK.length; i++) {
                    if (days >= Reg.DAYSTOCHECK[i]) {
                        editor.putBoolean("achievement_number_" + i, true);
                        editor.commit();
                    }
                }
		    }
		};
	
		//showResetDialog function
		private void showResetDialog(){
			// Only the positive button changes anything; storing today's date makes the widget
			// counter start again from 0 days.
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
							//resets the date to today
							DateTime today = new DateTime();
							SharedPreferences.Editor editor= settings.edit();
							// getMonthOfYear is 1-based, the same form onDateSet stores.
							editor.putInt("starting_year", today.getYear());
							editor.putInt("starting_month", today.getMonthOfYear());
							editor.putInt("starting_day", today.getDayOfMonth());
							editor.apply();
						}
					})
					.show();
		}

		 //showResetImageDialog function
		 private void showResetImageDialog(){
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

							//removes the saved setting for the image cover
							SharedPreferences.Editor editor= settings.edit();
							// Removes the key rather than storing an empty value, so later reads
							// of key_change_cover get their default.
							editor.remove("key_change_cover");
							editor.apply();

                            //display a toast
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.reset_cover_toast), Toast.LENGTH_LONG).show();
						}
					})
					.show();
		 }
		
		//setPassword function
		public void setPassword() {
			// The dialog is built before it is shown so its custom view can be pre-filled with the
			// saved password. autoDismiss(false) keeps it open after a button press, so each
			// button dismisses it itself. An empty entry only shows a toast and leaves the dialog
			// open for another try.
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

								//saves the entered password if it is not empty
								EditText password = dialog.getCustomView().findViewById(R.id.editText_password);
								String enteredPassword = password.getText().toString();
                                // Only a non-empty entry is saved, and only then does the dialog
                                // close.
                                if(!enteredPassword.isEmpty()) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("key_password_text", enteredPassword);
                                    editor.commit();
                                    dialog.dismiss();
                                } else
                                    Toast.makeText(getActivity(), getResources().getString(R.string.dialog_password_valid), Toast.LENGTH_LONG).show();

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
							//if the password is null, uncheck the "password" checkbox
							if(settings.getString("key_password_text", null)== null) {
								CheckBoxPreference checkboxPassword = (CheckBoxPreference) findPreference("key_set_password");
								checkboxPassword.setChecked(false);
							}
						}
					})
					.build();
					//sets the current password as text of the input box
					EditText password = dialog.getCustomView().findViewById(R.id.editText_password);
					// A null saved password leaves the field empty.
					String currentPass = settings.getString("key_password_text", null);
					if (currentPass != null)
						password.setText(currentPass);
					dialog.show();
		}
		
		//showPromoCodeDialog function
		private void showPromoCodeDialog(){
			// Has only a confirm button, and the outcome is reported by toast.
			MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
					.title(getResources().getString(R.string.dialog_promo_code_title))
					.customView(R.layout.dialog_promo_code, false)
					.positiveText(getResources().getString(R.string.dialog_promo_code_confirm))
					.positiveColor(getResources().getColor(R.color.primary))
					.negativeColor(getResources().getColor(R.color.secondary_text))
					.titleColor(getResources().getColor(R.color.primary))
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							//checks if the promo code is correct
							EditText code = (EditText) dialog.getCustomView().findViewById(R.id.editText_code);;
							String enteredCode = code.getText().toString();
							Boolean isCodeValid = false;
							
							if (isCodeValid) {
								
								//sets the promo user
				        		SharedPreferences.Editor editor= settings.edit();
				        		// isPromo is committed synchronously because System.exit below
				        		// ends the process right after.
				        		editor.putBoolean("isPromo", true);
				        		editor.commit();
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.dialog_promo_code_ok), Toast.LENGTH_LONG).show();
								
								//shuts down the process
								System.exit(0);
							} else
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.dialog_promo_code_fail), Toast.LENGTH_LONG).show();

							Activity mainActivity = getActivity();
							// The instanceof check lets this fragment sit in another activity
							// without a cast failure.
							if (mainActivity instanceof MainActivity) {
								((MainActivity) mainActivity).disableAds();	 
							}
						}
					})
					.build();
			dialog.show(); 
		}	
	}
