/*
 * Shows the saved shortcuts as cards in a RecyclerView and acts on them. The constructor opens its
 * own ShortcutsDataSource and loads every row into the static list mDataset. onBindViewHolder, the
 * click handlers and getItemCount all read that list by position. Tapping a card opens a web
 * address for type 0 and places a call for any other type. The overflow menu either hands the
 * shortcut back to ShortcutsFragment's edit dialogs, or deletes it from the database and the list
 * and then refreshes the view.
 */
package com.solrevan.nomore;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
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

import java.util.ArrayList;

public class ShortcutsAdapter extends RecyclerView.Adapter<ShortcutsAdapter.ViewHolder> {

	final private Context mContext;
	final private ShortcutsFragment mShortcutsFragment;
	// dataset for the adapter
	public static ArrayList<Shortcut> mDataset;
	/**
	 * Opened in the constructor and kept open, because the delete action in the overflow menu
	 * writes through it.
	 */
	public ShortcutsDataSource mDataSource;

	/**
	 * Holds the views of one item_shortcut card, so binding does not have to look them up again.
	 */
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

	// Provide a suitable constructor (depends on the kind of dataset)
	public ShortcutsAdapter(Context context,
			ShortcutsFragment shortcutsFragment) {
		mContext = context;
		mShortcutsFragment = shortcutsFragment;

		mDataSource = new ShortcutsDataSource(context);
		// open must come before getAllShortcuts, since the data source's queries run on the
		// database handle that open stores.
		mDataSource.open();

		// Because the list is static, every adapter instance shares it, and each construction
		// replaces it with a fresh read of all rows.
		mDataset = mDataSource.getAllShortcuts();
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_shortcut, parent, false);

		return new ViewHolder(v);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element

		holder.txtName.setText(mDataset.get(position).getName());
		holder.txtContent.setText(mDataset.get(position).getContent());
		// Type 0 marks a web shortcut, and any other value is handled as a phone shortcut, both
		// here and in the click and edit handlers below.
		if ((mDataset.get(position).getType() == 0))
			holder.icon.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.icon_shortcut_web));
		else
			holder.icon.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.icon_shortcut_call));

		// The listener captures the position from bind time and reads the list again on each
		// click.
		View.OnClickListener shortcutListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((mDataset.get(position).getType() == 0))
					clickWebShortcut(mDataset.get(position).getContent());
				else
					clickCallShortcut(mDataset.get(position).getContent());
			}
		};

		holder.cardView.setOnClickListener(shortcutListener);

		holder.btnOverflow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The theme is set on the context before the PopupMenu is built from it, so the
				// menu takes the app's styling.
				mContext.setTheme(R.style.AppTheme);
				PopupMenu popup = new PopupMenu(mContext, view);
				MenuInflater inflater = popup.getMenuInflater();

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();

						if (id == R.id.action_edit) {
							if ((mDataset.get(position).getType() == 0))
								mShortcutsFragment.showWebDialog(true,
										mDataset.get(position));
							else
								mShortcutsFragment.showContactDialog(true,
										mDataset.get(position));
						} else if (id == R.id.action_delete) {
							// The row is deleted from the database by its id first, then removed
							// from the list at the same position, so both stay in step;
							// notifyDataSetChanged then rebinds the visible cards.
							mDataSource.deleteShortcut(mDataset.get(position));
							mDataset.remove(position);
							notifyDataSetChanged();
						}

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
		// FLAG_ACTIVITY_NEW_TASK is required because mContext can be a non-activity context, and
		// the fragment passes the application context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse(url));
		mContext.startActivity(i);
	}

	private void clickCallShortcut(String phoneNumber) {
		try {

			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// ACTION_CALL dials the stored content directly through a tel: URI; for example
			// "5551234" becomes tel:5551234.
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			mContext.startActivity(callIntent);

		} catch (ActivityNotFoundException activityException) {
			// When no activity handles the call, the failure is only logged and the user sees
			// nothing.
			Log.e("helloandroid dialing example", "Call failed",
					activityException);
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mDataset.size();
	}
}
