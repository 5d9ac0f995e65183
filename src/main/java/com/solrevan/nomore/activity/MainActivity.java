/*
 * Hosts one screen at a time in the container view and swaps it from the options menu. Every
 * switch goes through show, which replaces the container's fragment and commits at once, so the
 * new fragment is current before the next line runs. The add-shortcut action relies on that: it
 * reuses a shown ShortcutsFragment or shows a new one, then opens that fragment's dialog.
 */
package com.solrevan.nomore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrevan.nomore.R;
import com.solrevan.nomore.fragment.AchievementsFragment;
import com.solrevan.nomore.fragment.MotivationFragment;
import com.solrevan.nomore.fragment.ShortcutsFragment;
import com.solrevan.nomore.preference.SettingsActivity;

/**
 * The launcher: opens on the achievements screen; the action bar's menu switches between the
 * screens, adds a shortcut and opens the settings.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start; after recreation the fragment manager restores the screen that
        // was shown, and adding one here would replace it.
        if (savedInstanceState == null)
            show(new AchievementsFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_achievements) {
            show(new AchievementsFragment());
        } else if (id == R.id.action_shortcuts) {
            show(new ShortcutsFragment());
        } else if (id == R.id.action_motivation) {
            show(new MotivationFragment());
        } else if (id == R.id.action_add_shortcut) {
            // The dialog belongs to the shortcuts screen, so that screen is shown first.
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            // Reuses the shown shortcuts screen, so tapping add while it is shown does not rebuild
            // it.
            ShortcutsFragment shortcuts = current instanceof ShortcutsFragment ? (ShortcutsFragment) current : new ShortcutsFragment();
            if (shortcuts != current)
                show(shortcuts);
            // Reached after commitNow, so a newly created fragment is already attached when it
            // shows its dialog.
            shortcuts.showAddShortcutDialog();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Unhandled items go to the base class and its answer is returned; every handled item
            // returns true below.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void show(Fragment fragment) {
        // commitNow runs the replacement synchronously instead of posting it, which the
        // add-shortcut branch depends on.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }
}
