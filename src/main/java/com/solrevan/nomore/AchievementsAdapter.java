/*
 * Binds three parallel lists into RecyclerView rows: row i takes the i-th name, description and
 * reached flag. onCreateViewHolder inflates an item_achievement row, and its ViewHolder looks up
 * the three views once. onBindViewHolder then fills them for a position. The row count comes from
 * the names list alone, so the other two lists must be at least as long.
 */
package com.solrevan.nomore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The achievement list: one row each, with its title, its description and whether it is reached.
 * Rows are inflated with their parent's context, so the context handed in is not kept.
 */
public class AchievementsAdapter extends RecyclerView.Adapter<AchievementsAdapter.ViewHolder> {

    /**
     * The lists are kept as the caller passed them, not copied, so later changes to them show on
     * the next bind once the adapter is notified.
     */
    private final ArrayList<String> mNames;
    private final ArrayList<String> mDescriptions;
    private final ArrayList<Boolean> mReached;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, description;
        final CheckBox reached;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.achievement_title);
            description = v.findViewById(R.id.achievement_description);
            reached = v.findViewById(R.id.achievement_reached);
        }
    }

    public AchievementsAdapter(Context context, ArrayList<String> names, ArrayList<String> descriptions, ArrayList<Boolean> reached) {
        mNames = names;
        mDescriptions = descriptions;
        mReached = reached;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so that the layout's params are applied.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_achievement, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(mNames.get(position));
        holder.description.setText(mDescriptions.get(position));
        // The Boolean is unboxed here, so each entry of the reached list must be non-null.
        holder.reached.setChecked(mReached.get(position));
    }

    @Override
    public int getItemCount() {
        return mNames.size();
    }
}
