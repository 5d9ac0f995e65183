/*
 * A dialog preference that holds a time of day as a long of milliseconds since midnight. Opening
 * the dialog splits the stored value into hour and minute for a TimePicker that follows the
 * device's 12/24-hour setting. Confirming joins them back and persists the result only if the
 * change listener accepts it.
 */
package com.solrevan.nomore.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.concurrent.TimeUnit;

/**
 * Picks a time of day and stores it as milliseconds from midnight, e.g. 30,600,000 for 08:30.
 */
public class TimePreference extends DialogPreference {

    private TimePicker mPicker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        // Defaults to 0 when nothing is stored, so the picker then opens at midnight.
        long time = getPersistedLong(0);
        mPicker = new TimePicker(getContext());
        mPicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        mPicker.setCurrentHour((int) TimeUnit.MILLISECONDS.toHours(time));
        // Minutes modulo 60: 30,600,000 ms is 510 minutes, and 510 % 60 gives 30.
        mPicker.setCurrentMinute((int) (TimeUnit.MILLISECONDS.toMinutes(time) % 60));
        return mPicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Whole hours and minutes only: 8 h and 30 min give 28,800,000 + 1,800,000 =
            // 30,600,000.
            long time = TimeUnit.HOURS.toMillis(mPicker.getCurrentHour()) + TimeUnit.MINUTES.toMillis(mPicker.getCurrentMinute());
            // A listener that returns false keeps the old value.
            if (callChangeListener(time))
                persistLong(time);
        }
    }
}
