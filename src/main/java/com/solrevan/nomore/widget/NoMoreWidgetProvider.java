/*
 * Draws each home-screen widget instance with the addiction name, the number of days since the
 * stored starting date and a fixed bottom label. The background circle and the text color follow
 * the "pref_widget_alpha" and "pref_widget_text" preferences that the configuration screen saves.
 * Tapping a widget opens MainActivity. onUpdate assigns the settings field before calling
 * getDaysBetween, which reads from it.
 */
package com.solrevan.nomore.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.solrevan.nomore.R;
import com.solrevan.nomore.activity.MainActivity;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class NoMoreWidgetProvider extends AppWidgetProvider {


    /**
     * Assigned inside onUpdate's loop and read by getDaysBetween, so it must be set before that
     * call.
     */
    private SharedPreferences settings;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Get all ids
        ComponentName thisWidget = new ComponentName(context, NoMoreWidgetProvider.class);
        // Uses every id registered for this provider instead of the appWidgetIds argument, so all
        // instances are redrawn with the same preferences.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int widgetId : allWidgetIds) {

            // A fresh RemoteViews per widget; the settings field is filled just below, before
            // getDaysBetween reads it.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            //Get addiction
            settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // Falls back to the literal "Addiction" when the user has not set a name.
            String addiction = settings.getString("key_change_addiction", "Addiction");
            // The top label and the addiction name go on two lines of the same view.
            String text = context.getResources().getString(R.string.ui_counter_top) + "\n" + addiction;

            //Set the text
            remoteViews.setTextViewText(R.id.textView_Top, text);
            remoteViews.setTextViewText(R.id.days_counter, getDaysBetween());
            remoteViews.setTextViewText(R.id.textView_Bottom, context.getResources().getString(R.string.ui_counter_bottom));

            //Set widget alpha circle
            if(settings.getBoolean("pref_widget_alpha", true)) {
                remoteViews.setImageViewResource(R.id.imageBG, R.drawable.circle);
            } else {
                remoteViews.setImageViewResource(R.id.imageBG, R.drawable.circle_transparent);
            }

            //Set widget text color
            if(!settings.getBoolean("pref_widget_text", false)) {
                remoteViews.setTextColor(R.id.textView_Bottom, context.getResources().getColor(R.color.abc_primary_text_material_dark));
                remoteViews.setTextColor(R.id.textView_Top, context.getResources().getColor(R.color.abc_primary_text_material_dark));
                remoteViews.setTextColor(R.id.days_counter, context.getResources().getColor(R.color.abc_primary_text_material_dark));
            } else {
                remoteViews.setTextColor(R.id.textView_Bottom, context.getResources().getColor(R.color.primary_dark_material_light));
                remoteViews.setTextColor(R.id.textView_Top, context.getResources().getColor(R.color.primary_dark_material_light));
                remoteViews.setTextColor(R.id.days_counter, context.getResources().getColor(R.color.primary_dark_material_light));
            }

            //Main activity launch intent on widget clicked
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0 /* no requestCode */, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // Request code 0 with FLAG_UPDATE_CURRENT gives each instance the same PendingIntent,
            // refreshed on every update.
            remoteViews.setOnClickPendingIntent(R.id.frameLayout, pendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Whole days from the stored starting date to today, returned as text: a start 10 days ago
     * gives "10", and with no stored date the parts default to today and the result is "0".
     */
    private String getDaysBetween() {
        final DateTime timeNow = new DateTime();
        final int sDay = settings.getInt("starting_day", timeNow.getDayOfMonth());
        final int sMonth = settings.getInt("starting_month", timeNow.getMonthOfYear());
        final int sYear = settings.getInt("starting_year", timeNow.getYear());
        LocalDate startingDate = new LocalDate(sYear, sMonth, sDay);
        LocalDate nowDate = new LocalDate(timeNow.getYear(), timeNow.getMonthOfYear(), timeNow.getDayOfMonth());
        return String.valueOf(Days.daysBetween(startingDate, nowDate).getDays());
    }


}
