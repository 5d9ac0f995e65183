/*
 * Shows progress through twelve day-count milestones, counted from a start date kept in the
 * default shared preferences. A milestone is complete once the whole days since that date reach
 * its threshold in Reg.DAYSTOCHECK. The same completion list drives the recycler adapter, the
 * percentage text and the days-to-next text. The view is built in onCreateView and refreshed in
 * every onResume, which recomputes everything from today's date. Computing completion also writes
 * a flag into preferences for each milestone already reached.
 */
package com.solrevan.nomore.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrevan.nomore.R;
import com.solrevan.nomore.Reg;
import com.solrevan.nomore.adapter.AchievementsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class AchievementsFragment extends Fragment {
    ArrayList<String> achievementsNameList;
    ArrayList<String> achievementsDescriptionsList;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private SharedPreferences settings;
    private PreferenceChangeListener mPreferenceListener = null;


    private TextView mTextPercentage;
    private TextView mTextToNext;
    private TextView mTextToNextCaption;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_achievements, container, false);

        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        mPreferenceListener = new PreferenceChangeListener();
        // The listener is kept in a field because SharedPreferences holds change listeners only
        // weakly. Its callback is empty, so preference changes show up only at the next onResume.
        settings.registerOnSharedPreferenceChangeListener(mPreferenceListener);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mTextPercentage = rootView.findViewById(R.id.text_percentage);
        mTextToNext = rootView.findViewById(R.id.text_daystillnext);
        mTextToNextCaption = rootView.findViewById(R.id.textToNext);

        // The two arrays are read in parallel: index i of the titles pairs with index i of the
        // descriptions and with index i of the completion list.
        achievementsNameList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.achievements_titles_array)));
        achievementsDescriptionsList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.achievements_array)));


        mAdapter = new AchievementsAdapter(getActivity().getApplicationContext(), achievementsNameList, achievementsDescriptionsList, getCompletedAchievements());
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        applySettings();
    }


    private void applySettings() {
        // Integer division rounds down. For example, 5 of 12 done gives 500 / 12 = 41%.
        mTextPercentage.setText(String.valueOf(getAchievementsPercentage()) + "%");
        String daysUntilNextAchievement = getDaysUntilNextAchievement();
        mTextToNext.setText(daysUntilNextAchievement);
        // The singular caption is used only when exactly one day is left. Both "--" and any other
        // count take the plural caption.
        if (daysUntilNextAchievement.equals("1"))
            mTextToNextCaption.setText(getString(R.string.ui_achievements_to_next_single));
        else
            mTextToNextCaption.setText(getString(R.string.ui_achievements_to_next));
        ArrayList<Boolean> completedAchievements = getCompletedAchievements();
        // A new adapter is built on each resume, so the list reflects completion as of today and
        // not as of onCreateView.
        mAdapter = new AchievementsAdapter(getActivity().getApplicationContext(), achievementsNameList, achievementsDescriptionsList, completedAchievements);
        mRecyclerView.setAdapter(mAdapter);

    }



    /**
     * Starts from twelve false flags and sets index i to true when the elapsed days reach
     * DAYSTOCHECK[i]. For example, with 10 days elapsed and thresholds 1, 3, 7, 14, only the first
     * three are true. For each milestone reached, achievement_number_i is committed as true, and
     * this code never writes it back to false. The array must hold at least DAYSTOCHECK.length
     * entries, or set would throw.
     */
    private ArrayList<Boolean> getCompletedAchievements() {
        Boolean[] d = {false, false, false, false, false, false, false, false, false, false, false, false};
        List<Boolean> list = Arrays.asList(d);
        ArrayList<Boolean> isDayCompleted = new ArrayList<>(list);
        int days = getDaysBetween();
        for (int i = 0; i < Reg.DAYSTOCHECK.length; i++) {
            if (days >= Reg.DAYSTOCHECK[i]) {
                isDayCompleted.set(i, true);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("achievement_number_" + i, true);
                // commit writes to storage synchronously on the calling thread, once for each
                // milestone reached.
                editor.commit();
            } else {
                isDayCompleted.set(i, false);
            }
        }

        return isDayCompleted;
    }

    /**
     * Counts the true flags. It calls getCompletedAchievements again, so the preference writes are
     * repeated on every call.
     */
    private int getAchievementsPercentage() {
        int percentage = 0;
        ArrayList<Boolean> completedAchievements = getCompletedAchievements();
        for (int i = 0; i < completedAchievements.size(); i++) {
            if (completedAchievements.get(i))
                percentage++;
        }
        return percentage * 100 / 12;
    }

    /**
     * The target is the threshold of the lowest index not yet complete. For example, 10 days
     * elapsed with a next threshold of 14 returns "4". When every milestone is complete,
     * daysToNext stays 0, the difference is not positive, and "--" is returned.
     */
    private String getDaysUntilNextAchievement() {
        int days = getDaysBetween();
        int daysToNext = 0;
        ArrayList<Boolean> completedAchievements = getCompletedAchievements();
        for (int i = 0; i < completedAchievements.size(); i++) {
            if (!completedAchievements.get(i)) {
                daysToNext = Reg.DAYSTOCHECK[i];
                break;
            }
        }
        if (daysToNext - days > 0)
            return String.valueOf(daysToNext - days);
        else
            return "--";
    }



    /**
     * Counts whole days between the stored start date and today. Both dates are LocalDate values,
     * so the time of day is ignored. Each missing preference part falls back to today's value for
     * that part, so with no start date saved the result is 0. A start date after today gives a
     * negative count.
     */
    private int getDaysBetween() {
        DateTime currentDate = new DateTime();
        int startDay =  settings.getInt("starting_day",currentDate.getDayOfMonth());
        int startMonth = settings.getInt("starting_month",currentDate.getMonthOfYear());
        int startYear =  settings.getInt("starting_year",currentDate.getYear());
        return Days.daysBetween(new LocalDate(startYear,startMonth,startDay), new LocalDate(currentDate.getYear(), currentDate.getMonthOfYear(), currentDate.getDayOfMonth())).getDays();
    }

    /**
     * Registered in onCreateView; its empty body means no preference key triggers any refresh.
     */
    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        }
    }
}
