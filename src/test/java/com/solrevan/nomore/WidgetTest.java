/*
 * Checks the home-screen widget as Robolectric's app-widget manager inflates it. The tests cover
 * the texts, circle drawable and text colour shown for the stored addiction and start date, and
 * that tapping the widget opens the main screen. The configuration test opens the configure
 * activity for a created widget id, flips both toggles and confirms. It then checks the saved
 * preferences, the result handed back for that id and the redrawn widget.
 */
package com.solrevan.nomore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrevan.nomore.activity.MainActivity;
import com.solrevan.nomore.widget.NoMoreWidgetConfigure;
import com.solrevan.nomore.widget.NoMoreWidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 14 and 15: the home-screen widget and its configuration screen. */
public class WidgetTest extends AppTestCase {

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int color(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getCurrentTextColor();
    }

    private static int circle(View widget) {
        // Resource id the circle drawable was created from, to compare with R.drawable values.
        return shadowOf(((ImageView) widget.findViewById(R.id.imageBG)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetShowsTheAddictionAndTheDayCountAndOpensTheApp() {
        // The start date and addiction name are set before the widget is created, so its first
        // draw uses them.
        startDaysAgo(12);
        settings.edit().putString("key_change_addiction", "Smoking").commit();
        View widget = widgets().getViewFor(widgets().createWidget(NoMoreWidgetProvider.class, R.layout.widget_layout));

        assertEquals("Days without\nSmoking", text(widget, R.id.textView_Top));
        assertEquals("12", text(widget, R.id.days_counter));
        assertEquals("days", text(widget, R.id.textView_Bottom));
        // With no widget preferences, the plain circle and the dark theme's primary text colour
        // are used.
        assertEquals(R.drawable.circle, circle(widget));
        assertEquals(app.getColor(R.color.abc_primary_text_material_dark), color(widget, R.id.days_counter));

        // The whole frame is the click target and must start MainActivity.
        widget.findViewById(R.id.frameLayout).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void configurationSavesBothTogglesReturnsTheWidgetAndRedrawsIt() {
        int id = widgets().createWidget(NoMoreWidgetProvider.class, R.layout.widget_layout);
        // The configure activity receives the widget id the way a launcher passes it.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        NoMoreWidgetConfigure screen = Robolectric.buildActivity(NoMoreWidgetConfigure.class, configure).setup().get();
        ToggleButton alpha = screen.findViewById(R.id.toggleAlpha);
        ToggleButton text = screen.findViewById(R.id.toggleText);
        // The alpha toggle starts on its opaque label, and each click flips the label.
        assertEquals("Opaque circle", alpha.getText().toString());
        alpha.performClick();
        text.performClick();
        assertEquals("Transparent circle", alpha.getText().toString());
        assertEquals("Dark text", text.getText().toString());
        screen.findViewById(R.id.btnConfirm).performClick();
        idle();

        // The defaults are the opposite of the expected values, so an unwritten key fails the
        // check.
        assertFalse(settings.getBoolean("pref_widget_alpha", true));
        assertTrue(settings.getBoolean("pref_widget_text", false));
        // Confirming finishes the screen with RESULT_OK and the same widget id, which a configure
        // activity must hand back.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The widget must be redrawn with the new settings: transparent circle and dark text; the
        // day count reads 0 here.
        View widget = widgets().getViewFor(id);
        assertEquals(R.drawable.circle_transparent, circle(widget));
        assertEquals(app.getColor(R.color.primary_dark_material_light), color(widget, R.id.textView_Top));
        assertEquals("0", text(widget, R.id.days_counter));
    }
}
