/*
 * Configuration screen shown when a widget is added, letting the user choose an opaque or
 * transparent background and light or dark text. The toggles only change the two fields. Confirm
 * writes them to default SharedPreferences, returns RESULT_OK with the widget id and broadcasts an
 * update to NoMoreWidgetProvider. The provider then redraws every widget with the saved values, so
 * the style applies to all instances.
 */
package com.solrevan.nomore.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RemoteViews;
import android.widget.ToggleButton;

import com.solrevan.nomore.R;

public class NoMoreWidgetConfigure extends Activity {

    private NoMoreWidgetConfigure context;
    ComponentName widget;
    AppWidgetManager appWidgetManager;
    RemoteViews views;
    /**
     * Stays 0 when the launching intent carries no extras.
     */
    private int mAppWidgetId;
    /**
     * Starts at the same value the provider falls back to when "pref_widget_alpha" is unset.
     */
    private boolean mWidgetAlpha = true;   //false = Transparent
    /**
     * Starts at the same value the provider falls back to when "pref_widget_text" is unset.
     */
    private boolean mWidgetDarkText = false; //true = dark
    ToggleButton mToggleAlpha, mToggleDarkText;
    Button mBtnConfirm;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Must run before setContentView, otherwise the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        context = NoMoreWidgetConfigure.this;
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
        widget = new ComponentName(getApplicationContext(), NoMoreWidgetProvider.class);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;

        setContentView(R.layout.widget_configure_layout);

        // The dialog is 90% of the screen width: for example 1080 px gives 972 px, with the height
        // wrapping the content.
        this.getWindow().setLayout((int)(width*.9), ViewGroup.LayoutParams.WRAP_CONTENT);

        mToggleAlpha = findViewById(R.id.toggleAlpha);
        mToggleDarkText = findViewById(R.id.toggleText);
        mBtnConfirm = findViewById(R.id.btnConfirm);

        // Nothing is saved here; the value only reaches preferences when Confirm is pressed.
        mToggleAlpha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    mWidgetAlpha = true;
                } else {
                    mWidgetAlpha = false;
                }
            }
        });

        mToggleDarkText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    mWidgetDarkText = true;
                } else {
                    mWidgetDarkText = false;
                }
            }
        });

        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("pref_widget_alpha", mWidgetAlpha);
                editor.putBoolean("pref_widget_text", mWidgetDarkText);
                // commit writes synchronously, so the values are stored before the broadcast below
                // makes the provider read them.
                editor.commit(); //Commit changes to Shared Preference

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // RESULT_OK with the widget id tells the host to keep the new widget; without it
                // the widget is not added.
                setResult(RESULT_OK, resultValue);

                // These views hold only the layout, with no text or colors set; the broadcast
                // below has the provider fill them in.
                appWidgetManager.updateAppWidget(mAppWidgetId, views);
                appWidgetManager.updateAppWidget(widget, views);
                Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null,
                        context, NoMoreWidgetProvider.class);
                // The provider ignores this array and refreshes every one of its widgets.
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { mAppWidgetId });
                sendBroadcast(updateIntent);

                finish();
            }
        });
    }
}
