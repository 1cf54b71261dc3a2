/*
 * Shows an about screen that takes its toolbar colour and content background from a stored colour
 * choice, fills in version and date text from string resources, and changes the edition labels
 * according to a stored edition flag. All of this runs once in onCreate. It reads two
 * SharedPreferences files, and each one uses the same string resource for its file name and its
 * key. viewLearnMore handles clicks by passing a URL from resources to whatever app can view it.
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
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    /**
     * Each preference file is opened under the name of its own key, so the file and the entry
     * inside it share one string resource.
     */
    private SharedPreferences backgroundPrefs;
    private SharedPreferences editionPrefs;

    private RelativeLayout contentLayout;

    private TextView editionText;
    private TextView premiumText;
    private TextView learnMoreText;

    private String backgroundColor;
    private String edition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar after setSupportActionBar above; called
        // earlier it would return null and this line and the colour branches would fail.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentLayout = (RelativeLayout) findViewById(R.id.content_about);

        backgroundPrefs = getSharedPreferences(getResources()
                .getString(R.string.preference_background), Context.MODE_PRIVATE);
        // A missing entry yields the empty string, which matches no colour name and falls through
        // to the gray theme below.
        backgroundColor = backgroundPrefs.getString(getResources()
                .getString(R.string.preference_background), "");

        // Each branch pairs an action bar colour with the content background drawable of the same
        // hue, so the two always change together; the first stored value that matches a colour
        // name wins.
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

        // Joins the label and the version with one space, for example a label of "Version" and a
        // version of "X" give "Version X".
        String versionStr = getResources().getString(R.string.about_version)
                + " " + getResources().getString(R.string.app_version);
        TextView versionText = (TextView) findViewById(R.id.about_version);
        versionText.setText(versionStr);

        String dateStr = getResources().getString(R.string.app_date);
        TextView dateText = (TextView) findViewById(R.id.about_date);
        dateText.setText(dateStr);

        editionPrefs = getSharedPreferences(getResources()
                .getString(R.string.preference_edition), Context.MODE_PRIVATE);
        // With no stored edition this reads the empty string, which takes the free-edition branch
        // below.
        edition = editionPrefs.getString(getResources()
                .getString(R.string.preference_edition), "");

        editionText = (TextView) findViewById(R.id.about_edition);
        premiumText = (TextView) findViewById(R.id.about_premium);
        learnMoreText = (TextView) findViewById(R.id.about_learn_more);

        // "P" marks the premium edition, which hides the upgrade hints
        if (edition.equals("P")) {
            editionText.setText(getResources().getString(R.string.about_premium_version));
            premiumText.setVisibility(View.GONE);
            learnMoreText.setVisibility(View.GONE);
        }
        else {
            editionText.setText(getResources().getString(R.string.about_free_version));
        }
    }

    /**
     * The View argument is unused; a public method taking a single View is the signature that a
     * layout's android:onClick attribute requires.
     */
    public void viewLearnMore(View view) {
        // If no installed app can handle ACTION_VIEW for this URI, startActivity throws
        // ActivityNotFoundException, and nothing here catches it.
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.learn_more_url)));
        startActivity(browseIntent);
    }
}
