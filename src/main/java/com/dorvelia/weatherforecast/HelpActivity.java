/*
 * Shows a help screen whose toolbar colour and content background follow the colour choice stored
 * in SharedPreferences, using the same mapping as the about screen. onCreate reads that choice
 * once and applies it, and viewLearnMore opens a URL from string resources in another app.
 */
package com.dorvelia.weatherforecast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Keeps no state beyond the preference handle and colour string read during onCreate.
 */
public class HelpActivity extends AppCompatActivity {
    private SharedPreferences backgroundPrefs;

    private RelativeLayout contentLayout;

    private String backgroundColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // This must come after setSupportActionBar, because before that call getSupportActionBar
        // returns null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentLayout = (RelativeLayout) findViewById(R.id.content_help);

        // The preference file and its entry are both named by the same string resource, matching
        // how the about screen reads the colour.
        backgroundPrefs = getSharedPreferences(getResources()
                .getString(R.string.preference_background), Context.MODE_PRIVATE);
        // Defaults to the empty string when nothing is stored, which leads to the gray branch.
        backgroundColor = backgroundPrefs.getString(getResources()
                .getString(R.string.preference_background), "");

        // The stored string is compared in order against seven colour names, and each match sets a
        // matching action bar colour and background drawable.
        if (backgroundColor.equals(getResources().getString(R.string.back_color_red))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarRed)));
            contentLayout.setBackgroundResource(R.drawable.back_red);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_pink))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPink)));
            contentLayout.setBackgroundResource(R.drawable.back_pink);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_purple))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPurple)));
            contentLayout.setBackgroundResource(R.drawable.back_purple);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_blue))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBlue)));
            contentLayout.setBackgroundResource(R.drawable.back_blue);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_green))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGreen)));
            contentLayout.setBackgroundResource(R.drawable.back_green);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_orange))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarOrange)));
            contentLayout.setBackgroundResource(R.drawable.back_orange);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_brown))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBrown)));
            contentLayout.setBackgroundResource(R.drawable.back_brown);
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGray)));
            contentLayout.setBackgroundResource(R.drawable.back_gray);
        }
    }

    /**
     * The View parameter is not read; this public single-View signature is what android:onClick
     * handlers in a layout require.
     */
    public void viewLearnMore(View view) {
        // startActivity throws ActivityNotFoundException if no app can view the parsed URI, and
        // this method does not catch it.
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.learn_more_url)));
        startActivity(browseIntent);
    }
}
