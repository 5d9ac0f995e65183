/*
 * Draws the day-counter home-screen widget. onUpdate rebuilds a RemoteViews for each widget of
 * this provider. The top label gets the saved addiction name, the middle gets the days since the
 * saved start date, and the bottom gets a fixed label. It then picks the background image and text
 * colour from the two widget preferences, and makes a tap open MainActivity. getDaysBetween reads
 * the settings field that onUpdate assigns, so it must run after that assignment. makeTransparent
 * is a separate bitmap helper.
 */
package com.solrevan.nomore;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class NoMoreWidgetProvider extends AppWidgetProvider {

	/**
	 * Shared between onUpdate and getDaysBetween; it is null until onUpdate first runs.
	 */
	private SharedPreferences settings;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
				
		ComponentName thisWidget = new ComponentName(context, NoMoreWidgetProvider.class);
	    // The appWidgetIds argument is not used. The ids are looked up again so every placed
	    // instance is refreshed, not just those in the request.
	    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    for (int widgetId : allWidgetIds) {
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
	        
	        //get preferences
			settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			// Falls back to the literal "Addiction" when no name has been saved.
			String theAddiction = settings.getString("key_change_addiction","Addiction");
				
	        views.setTextViewText(R.id.textView_Top, context.getResources().getString(R.string.ui_counter_top)+ "\n"+ theAddiction);
	        views.setTextViewText(R.id.days_counter, getDaysBetween());
	        views.setTextViewText(R.id.textView_Bottom, context.getResources().getString(R.string.ui_counter_bottom));
	        
	        // Resource id 0 clears the image, leaving the widget without its circle background.
	        if (settings.getBoolean("pref_widget_alpha", true)) views.setImageViewResource(R.id.imageBG, R.drawable.circle);
	        else views.setImageViewResource(R.id.imageBG, 0);
	        
	        // With the default false, all three labels take the first colour resource unless the
	        // setup screen saved dark text.
	        if(settings.getBoolean("pref_widget_text", false) == false) {
	        	views.setTextColor(R.id.textView_Bottom, context.getResources().getColor(R.color.abc_primary_text_material_dark));
	        	views.setTextColor(R.id.textView_Top, context.getResources().getColor(R.color.abc_primary_text_material_dark));
	        	views.setTextColor(R.id.days_counter, context.getResources().getColor(R.color.abc_primary_text_material_dark));
	        }
	        else {
	        	views.setTextColor(R.id.textView_Bottom, context.getResources().getColor(R.color.primary_dark_material_light));
	        	views.setTextColor(R.id.textView_Top, context.getResources().getColor(R.color.primary_dark_material_light));
	        	views.setTextColor(R.id.days_counter, context.getResources().getColor(R.color.primary_dark_material_light));
	        }
	        
	        Intent intent = new Intent(context, MainActivity.class);
	        // Request code 0 with FLAG_UPDATE_CURRENT gives every instance the same PendingIntent,
	        // each opening MainActivity.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(R.id.frameLayout, pendingIntent);
	        
	        appWidgetManager.updateAppWidget(widgetId, views);
	    }
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap the size of src, with src drawn over a fully transparent
	 * canvas using the paint alpha value (0 to 255). For example, 128 draws the image at about
	 * half opacity and 255 leaves it unchanged; src itself is not drawn on.
	 */
	public Bitmap makeTransparent(Bitmap src, int value) {
	   int width =  src.getWidth();
	   int height = src.getHeight();
	   Bitmap transBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	   Canvas canvas = new Canvas(transBitmap);
	   canvas.drawARGB(0, 0, 0, 0);
	   // config paint
	   final Paint paint = new Paint();
	   paint.setAlpha(value);
	   canvas.drawBitmap(src, 0, 0, paint);
	   return transBitmap;
	}
	
	/**
	 * Both dates are built as LocalDate from year, month and day, so the time of day cannot shift
	 * the result, and the whole-day difference is returned as text. Missing start fields default
	 * to today's, giving "0". A start ten days back gives "10", and a start in the future gives a
	 * negative number.
	 */
	private String getDaysBetween() {
			
		DateTime today = new DateTime();
		
		int day = settings.getInt("starting_day", today.getDayOfMonth());
		int month = settings.getInt("starting_month", today.getMonthOfYear());
		int year = settings.getInt("starting_year", today.getYear());
		
		LocalDate start = new LocalDate(year, month, day);
		LocalDate end = new LocalDate(today.getYear(), today.getMonthOfYear(), today.getDayOfMonth());
		
		return String.valueOf(Days.daysBetween(start, end).getDays());
	}
	
}
