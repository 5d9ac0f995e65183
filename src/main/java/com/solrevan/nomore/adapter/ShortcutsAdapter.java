/*
 * Shows every stored shortcut as a card and acts on it: a tap opens the web address or places the
 * call, and the overflow menu edits or deletes it. The constructor opens a ShortcutsDataSource and
 * loads all rows into mDataset, which getItemCount and onBindViewHolder read. Editing is handed to
 * ShortcutsFragment's dialogs, while deleting removes the row from the database and from the list
 * and then redraws. Calls need CALL_PHONE, which is requested through the fragment so its result
 * handler receives the answer.
 */
package com.solrevan.nomore.adapter;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solrevan.nomore.R;
import com.solrevan.nomore.data.Shortcut;
import com.solrevan.nomore.data.ShortcutsDataSource;
import com.solrevan.nomore.fragment.ShortcutsFragment;

import java.util.ArrayList;

/**
 * Lists the shortcuts stored in the database. Type 0 is a web link; any other type is a phone
 * call.
 */
public class ShortcutsAdapter extends RecyclerView.Adapter<ShortcutsAdapter.ViewHolder> {

	final private Context mContext;
	final private ShortcutsFragment mShortcutsFragment;
	/**
	 * Static, so every adapter instance shares one list; each new adapter replaces it with a fresh
	 * load from the database.
	 */
	public static ArrayList<Shortcut> mDataset;
	public ShortcutsDataSource mDataSource;

	public class ViewHolder extends RecyclerView.ViewHolder {
		public TextView txtName, txtContent;
		public ImageButton btnOverflow;
		public ImageView icon;
		public CardView cardView;

		public ViewHolder(View v) {
			super(v);
			txtName = v.findViewById(R.id.firstLine);
			txtContent = v.findViewById(R.id.secondLine);
			btnOverflow = v.findViewById(R.id.overflow);
			icon = v.findViewById(R.id.icon);
			cardView = v.findViewById(R.id.card_view);
		}
	}

	public ShortcutsAdapter(Context context, ShortcutsFragment shortcutsFragment) {
		mContext = context;
		mShortcutsFragment = shortcutsFragment;

		mDataSource = new ShortcutsDataSource(context);
		// The source is opened before the query and left open, since the delete action uses it
		// later.
		mDataSource.open();
		mDataset = mDataSource.getAllShortcuts();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shortcut, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		final Shortcut shortcut = mDataset.get(position);

		holder.txtName.setText(shortcut.getName());
		holder.txtContent.setText(shortcut.getContent());
		// Only type 0 gets the web icon; any other type gets the call icon, which matches the
		// branch taken on click.
		holder.icon.setImageResource(shortcut.getType() == 0 ? R.drawable.icon_shortcut_web : R.drawable.icon_shortcut_call);

		holder.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shortcut.getType() == 0)
					clickWebShortcut(shortcut.getContent());
				else
					clickCallShortcut(shortcut.getContent());
			}
		});

		holder.btnOverflow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The theme is set on the context before the popup is built, so the popup takes
				// its styling from AppTheme.
				mContext.setTheme(R.style.AppTheme);
				PopupMenu popup = new PopupMenu(mContext, view);
				MenuInflater inflater = popup.getMenuInflater();

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();

						if (id == R.id.action_edit) {
							if (shortcut.getType() == 0)
								mShortcutsFragment.showWebDialog(true, shortcut);
							else
								mShortcutsFragment.showContactDialog(true, shortcut);
						} else if (id == R.id.action_delete) {
							// The database row is removed first, then the in-memory entry at this
							// position; notifyDataSetChanged then redraws every row.
							mDataSource.deleteShortcut(shortcut);
							mDataset.remove(position);
							notifyDataSetChanged();
						}
						// Returns true for any item, marking the click as handled.
						return true;
					}
				});

				inflater.inflate(R.menu.shortcut_actions, popup.getMenu());
				popup.show();
			}
		});
	}

	private void clickWebShortcut(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;

		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the view be started from a context that is not an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse(url));
		mContext.startActivity(i);
	}

	/**
	 * Without CALL_PHONE only the permission is asked for, and the fragment's result handler
	 * reports a denial; the user taps the shortcut again once it is granted.
	 */
	private void clickCallShortcut(String phoneNumber) {
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			// The request goes through the fragment with PERMISSIONS_REQUEST_CALL, so the
			// fragment's result handler can tell this request apart.
			mShortcutsFragment.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, ShortcutsFragment.PERMISSIONS_REQUEST_CALL);
			return;
		}
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The stored content is used as the number unchanged, after the tel: scheme.
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			mContext.startActivity(callIntent);
		} catch (ActivityNotFoundException activityException) {
			// When no app handles the call, the failure is only logged and the user sees nothing.
			Log.e("ShortcutsAdapter", "Call failed", activityException);
		}
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}
}
