/*
 * Drives MainActivity as the launcher starts it and checks what each screen shows. launch builds
 * the activity from a MAIN/LAUNCHER intent up to resume, shown reads the fragment in the
 * container, text reads a TextView, and layOut measures and lays out the window so that
 * RecyclerView creates and binds its rows. Tests that depend on the start date write it before
 * launching, because the achievements screen is created during launch.
 */
package com.solrevan.nomore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrevan.nomore.activity.MainActivity;
import com.solrevan.nomore.fragment.AchievementsFragment;
import com.solrevan.nomore.fragment.MotivationFragment;
import com.solrevan.nomore.fragment.ShortcutsFragment;
import com.solrevan.nomore.preference.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

/** Jobs 1, 2 and 6: the launcher, its menu, the achievements and the motivation screens. */
public class MainActivityTest extends AppTestCase {

    static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create through resume, so the opening fragment has been committed when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays the screen out, so that a list binds its rows. */
    static void layOut(MainActivity activity) {
        View screen = activity.getWindow().getDecorView();
        // A fixed 480 by 4000 px window, tall so that the rows checked below are laid out and
        // findViewByPosition returns them.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 4000);
    }

    @Test
    public void opensOnAchievementsAndTheMenuReachesEveryScreen() {
        MainActivity activity = launch();
        assertTrue(shown(activity) instanceof AchievementsFragment);
        // Filled by the activity's own onCreateOptionsMenu, so the assertions check the real menu
        // resource.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        for (int id : new int[]{R.id.action_shortcuts, R.id.action_motivation, R.id.action_add_shortcut, R.id.action_settings})
            assertNotNull(menu.findItem(id));

        shadowOf(activity).clickMenuItem(R.id.action_shortcuts);
        assertTrue(shown(activity) instanceof ShortcutsFragment);
        shadowOf(activity).clickMenuItem(R.id.action_motivation);
        assertTrue(shown(activity) instanceof MotivationFragment);
        shadowOf(activity).clickMenuItem(R.id.action_achievements);
        assertTrue(shown(activity) instanceof AchievementsFragment);

        // Chosen from the achievements screen, add-shortcut first switches to the shortcuts screen
        // and then shows the type choice.
        shadowOf(activity).clickMenuItem(R.id.action_add_shortcut);
        assertTrue(shown(activity) instanceof ShortcutsFragment);
        MaterialDialog choice = (MaterialDialog) latestDialog();
        assertTrue(choice.isShowing());
        assertEquals(Arrays.asList("Web page", "Phone contact"), items(choice));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Settings opens as a separate activity, which Robolectric records as started.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void achievementsScreenShowsProgressAndTheListFromTheStartDate() {
        // Ten days in, five of DAYSTOCHECK's twelve entries (1, 3, 5, 7, 10) are at most ten, and
        // the next one, 14, is four days away.
        startDaysAgo(10);
        MainActivity activity = launch();
        assertEquals("41%", text(activity, R.id.text_percentage));
        assertEquals("4", text(activity, R.id.text_daystillnext));
        assertEquals(app.getString(R.string.ui_achievements_to_next), text(activity, R.id.textToNext));

        layOut(activity);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals(12, list.getAdapter().getItemCount());
        // Position 4 is the ten-day achievement, the last one reached; position 5, fourteen days,
        // is not reached.
        View tenDays = list.getLayoutManager().findViewByPosition(4);
        assertEquals("Ten days", ((TextView) tenDays.findViewById(R.id.achievement_title)).getText().toString());
        assertEquals("10 days free", ((TextView) tenDays.findViewById(R.id.achievement_description)).getText().toString());
        assertTrue(((CheckBox) tenDays.findViewById(R.id.achievement_reached)).isChecked());
        assertFalse(((CheckBox) list.getLayoutManager().findViewByPosition(5).findViewById(R.id.achievement_reached)).isChecked());
        // Opening the screen stores the flags: index 4 is set and index 5 is absent.
        assertTrue(settings.getBoolean("achievement_number_4", false));
        assertFalse(settings.contains("achievement_number_5"));
    }

    @Test
    public void countdownTakesTheSingularCaptionAtOneDayAndEndsWhenAllAreReached() {
        // Thirteen days in, 14 is the next step, one day away, so the caption switches to the
        // single-day string.
        startDaysAgo(13);
        MainActivity activity = launch();
        assertEquals("1", text(activity, R.id.text_daystillnext));
        assertEquals(app.getString(R.string.ui_achievements_to_next_single), text(activity, R.id.textToNext));

        // 400 days is past the last step, 365, so no countdown remains.
        startDaysAgo(400);
        activity = launch();
        assertEquals("100%", text(activity, R.id.text_percentage));
        assertEquals("--", text(activity, R.id.text_daystillnext));
    }

    @Test
    public void motivationScreenShowsAQuoteWithItsOwnAuthor() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_motivation);
        // Finds the index of the shown quote; the author must be taken from the same index of the
        // parallel authors array.
        int quote = Arrays.asList(app.getResources().getStringArray(R.array.quotes_array)).indexOf(text(activity, R.id.textQuote));
        assertTrue(quote >= 0);
        assertEquals(app.getResources().getStringArray(R.array.quotes_authors)[quote], text(activity, R.id.textAuthor));
    }
}
