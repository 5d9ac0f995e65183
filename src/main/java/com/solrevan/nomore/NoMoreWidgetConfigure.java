/*
 * Runs as the setup screen shown when a widget is placed. Two toggles record whether the widget
 * gets its circle background and whether its text is dark. The confirm button saves both choices
 * to the default shared preferences under the keys that NoMoreWidgetProvider reads. It then
 * returns RESULT_OK with the widget id, pushes the bare widget layout, and broadcasts an update so
 * the provider's onUpdate repaints the widget before the activity closes.
 */
package com.solrevan.nomore;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RemoteViews;
import android.widget.ToggleButton;

public class NoMoreWidgetConfigure extends Activity{

	private NoMoreWidgetConfigure context;
	RemoteViews views;
	ComponentName widget;
	AppWidgetManager appWidgetManager;
	/**
	 * Stays 0 when the launching intent has no extras, and becomes INVALID_APPWIDGET_ID when the
	 * extras lack the id.
	 */
	private int mAppWidgetId;
	/**
	 * These start at the same defaults the provider uses when reading the keys (true and false),
	 * so confirming without touching a toggle stores the look an unconfigured widget already
	 * shows.
	 */
	private boolean mWidgetAlpha = true;
	private boolean mWidgetDarkText = false;
	ToggleButton mToggleAlpha;
	ToggleButton mToggleDarkText;
	Button mBtnConfirm;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    // hide the title bar
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

	    if (extras != null) {
	        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    }
	    
	    context = this;
	    appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
	    views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
	    widget = new ComponentName(getApplicationContext(), NoMoreWidgetProvider.class);

	    
	    // set Activity size
	    DisplayMetrics display = this.getResources().getDisplayMetrics();	    
	    // For example, a 1080-pixel-wide screen gives a 972-pixel window; the cast drops any
	    // fraction.
	    int width = (int)(display.widthPixels * 0.90); //display width of 90%
		
		setContentView(R.layout.widget_configure_layout);
		
		// This is set after setContentView, and the height wraps the content.
		this.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		
		
		mToggleAlpha = this.findViewById(R.id.toggleAlpha);
		mToggleDarkText = this.findViewById(R.id.toggleText);
		mBtnConfirm = this.findViewById(R.id.btnConfirm);

		mToggleAlpha.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The listeners only mirror the toggle state into the fields; nothing is saved
				// until confirm is pressed.
				if (isChecked) mWidgetAlpha = true; else mWidgetAlpha = false;
			}
		});
		mToggleDarkText.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) mWidgetDarkText = true; else mWidgetDarkText = false;
			}
		});
		
		mBtnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("pref_widget_alpha", mWidgetAlpha); 
				editor.putBoolean("pref_widget_text", mWidgetDarkText);
				// commit writes synchronously, so both values are stored before the update
				// broadcast below makes the provider read them.
				editor.commit();
				
				Intent resultValue = new Intent();
				resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				// The widget host needs RESULT_OK with the widget id to keep the new widget;
				// finishing without it cancels the placement.
				setResult(RESULT_OK, resultValue);
				
				// These calls push the plain layout, with no text or colours, to this id and to
				// every widget of the provider; the broadcast then has the provider fill them in.
				appWidgetManager.updateAppWidget(mAppWidgetId, views);
				appWidgetManager.updateAppWidget(widget, views);
				
				// ask the provider to refresh this widget
				Intent resultIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, NoMoreWidgetProvider.class);
				// onUpdate receives this single id but looks up and refreshes every widget of the
				// provider anyway.
				resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {mAppWidgetId});
				sendBroadcast(resultIntent);
				finish();
			}			
		});
		
	}

}
