package com.solrevan.nomore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * What the achievements and the settings share: the days each achievement needs, and the day
 * count from the start date stored in the default preferences.
 */
public class Reg {

    /**
     * Days needed for each achievement, ascending; index i is stored as "achievement_number_i".
     */
    public static final int[] DAYSTOCHECK = {1, 3, 5, 7, 10, 14, 20, 30, 60, 90, 180, 365};

    /**
     * Whole calendar days from the stored start date to today. Each missing start field defaults
     * to today's, so with nothing stored the count is 0.
     */
    public static int getDaysBetween(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        DateTime today = new DateTime();
        int day = settings.getInt("starting_day", today.getDayOfMonth());
        int month = settings.getInt("starting_month", today.getMonthOfYear());
        int year = settings.getInt("starting_year", today.getYear());
        return Days.daysBetween(new LocalDate(year, month, day), today.toLocalDate()).getDays();
    }
}
