/*
 * Shows and stores display preferences: temperature unit, date format and background colour, read
 * along with the edition value. Each of the four values lives in its own SharedPreferences file,
 * keyed by the same resource string. onCreate reads the stored values and themes the screen
 * through applyBackground. It sets each control to its stored value before attaching the
 * listeners, which write a new choice straight back with commit. With edition "P", the date format
 * spinner is live and background choices are saved; otherwise the date spinner is disabled and a
 * background choice only recolours the open screen.
 */
package com.dorvelia.weatherforecast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings activity.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * "P" enables date format changes and background saving and hides the three edition texts; any
     * other value, including "", leaves them shown.
     */
    private String edition;
    /**
     * Stored colour name, replaced by gray's name when unset or unknown; the background listener
     * compares each selection with it to decide whether the choice is new.
     */
    private String background;
    private String dateFormat;
    private String temperatureUnit;
    private SharedPreferences editionPrefs;
    private SharedPreferences backgroundPrefs;
    private SharedPreferences dateFormatPrefs;
    private SharedPreferences temperaturePrefs;
    private boolean initializing;
    /**
     * Parallel lists, each filled with five entries in the same order: the label at index i stands
     * for the value at index i, and lookups cross between them by that index.
     */
    private List<String> dateFormatValues = new ArrayList<String>();
    private List<String> dateFormatLabels = new ArrayList<String>();
    /**
     * Eight colour names, red first and gray last; the spinner shows these strings directly, and
     * they also serve as stored values and as applyBackground keys.
     */
    private List<String> backgroundColors = new ArrayList<String>();
    private RelativeLayout contentLayout;
    private RadioGroup temperatureGroup;
    private RadioButton celsiusButton;
    private RadioButton fahrenheitButton;
    private Spinner dateFormatSpinner;
    private ArrayAdapter<String> dateFormatAdapter;
    private Spinner backgroundSpinner;
    private ArrayAdapter<String> backgroundAdapter;
    private TextView backgroundLabel;
    private TextView freeText;
    private TextView premiumText;
    private TextView learnMoreText;

    /**
     * Apply background to screen.
     *
     * @param backgroundColor
     *            Background color.
     */
    private void applyBackground(String backgroundColor) {

        // Compares the name with each colour resource in turn; the first match sets the action bar
        // colour and the layout drawable. Anything else, including gray's own name and "", falls
        // through to gray.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initializing = true;

        contentLayout = (RelativeLayout) findViewById(R.id.content_settings);
        temperatureGroup = (RadioGroup) findViewById(R.id.radio_temperature);
        celsiusButton = (RadioButton) findViewById(R.id.radio_celsius);
        fahrenheitButton = (RadioButton) findViewById(R.id.radio_fahrenheit);
        dateFormatSpinner = (Spinner) findViewById(R.id.spinner_date_format);
        backgroundSpinner = (Spinner) findViewById(R.id.spinner_background);
        backgroundLabel = (TextView) findViewById(R.id.label_background);
        freeText = (TextView) findViewById(R.id.settings_free);
        premiumText = (TextView) findViewById(R.id.about_premium);
        learnMoreText = (TextView) findViewById(R.id.about_learn_more);

        // Retrieve current user preferences.
        editionPrefs = getSharedPreferences(getResources().getString(R.string.preference_edition), MODE_PRIVATE);
        backgroundPrefs = getSharedPreferences(getResources().getString(R.string.preference_background), MODE_PRIVATE);
        dateFormatPrefs = getSharedPreferences(getResources().getString(R.string.preference_date_format), MODE_PRIVATE);
        temperaturePrefs = getSharedPreferences(getResources().getString(R.string.preference_temperature_unit), MODE_PRIVATE);
        edition = editionPrefs.getString(getResources().getString(R.string.preference_edition), "");
        background = backgroundPrefs.getString(getResources().getString(R.string.preference_background), "");
        dateFormat = dateFormatPrefs.getString(getResources().getString(R.string.preference_date_format), "");
        temperatureUnit = temperaturePrefs.getString(getResources().getString(R.string.preference_temperature_unit), "");

        // Apply selected background color.
        applyBackground(background);
        // Edition "P" replaces the background label text with settings_background and hides the
        // free, premium and learn-more texts.
        if (edition.equals("P")) {
            backgroundLabel.setText(getResources().getString(R.string.settings_background));
            freeText.setVisibility(View.GONE);
            premiumText.setVisibility(View.GONE);
            learnMoreText.setVisibility(View.GONE);
        }

        // Toggle selected temperature unit.
        if (temperatureUnit.equals("C") == true) {
            // Only "C" checks Celsius; "" or any other value checks Fahrenheit. The check is set
            // before the listener is attached, so this startup choice writes nothing.
            celsiusButton.setChecked(true);
        } else {
            fahrenheitButton.setChecked(true);
        }

        // Temperature unit change listener.
        temperatureGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                SharedPreferences.Editor editor;

                // If checkedId matches neither button, as with the -1 a RadioGroup reports when
                // cleared, temperatureUnit keeps its old value and that value is written again.
                switch (checkedId) {
                    case R.id.radio_celsius:
                        temperatureUnit = "C";
                        break;
                    case R.id.radio_fahrenheit:
                        temperatureUnit = "F";
                        break;

                }
                editor = temperaturePrefs.edit();
                editor.putString(getResources().getString(R.string.preference_temperature_unit), temperatureUnit);
                editor.commit();
            }
        });

        // Initialize date format drop-down.
        dateFormatValues.add(getResources().getString(R.string.date_format_1));
        dateFormatValues.add(getResources().getString(R.string.date_format_2));
        dateFormatValues.add(getResources().getString(R.string.date_format_3));
        dateFormatValues.add(getResources().getString(R.string.date_format_4));
        dateFormatValues.add(getResources().getString(R.string.date_format_5));
        dateFormatLabels.add(getResources().getString(R.string.date_format_string_1));
        dateFormatLabels.add(getResources().getString(R.string.date_format_string_2));
        dateFormatLabels.add(getResources().getString(R.string.date_format_string_3));
        dateFormatLabels.add(getResources().getString(R.string.date_format_string_4));
        dateFormatLabels.add(getResources().getString(R.string.date_format_string_5));
        dateFormatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dateFormatLabels);
        dateFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateFormatSpinner.setAdapter(dateFormatAdapter);
        // indexOf compares against the value strings; a stored format outside the five, or "",
        // gives -1, and the spinner stays on its default first entry.
        int dateFormatIndex = dateFormatValues.indexOf(dateFormat);
        if (dateFormatIndex >= 0) {
            dateFormatSpinner.setSelection(dateFormatIndex);
        }

        if (edition.equals("P") == true) {

            // A Spinner also reports its current selection once after layout, so with no stored
            // format this listener saves the first entry's value when the screen opens.
            dateFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                    String selectedItem;
                    int index;
                    SharedPreferences.Editor editor;

                    selectedItem = adapter.getItemAtPosition(position).toString();
                    // Maps the shown label back to its value by position; for example, the third
                    // label (index 2) stores the date_format_3 value.
                    index = dateFormatLabels.indexOf(selectedItem);
                    if (index >= 0) {

                        dateFormat = dateFormatValues.get(index);
                        editor = dateFormatPrefs.edit();
                        editor.putString(getResources().getString(R.string.preference_date_format), dateFormat);
                        editor.commit();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {

                }
            });
        } else {
            // Without edition "P" no listener is attached, so the stored date format can't change
            // from this screen.
            dateFormatSpinner.setEnabled(false);
        }

        // Initialize background color spinner.
        backgroundColors.add(getResources().getString(R.string.back_color_red));
        backgroundColors.add(getResources().getString(R.string.back_color_pink));
        backgroundColors.add(getResources().getString(R.string.back_color_purple));
        backgroundColors.add(getResources().getString(R.string.back_color_blue));
        backgroundColors.add(getResources().getString(R.string.back_color_green));
        backgroundColors.add(getResources().getString(R.string.back_color_orange));
        backgroundColors.add(getResources().getString(R.string.back_color_brown));
        backgroundColors.add(getResources().getString(R.string.back_color_gray));
        // The adapter shows the raw colour names, so the spinner position matches the index in
        // backgroundColors.
        backgroundAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, backgroundColors);
        backgroundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        backgroundSpinner.setAdapter(backgroundAdapter);
        // An unset or unknown background is shown gray, so the spinner rests on gray too.
        int backgroundIndex = backgroundColors.indexOf(background);
        if (backgroundIndex >= 0) {
            backgroundSpinner.setSelection(backgroundIndex);
        } else {
            // Example: a stored "" gives index -1, so background becomes gray's name and the
            // spinner rests on index 7, the last entry.
            background = getResources().getString(R.string.back_color_gray);
            backgroundSpinner.setSelection(backgroundColors.indexOf(background));
        }

        // Handle background selection changes.
        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                String selectedColor;
                SharedPreferences.Editor editor;

                // Get newly selected background color.
                selectedColor = adapter.getItemAtPosition(position).toString();

                // Apply selected background, the current one too, so that it ends a preview.
                applyBackground(selectedColor);
                // Skips a selection equal to the current background, so a re-reported current item
                // stores nothing.
                if (background.equals(selectedColor) == false) {
                    // For other editions nothing is stored and background keeps its old value, so
                    // any screen that later reads the preference still gets the old colour.
                    if (edition.equals("P") == true) {
                        // Save background color to preferences for premium edition.
                        background = selectedColor;
                        // commit writes synchronously, so the new colour is on disk before the
                        // listener returns.
                        editor = backgroundPrefs.edit();
                        editor.putString(getResources().getString(R.string.preference_background), background);
                        editor.commit();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });
        initializing = false;
    }

    /**
     * View premium information webpage.
     *
     * @param view
     *            View object.
     */
    public void viewLearnMore(View view) {

        // Opens learn_more_url in whatever app handles ACTION_VIEW for it; startActivity throws
        // ActivityNotFoundException when no app does.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.learn_more_url)));
        startActivity(viewIntent);
    }
}
