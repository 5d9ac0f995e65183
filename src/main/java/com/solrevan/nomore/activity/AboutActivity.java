package com.solrevan.nomore.activity;

import android.app.Activity;
import android.os.Bundle;

import com.solrevan.nomore.R;

/**
 * The about screen: the app's name and what it does.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
