/*
 * Shows the user's progress toward twelve day-count achievements as a percentage, the days left
 * until the next one, and a list of completed flags. Each flag comes from comparing the days since
 * the stored start date with the thresholds in Reg.DAYSTOCHECK. onCreateView builds the views and
 * a first adapter, and onResume recomputes every value and replaces the adapter, so the screen
 * matches the current date each time it returns. Each completion check also records reached
 * achievements in the default shared preferences under "achievement_number_" keys.
 */
package com.solrevan.nomore;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class AchievementsFragment extends Fragment {

    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, and a
     * listener with no other reference could be collected and stop receiving callbacks.
     */
    private PreferenceChangeListener mPreferenceListener = null;

    private SharedPreferences settings;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView mTextPercentage;
    private TextView mTextToNext;
    private TextView mTextToNextCaption;

    ArrayList<String> achievementsDescriptionsList;
    ArrayList<String> achievementsNameList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View myFragmentView = inflater.inflate(R.layout.fragment_achievements, container, false);

        mRecyclerView = myFragmentView.findViewById(R.id.my_recycler_view);

        mPreferenceListener = new PreferenceChangeListener();
        settings.registerOnSharedPreferenceChangeListener(mPreferenceListener);

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mTextPercentage = myFragmentView.findViewById(R.id.text_percentage);
        mTextToNext = myFragmentView.findViewById(R.id.text_daystillnext);
        mTextToNextCaption = myFragmentView.findViewById(R.id.textToNext);

        achievementsNameList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.achievements_titles_array)));
        achievementsDescriptionsList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.achievements_array)));

        mAdapter = new AchievementsAdapter(getActivity().getApplicationContext(), achievementsNameList, achievementsDescriptionsList, getCompletedAchievements());
        mRecyclerView.setAdapter(mAdapter);

        return myFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        applySettings();
    }
    
    private void applySettings() {
        
        mTextPercentage.setText(String.valueOf(getAchievementsPercentage()) + "%");
        String nextDays = getDaysUntilNextAchievement();
        mTextToNext.setText(nextDays);
        // The caption uses its singular form only when exactly one day remains; "--" and every
        // other count get the plural text.
        if(nextDays.equals("1")) {
            mTextToNextCaption.setText(getString(R.string.ui_achievements_to_next_single));
        } else {
            mTextToNextCaption.setText(getString(R.string.ui_achievements_to_next));
        }

        getCompletedAchievements();
        // A new adapter is built on each resume so the completed flags include days that passed
        // while the fragment was hidden.
        mAdapter = new AchievementsAdapter(getActivity().getApplicationContext(), achievementsNameList, achievementsDescriptionsList, getCompletedAchievements());
        mRecyclerView.setAdapter(mAdapter);
    }

    private ArrayList<Boolean> getCompletedAchievements() { //Works out which achievements have been completed from the days passed, saves them in the settings database and returns them in an ArrayList

        // There is one slot per achievement, so Reg.DAYSTOCHECK may hold at most twelve entries,
        // because set on a higher index throws IndexOutOfBoundsException.
        ArrayList<Boolean> achievementsCompleted = new ArrayList<>(Arrays.asList(false, false, false, false, false, false, false, false, false, false, false, false));

        int daysPassed = getDaysBetween();

        for (int i = 0; i < Reg.DAYSTOCHECK.length; i++) { //go through each achievement, it is completed if the days passed reach its required days
            if (daysPassed >= Reg.DAYSTOCHECK[i]) {
                achievementsCompleted.set(i, true);
                // Only reached achievements are written, and only as true, so a stored flag stays
                // set even if the start date later moves forward. commit writes synchronously,
                // once per reached achievement, on every call.
                SharedPreferences.Editor editor = settings.edit(); //save in the settings database that the achievement has been completed
                editor.putBoolean("achievement_number_" + i, true);
                editor.commit();
            } else {
                achievementsCompleted.set(i, false);
            }
        }
        return achievementsCompleted;
    }

    private int getAchievementsPercentage() {   //Percentage of completed achievements

        ArrayList<Boolean> achievementsCompleted = getCompletedAchievements();
        int totalCompleted = 0;

        for (int i = 0; i < achievementsCompleted.size(); i++) {
            if (achievementsCompleted.get(i)) totalCompleted++;
        }

        // Integer division by a fixed twelve truncates: 5 completed gives 500 / 12 = 41 percent,
        // and all twelve give 100.
        return (totalCompleted * 100) / 12;
    }

    private String getDaysUntilNextAchievement() {  //Use the achievements array to find which achievement is upcoming
        int daysPassed = getDaysBetween();

        int daysOfNext = 0;

        ArrayList<Boolean> achievementsCompleted = getCompletedAchievements();

        // Takes the first incomplete achievement in array order, which is the nearest one only if
        // the thresholds ascend.
        for (int i = 0; i < achievementsCompleted.size(); i++) {
            if (!achievementsCompleted.get(i)) {
                daysOfNext = Reg.DAYSTOCHECK[i];
                break;
            }
        }

        // With 3 days passed and a first unmet threshold of 5, daysLeft is 2. If every achievement
        // is complete, daysOfNext stays 0, daysLeft is zero or negative, and "--" is shown.
        int daysLeft = daysOfNext - daysPassed;

        if (daysLeft <= 0) return "--";
        else return String.valueOf(daysLeft);
    }

    private int getDaysBetween() { //Get the current amount of smoke-free days
        DateTime today = new DateTime();

        // Each missing part of the start date falls back to today's, so with nothing stored the
        // count is 0; a start date after today gives a negative count.
        int day = settings.getInt("starting_day", today.getDayOfMonth());
        int month = settings.getInt("starting_month", today.getMonthOfYear());
        int year = settings.getInt("starting_year", today.getYear());

        LocalDate startDate = new LocalDate(year, month, day);
        LocalDate endDate = new LocalDate(today.getYear(), today.getMonthOfYear(), today.getDayOfMonth());

        // Both ends are date-only LocalDates, so the result counts calendar days and ignores the
        // time of day.
        return Days.daysBetween(startDate, endDate).getDays();
    }

    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        }
    }
}
