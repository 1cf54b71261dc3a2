/*
 * Shows the saved weather forecast for one of five location slots, picked by the string extra
 * "location" ("1" to "5"), and lets the user delete that slot. onCreate reads the background,
 * date-format and temperature-unit settings, colours the action bar and layout, then loads the
 * slot's location and forecast strings. Each setting lives in its own SharedPreferences file whose
 * name is also its only key. lastSegment turns the stored location into the city label and
 * showForecast fills up to five day rows. The remove button shifts every later slot down by one
 * through repeated removeLocation calls in ascending order, clears slot 5 and closes the screen.
 */
package com.dorvelia.weatherforecast;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowLocationActivity extends AppCompatActivity {

    private RelativeLayout relativeLayout;
    private SharedPreferences backgroundPrefs;
    private SharedPreferences dateFormatPrefs;
    private SharedPreferences tempUnitPrefs;
    /**
     * The three display settings are read only once, in onCreate, so a setting changed while this
     * screen is open shows only after the activity is recreated.
     */
    private String bg;
    private String dateFormat;
    private String tempUnit;
    private SharedPreferences locationPrefs;
    /**
     * Slot number as a string from the intent extra; the click listener reads it again later to
     * decide which slots to shift.
     */
    private String locationNumber;
    private String location;
    private SharedPreferences weatherPrefs;
    /**
     * Packed forecast text of the chosen slot, parsed by showForecast; it stays null when the slot
     * number is not one of "1" to "5".
     */
    private String weather;
    private Button removeButton;
    private TextView cityText;
    private TextView dateText1;
    private TextView dateText2;
    private TextView dateText3;
    private TextView dateText4;
    private TextView dateText5;
    private TextView maxText1;
    private TextView maxText2;
    private TextView maxText3;
    private TextView maxText4;
    private TextView maxText5;
    private TextView minText1;
    private TextView minText2;
    private TextView minText3;
    private TextView minText4;
    private TextView minText5;
    private ImageView iconImage1;
    private ImageView iconImage2;
    private ImageView iconImage3;
    private ImageView iconImage4;
    private ImageView iconImage5;

    /**
     * Splits the stored location on commas and returns the last piece, trimmed, so "a, b, c" gives
     * "c" and "a" gives "a". An empty string splits into one empty field and yields "".
     */
    private String lastSegment(String stored) {
        String loc = "";
        String[] fields = stored.split(",");
        if (fields.length == 1) {
            loc = fields[0];
        } else if (fields.length == 2) {
            loc = fields[1];
        } else if (fields.length == 3) {
            loc = fields[2];
        }
        return loc.trim();
    }

    // Copies the location, update time and forecast of slot k + 1 into slot k; any other k clears slot 5.
    private void removeLocation(int k) {
        // One editor variable serves every branch: the last value each branch puts (the weather
        // copy, or the slot 5 weather clear) is written only by the shared commit after the if
        // chain.
        SharedPreferences.Editor editor;
        String s;
        // Example: removing slot 2 while slots hold A, B, C, D, E runs k = 2, 3, 4 and then 5,
        // giving A, C, D, E and an empty slot 5. Each step reads slot k + 1 before a later step
        // overwrites it.
        if (k == 1) {
            SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_location1), MODE_PRIVATE);
            // The default "" means that if slot k + 1 was never saved, slot k becomes empty rather
            // than keeping its old value.
            s = getSharedPreferences(getResources().getString(R.string.preference_location2), MODE_PRIVATE).getString(getResources().getString(R.string.preference_location2), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_location1), s);
            editor.commit();
            // The update-time values are shifted along with location and weather so every slot
            // keeps its own three values together, though this screen never displays them.
            sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_updated1), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_updated2), MODE_PRIVATE).getString(getResources().getString(R.string.preference_updated2), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_updated1), s);
            editor.commit();
            sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_weather1), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_weather2), MODE_PRIVATE).getString(getResources().getString(R.string.preference_weather2), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_weather1), s);
        } else if (k == 2) {
            SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_location2), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_location3), MODE_PRIVATE).getString(getResources().getString(R.string.preference_location3), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_location2), s);
            editor.commit();
            sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_updated2), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_updated3), MODE_PRIVATE).getString(getResources().getString(R.string.preference_updated3), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_updated2), s);
            editor.commit();
            sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_weather2), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_weather3), MODE_PRIVATE).getString(getResources().getString(R.string.preference_weather3), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_weather2), s);
        } else if (k == 3) {
            SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_location3), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_location4), MODE_PRIVATE).getString(getResources().getString(R.string.preference_location4), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_location3), s);
            editor.commit();
            sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_updated3), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_updated4), MODE_PRIVATE).getString(getResources().getString(R.string.preference_updated4), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_updated3), s);
            editor.commit();
            sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_weather3), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_weather4), MODE_PRIVATE).getString(getResources().getString(R.string.preference_weather4), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_weather3), s);
        } else if (k == 4) {
            SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_location4), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_location5), MODE_PRIVATE).getString(getResources().getString(R.string.preference_location5), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_location4), s);
            editor.commit();
            sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_updated4), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_updated5), MODE_PRIVATE).getString(getResources().getString(R.string.preference_updated5), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_updated4), s);
            editor.commit();
            sharedPreferences = getSharedPreferences(getResources().getString(R.string.preference_weather4), MODE_PRIVATE);
            s = getSharedPreferences(getResources().getString(R.string.preference_weather5), MODE_PRIVATE).getString(getResources().getString(R.string.preference_weather5), "");
            editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.preference_weather4), s);
        } else {
            // Reached with k = 5 (or any value outside 1 to 4): slot 5 is emptied, because after
            // the shift its content already sits in slot 4.
            editor = getSharedPreferences(getResources().getString(R.string.preference_location5), MODE_PRIVATE).edit();
            editor.putString(getResources().getString(R.string.preference_location5), "");
            editor.commit();
            editor = getSharedPreferences(getResources().getString(R.string.preference_updated5), MODE_PRIVATE).edit();
            editor.putString(getResources().getString(R.string.preference_updated5), "");
            editor.commit();
            editor = getSharedPreferences(getResources().getString(R.string.preference_weather5), MODE_PRIVATE).edit();
            editor.putString(getResources().getString(R.string.preference_weather5), "");
        }

        // Writes the pending weather value of whichever branch ran; commit() is synchronous, so
        // the slot files are updated before finish() closes the screen.
        editor.commit();
    }

    // The stored forecast holds six ';'-separated fields per day: date, icon, two Celsius and two Fahrenheit temperatures.
    private void showForecast() {

        // Stored dates are parsed with this fixed pattern and then re-rendered with the user's
        // chosen pattern held in dateFormat.
        String oldFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(oldFormat);
        DateFormat df = new SimpleDateFormat(dateFormat);

        // An empty slot leaves every day row at its layout default.
        if (weather.length() > 0) {
            String[] s = weather.split(";");
            // Day n uses fields 6(n-1) to 6(n-1)+5 and is drawn only if the array is long enough
            // to hold all six. Example: 14 fields fill days 1 and 2 (14 >= 12), skip day 3 (14 <
            // 18) and ignore the two extra fields.
            if (s.length >= 6) {
                String date = s[0];
                // If the date does not match yyyy-MM-dd the exception is swallowed and the raw
                // stored text is shown instead.
                try {
                    Date d = sdf.parse(date);
                    date = df.format(d);
                } catch (Exception e) {
                }
                dateText1.setText(date);
                // The drawable name is the icon_color prefix plus the stored icon code, resolved
                // at run time by getIdentifier, which returns 0 when no drawable of that name
                // exists.
                String drawableType = getResources().getString(R.string.icon_drawable);
                String iName = getResources().getString(R.string.icon_color) + s[1];
                int identifier = getResources().getIdentifier(iName, drawableType, getPackageName());
                iconImage1.setImageResource(identifier);
                String minTemp;
                String maxTemp;
                // Only the exact value "C" picks the Celsius pair; any other value, including the
                // "" default when the setting was never saved, shows Fahrenheit. In each pair the
                // first field is shown as the minimum and the second as the maximum.
                if (tempUnit.equals("C")) {
                    minTemp = s[2] + "°C";
                    maxTemp = s[3] + "°" + "C";
                } else {
                    minTemp = s[4] + "°F";
                    maxTemp = s[5] + "°" + "F";
                }
                maxText1.setText(maxTemp);
                minText1.setText(minTemp);
            }
            // Day 2 repeats the day 1 steps with every index moved up by six: date 6, icon 7,
            // Celsius 8 and 9, Fahrenheit 10 and 11.
            if (s.length >= 12) {
                String date = s[6];
                try {
                    Date d = sdf.parse(date);
                    date = df.format(d);
                } catch (Exception e) {
                }
                dateText2.setText(date);
                String drawableType = getResources().getString(R.string.icon_drawable);
                String iName = getResources().getString(R.string.icon_color) + s[7];
                int identifier = getResources().getIdentifier(iName, drawableType, getPackageName());
                iconImage2.setImageResource(identifier);
                String minTemp;
                String maxTemp;
                if (tempUnit.equals("C")) {
                    minTemp = s[8] + "°C";
                    maxTemp = s[9] + "°" + "C";
                } else {
                    minTemp = s[10] + "°F";
                    maxTemp = s[11] + "°" + "F";
                }
                maxText2.setText(maxTemp);
                minText2.setText(minTemp);
            }
            // Day 3 uses fields 12 to 17, so the forecast needs at least 18 fields.
            if (s.length >= 18) {
                String date = s[12];
                try {
                    Date d = sdf.parse(date);
                    date = df.format(d);
                } catch (Exception e) {
                }
                dateText3.setText(date);
                String drawableType = getResources().getString(R.string.icon_drawable);
                String iName = getResources().getString(R.string.icon_color) + s[13];
                int identifier = getResources().getIdentifier(iName, drawableType, getPackageName());
                iconImage3.setImageResource(identifier);
                String minTemp;
                String maxTemp;
                if (tempUnit.equals("C")) {
                    minTemp = s[14] + "°C";
                    maxTemp = s[15] + "°" + "C";
                } else {
                    minTemp = s[16] + "°F";
                    maxTemp = s[17] + "°" + "F";
                }
                maxText3.setText(maxTemp);
                minText3.setText(minTemp);
            }
            // Day 4 uses fields 18 to 23 and needs at least 24 fields.
            if (s.length >= 24) {
                String date = s[18];
                try {
                    Date d = sdf.parse(date);
                    date = df.format(d);
                } catch (Exception e) {
                }
                dateText4.setText(date);
                String drawableType = getResources().getString(R.string.icon_drawable);
                String iName = getResources().getString(R.string.icon_color) + s[19];
                int identifier = getResources().getIdentifier(iName, drawableType, getPackageName());
                iconImage4.setImageResource(identifier);
                String minTemp;
                String maxTemp;
                if (tempUnit.equals("C")) {
                    minTemp = s[20] + "°C";
                    maxTemp = s[21] + "°" + "C";
                } else {
                    minTemp = s[22] + "°F";
                    maxTemp = s[23] + "°" + "F";
                }
                maxText4.setText(maxTemp);
                minText4.setText(minTemp);
            }
            // Day 5 uses fields 24 to 29; any fields past index 29 are ignored because only five
            // rows exist.
            if (s.length >= 30) {
                String date = s[24];
                try {
                    Date d = sdf.parse(date);
                    date = df.format(d);
                } catch (Exception e) {
                }
                dateText5.setText(date);
                String drawableType = getResources().getString(R.string.icon_drawable);
                String iName = getResources().getString(R.string.icon_color) + s[25];
                int identifier = getResources().getIdentifier(iName, drawableType, getPackageName());
                iconImage5.setImageResource(identifier);
                String minTemp;
                String maxTemp;
                if (tempUnit.equals("C")) {
                    minTemp = s[26] + "°C";
                    maxTemp = s[27] + "°" + "C";
                } else {
                    minTemp = s[28] + "°F";
                    maxTemp = s[29] + "°" + "F";
                }
                maxText5.setText(maxTemp);
                minText5.setText(minTemp);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_location);
        // The toolbar must be installed as the support action bar before getSupportActionBar() is
        // called, or that call has no bar to return and the colour settings below would fail.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Enables the up arrow in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // When the activity is started with no extras, locationNumber stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            locationNumber = (String) extras.get("location");
        }

        relativeLayout = (RelativeLayout) findViewById(R.id.content_show_location);
        cityText = (TextView) findViewById(R.id.text_city);
        dateText1 = (TextView) findViewById(R.id.text_date1);
        dateText2 = (TextView) findViewById(R.id.text_date2);
        dateText3 = (TextView) findViewById(R.id.text_date3);
        dateText4 = (TextView) findViewById(R.id.text_date4);
        dateText5 = (TextView) findViewById(R.id.text_date5);
        maxText1 = (TextView) findViewById(R.id.text_max1);
        maxText2 = (TextView) findViewById(R.id.text_max2);
        maxText3 = (TextView) findViewById(R.id.text_max3);
        maxText4 = (TextView) findViewById(R.id.text_max4);
        maxText5 = (TextView) findViewById(R.id.text_max5);
        minText1 = (TextView) findViewById(R.id.text_min1);
        minText2 = (TextView) findViewById(R.id.text_min2);
        minText3 = (TextView) findViewById(R.id.text_min3);
        minText4 = (TextView) findViewById(R.id.text_min4);
        minText5 = (TextView) findViewById(R.id.text_min5);
        iconImage1 = (ImageView) findViewById(R.id.image_icon1);
        iconImage2 = (ImageView) findViewById(R.id.image_icon2);
        iconImage3 = (ImageView) findViewById(R.id.image_icon3);
        iconImage4 = (ImageView) findViewById(R.id.image_icon4);
        iconImage5 = (ImageView) findViewById(R.id.image_icon5);
        removeButton = (Button) findViewById(R.id.button_remove_location);
        // Cleared when the slot number is not recognised, which skips the city label, forecast and
        // remove handler below.
        boolean showLocation = true;
        backgroundPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_background), MODE_PRIVATE);
        dateFormatPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_date_format), MODE_PRIVATE);
        tempUnitPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_temperature_unit), MODE_PRIVATE);
        // Each setting defaults to "" when never saved; an empty background falls through to gray
        // and an empty unit to Fahrenheit.
        bg = backgroundPrefs.getString(getResources().getString(R.string.preference_background), "");
        dateFormat = dateFormatPrefs.getString(getResources().getString(R.string.preference_date_format), "");
        tempUnit = tempUnitPrefs.getString(getResources().getString(R.string.preference_temperature_unit), "");
        // Each known colour name pairs one action-bar colour with the matching background
        // drawable.
        if (bg.equals(getResources().getString(R.string.back_color_red))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarRed)));
            relativeLayout.setBackgroundResource(R.drawable.back_red);
        } else if (bg.equals(getResources().getString(R.string.back_color_pink))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPink)));
            relativeLayout.setBackgroundResource(R.drawable.back_pink);
        } else if (bg.equals(getResources().getString(R.string.back_color_purple))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPurple)));
            relativeLayout.setBackgroundResource(R.drawable.back_purple);
        } else if (bg.equals(getResources().getString(R.string.back_color_blue))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBlue)));
            relativeLayout.setBackgroundResource(R.drawable.back_blue);
        } else if (bg.equals(getResources().getString(R.string.back_color_green))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGreen)));
            relativeLayout.setBackgroundResource(R.drawable.back_green);
        } else if (bg.equals(getResources().getString(R.string.back_color_orange))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarOrange)));
            relativeLayout.setBackgroundResource(R.drawable.back_orange);
        } else if (bg.equals(getResources().getString(R.string.back_color_brown))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBrown)));
            relativeLayout.setBackgroundResource(R.drawable.back_brown);
        } else {
            // Any unrecognised background value, including the empty default, gets the gray theme.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGray)));
            relativeLayout.setBackgroundResource(R.drawable.back_gray);
        }

        // Picks the location and weather preference files for the requested slot; both values
        // default to "" when the slot was never filled.
        if (locationNumber.equals("1")) {
            locationPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_location1), MODE_PRIVATE);
            location = locationPrefs.getString(getResources().getString(R.string.preference_location1), "");
            weatherPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_weather1), MODE_PRIVATE);
            weather = weatherPrefs.getString(getResources().getString(R.string.preference_weather1), "");
        } else if (locationNumber.equals("2")) {
            locationPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_location2), MODE_PRIVATE);
            location = locationPrefs.getString(getResources().getString(R.string.preference_location2), "");
            weatherPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_weather2), MODE_PRIVATE);
            weather = weatherPrefs.getString(getResources().getString(R.string.preference_weather2), "");
        } else if (locationNumber.equals("3")) {
            locationPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_location3), MODE_PRIVATE);
            location = locationPrefs.getString(getResources().getString(R.string.preference_location3), "");
            weatherPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_weather3), MODE_PRIVATE);
            weather = weatherPrefs.getString(getResources().getString(R.string.preference_weather3), "");
        } else if (locationNumber.equals("4")) {
            locationPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_location4), MODE_PRIVATE);
            location = locationPrefs.getString(getResources().getString(R.string.preference_location4), "");
            weatherPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_weather4), MODE_PRIVATE);
            weather = weatherPrefs.getString(getResources().getString(R.string.preference_weather4), "");
        } else if (locationNumber.equals("5")) {
            locationPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_location5), MODE_PRIVATE);
            location = locationPrefs.getString(getResources().getString(R.string.preference_location5), "");
            weatherPrefs = this.getSharedPreferences(getResources().getString(R.string.preference_weather5), MODE_PRIVATE);
            weather = weatherPrefs.getString(getResources().getString(R.string.preference_weather5), "");
        } else {
            // An unknown slot shows a dash and hides the remove button, because there is no slot
            // to delete.
            cityText.setText("-");
            removeButton.setVisibility(View.GONE);
            showLocation = false;
        }

        if (showLocation) {
            // Only the last comma-separated part of the stored location is shown as the city.
            String loc = lastSegment(location);
            cityText.setText(loc);
            showForecast();
            // The handler is attached only for a valid slot; it captures locationNumber through
            // the field, so it sees the same value that chose the displayed slot.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls run in ascending order so that each slot copies its successor before
                    // that successor is itself overwritten. Reversing the order for slot 3 would
                    // run k = 4 first, then copy the new slot 4 into slot 3, leaving the old slot
                    // 5 data in both.
                    if (locationNumber.equals("1")) {
                        removeLocation(1);
                        removeLocation(2);
                        removeLocation(3);
                        removeLocation(4);
                    } else if (locationNumber.equals("2")) {
                        removeLocation(2);
                        removeLocation(3);
                        removeLocation(4);
                    } else if (locationNumber.equals("3")) {
                        removeLocation(3);
                        removeLocation(4);
                    } else if (locationNumber.equals("4")) {
                        removeLocation(4);
                    }
                    // Runs for every valid slot; for slot 5 it is the only call and simply empties
                    // that slot.
                    removeLocation(5);
                    // Closes the screen after the stored slots have been rewritten.
                    finish();
                }
            });
        }
    }
}
