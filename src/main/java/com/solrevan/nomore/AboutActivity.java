package com.solrevan.nomore;

/**
 * The older classes' name for {@link com.solrevan.nomore.activity.AboutActivity}.
 */
public class AboutActivity extends com.solrevan.nomore.activity.AboutActivity {
}
