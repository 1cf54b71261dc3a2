/*
 * Lets the user choose a new location from a list fetched from a server and stores it in one of
 * five ordered preference slots. onCreate reads the edition, uuid, email, background and five
 * location slots, applies the colour theme, and stops early when the slot limit is reached.
 * Otherwise it checks connectivity and starts FetchLocationsTask. That task's background request
 * returns either the raw reply or a string starting with the connect_error text, and
 * parseLocations turns the reply into the autocomplete list. The save button accepts only an exact
 * entry from that list that is not already stored. It inserts the entry so the slots stay ordered
 * by their last comma-separated segment, moving later slots up with shiftLocationSlot, and then
 * closes the activity.
 */
package com.dorvelia.weatherforecast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each stored value lives in its own SharedPreferences file, and the file name and the key inside
 * it come from the same string resource.
 */
public class AddLocationActivity extends AppCompatActivity {
    /**
     * These view references are bound once in onCreate and are read later by the save listener and
     * by the fetch task's main-thread callbacks.
     */
    private RelativeLayout contentLayout;
    private TextView messageLabel;
    private TextView suggestLabel;
    private ProgressBar progressBar;
    private AutoCompleteTextView locationInput;
    private Button saveButton;
    private TextView premiumText;
    private TextView learnMoreText;

    /**
     * Only the backgroundPrefs handle and the location handles are written to; the others are used
     * just to read their value once in onCreate.
     */
    private SharedPreferences editionPrefs;
    private SharedPreferences uuidPrefs;
    private SharedPreferences emailPrefs;
    private SharedPreferences backgroundPrefs;
    private SharedPreferences location1Prefs;
    private SharedPreferences location2Prefs;
    private SharedPreferences location3Prefs;
    private SharedPreferences location4Prefs;
    private SharedPreferences location5Prefs;

    /**
     * These are in-memory copies read in onCreate. When a location is saved, only the field of the
     * slot that receives it is updated; slots moved by shiftLocationSlot change on disk only, and
     * the activity finishes right after.
     */
    private String edition;
    private String uuid;
    private String email;
    private String background;
    private String location1;
    private String location2;
    private String location3;
    private String location4;
    private String location5;

    /**
     * Holds the entries parsed from the server reply. The adapter wraps this same list, and the
     * save listener accepts only a string that is exactly one of its members.
     */
    private List<String> locations = new ArrayList<String>();
    private ArrayAdapter<String> locationAdapter;
    /**
     * Counts the non-empty entries added by the latest parse, and is used only to decide whether
     * saving and autocomplete get enabled.
     */
    private int locationCount;

    /**
     * Opens the address in the learn_more_url resource with any app that handles ACTION_VIEW for
     * it; startActivity throws ActivityNotFoundException if no app does.
     */
    public void viewLearnMore(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().
                getString(R.string.learn_more_url)));

        startActivity(intent);
    }

    /**
     * Works like viewLearnMore, but uses the contact_us_url resource.
     */
    public void contactUs(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().
                getString(R.string.contact_us_url)));

        startActivity(intent);
    }

    /**
     * A slot counts as filled only when its value is longer than one character, so an empty slot
     * holding "" is skipped. The match is exact and case-sensitive, so "lyon, France" is not a
     * duplicate of "Lyon, France".
     */
    private boolean isDuplicate(String item) {
        if (location1.length() > 1) {
            if (location1.equals(item))
                return true;
        }

        if (location2.length() > 1) {
            if (location2.equals(item))
                return true;
        }

        if (location3.length() > 1) {
            if (location3.equals(item))
                return true;
        }

        if (location4.length() > 1) {
            if (location4.equals(item))
                return true;
        }

        if (location5.length() > 1) {
            if (location5.equals(item))
                return true;
        }

        return false;
    }

    // Moves the stored location, update time and weather of a slot into the next slot
    // and clears the update time and weather of the original slot.
    private void shiftLocationSlot(int item) {
        SharedPreferences prefs1;
        SharedPreferences.Editor editor1;
        SharedPreferences prefs2;
        SharedPreferences weatherPrefs1;
        SharedPreferences.Editor weatherEditor1;
        String value;

        // Each branch copies slot n into slot n+1 for three pairs of files: location, updated and
        // weather. The location of slot n is not cleared, because the caller always overwrites it
        // next, either with the new location or with slot n-1 moved up by the next shift.
        if (item == 1) {
            prefs1 = getSharedPreferences(getResources().getString(R.string.preference_location1), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_location2), MODE_PRIVATE);
            value = prefs1.getString(getResources().getString(R.string.preference_location1), "");
            editor1 = prefs2.edit();
            editor1.putString(getResources().getString(R.string.preference_location2), value);
            editor1.commit();
            // The update time is copied to the next slot before the source is blanked; blanking
            // first would copy an empty string.
            prefs1 = getSharedPreferences(getResources().getString(R.string.preference_updated1), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_updated2), MODE_PRIVATE);
            value = prefs1.getString(getResources().getString(R.string.preference_updated1), "");
            editor1 = prefs2.edit();
            editor1.putString(getResources().getString(R.string.preference_updated2), value);
            editor1.commit();
            editor1 = prefs1.edit();
            editor1.putString(getResources().getString(R.string.preference_updated1), "");
            editor1.commit();
            weatherPrefs1 = getSharedPreferences(getResources().getString(R.string.preference_weather1), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_weather2), MODE_PRIVATE);
            value = weatherPrefs1.getString(getResources().getString(R.string.preference_weather1), "");
            weatherEditor1 = prefs2.edit();
            weatherEditor1.putString(getResources().getString(R.string.preference_weather2), value);
            weatherEditor1.commit();
            weatherEditor1 = weatherPrefs1.edit();
            // This clear of weather slot n is only staged on the editor; the shared commit after
            // the if chain writes it.
            weatherEditor1.putString(getResources().getString(R.string.preference_weather1), "");
        } else if (item == 2) {
            prefs1 = getSharedPreferences(getResources().getString(R.string.preference_location2), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_location3), MODE_PRIVATE);
            value = prefs1.getString(getResources().getString(R.string.preference_location2), "");
            editor1 = prefs2.edit();
            editor1.putString(getResources().getString(R.string.preference_location3), value);
            editor1.commit();
            prefs1 = getSharedPreferences(getResources().getString(R.string.preference_updated2), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_updated3), MODE_PRIVATE);
            value = prefs1.getString(getResources().getString(R.string.preference_updated2), "");
            editor1 = prefs2.edit();
            editor1.putString(getResources().getString(R.string.preference_updated3), value);
            editor1.commit();
            editor1 = prefs1.edit();
            editor1.putString(getResources().getString(R.string.preference_updated2), "");
            editor1.commit();
            weatherPrefs1 = getSharedPreferences(getResources().getString(R.string.preference_weather2), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_weather3), MODE_PRIVATE);
            value = weatherPrefs1.getString(getResources().getString(R.string.preference_weather2), "");
            weatherEditor1 = prefs2.edit();
            weatherEditor1.putString(getResources().getString(R.string.preference_weather3), value);
            weatherEditor1.commit();
            weatherEditor1 = weatherPrefs1.edit();
            weatherEditor1.putString(getResources().getString(R.string.preference_weather2), "");
        } else if (item == 3) {
            prefs1 = getSharedPreferences(getResources().getString(R.string.preference_location3), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_location4), MODE_PRIVATE);
            value = prefs1.getString(getResources().getString(R.string.preference_location3), "");
            editor1 = prefs2.edit();
            editor1.putString(getResources().getString(R.string.preference_location4), value);
            editor1.commit();
            prefs1 = getSharedPreferences(getResources().getString(R.string.preference_updated3), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_updated4), MODE_PRIVATE);
            value = prefs1.getString(getResources().getString(R.string.preference_updated3), "");
            editor1 = prefs2.edit();
            editor1.putString(getResources().getString(R.string.preference_updated4), value);
            editor1.commit();
            editor1 = prefs1.edit();
            editor1.putString(getResources().getString(R.string.preference_updated3), "");
            editor1.commit();
            weatherPrefs1 = getSharedPreferences(getResources().getString(R.string.preference_weather3), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_weather4), MODE_PRIVATE);
            value = weatherPrefs1.getString(getResources().getString(R.string.preference_weather3), "");
            weatherEditor1 = prefs2.edit();
            weatherEditor1.putString(getResources().getString(R.string.preference_weather4), value);
            weatherEditor1.commit();
            weatherEditor1 = weatherPrefs1.edit();
            weatherEditor1.putString(getResources().getString(R.string.preference_weather3), "");
        } else if (item == 4) {
            prefs1 = getSharedPreferences(getResources().getString(R.string.preference_location4), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_location5), MODE_PRIVATE);
            value = prefs1.getString(getResources().getString(R.string.preference_location4), "");
            editor1 = prefs2.edit();
            editor1.putString(getResources().getString(R.string.preference_location5), value);
            editor1.commit();
            prefs1 = getSharedPreferences(getResources().getString(R.string.preference_updated4), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_updated5), MODE_PRIVATE);
            value = prefs1.getString(getResources().getString(R.string.preference_updated4), "");
            editor1 = prefs2.edit();
            editor1.putString(getResources().getString(R.string.preference_updated5), value);
            editor1.commit();
            editor1 = prefs1.edit();
            editor1.putString(getResources().getString(R.string.preference_updated4), "");
            editor1.commit();
            weatherPrefs1 = getSharedPreferences(getResources().getString(R.string.preference_weather4), MODE_PRIVATE);
            prefs2 = getSharedPreferences(getResources().getString(R.string.preference_weather5), MODE_PRIVATE);
            value = weatherPrefs1.getString(getResources().getString(R.string.preference_weather4), "");
            weatherEditor1 = prefs2.edit();
            weatherEditor1.putString(getResources().getString(R.string.preference_weather5), value);
            weatherEditor1.commit();
            weatherEditor1 = weatherPrefs1.edit();
            weatherEditor1.putString(getResources().getString(R.string.preference_weather4), "");
        } else {
            // Any item outside 1 to 4 changes nothing. Slot 5 has no slot after it, and returning
            // here also skips the final commit, whose editor would be unset.
            return;
        }

        // Commits the pending clear of the source weather entry staged by whichever branch ran.
        weatherEditor1.commit();
    }

    /**
     * Returns the last comma-separated part, trimmed, for inputs with up to three parts. "Paris,
     * Ile-de-France, France" gives "France". Input with four or more parts, such as "a,b,c,d",
     * leaves segment as "" and sorts before any non-empty segment. Java's split drops trailing
     * empty parts, so "Lyon," gives "Lyon".
     */
    private String getLastSegment(String item) {
        String segment = "";
        String[] arguments = item.split(",");

        if (arguments.length == 1) {
            segment = arguments[0];
        } else if (arguments.length == 2) {
            segment = arguments[1];
        } else if (arguments.length == 3) {
            segment = arguments[2];
        }
        // Trimming drops the space after the comma, so "Lyon, France" yields "France" rather than
        // " France", and segments compare as the user sees them.
        segment = segment.trim();

        return segment;
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which the null check covers.
     * Without a connection the list is never fetched, so the save button stays disabled for this
     * activity instance.
     */
    private void loadLocations() {
        ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        if ((info != null) && (info.isConnected()))
            new FetchLocationsTask().execute();
        else {
            saveButton.setEnabled(false);

            Snackbar
                .make(findViewById(R.id.content_add_location), getResources().
                        getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is not null here, because setSupportActionBar has just installed the
        // toolbar as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentLayout = (RelativeLayout)findViewById(R.id.content_add_location);
        messageLabel = (TextView)findViewById(R.id.label_message);
        suggestLabel = (TextView)findViewById(R.id.label_suggest);
        progressBar = (ProgressBar)findViewById(R.id.progressBar_location);
        locationInput = (AutoCompleteTextView)findViewById(R.id.autocomplete_location);
        saveButton = (Button)findViewById(R.id.button_save);
        premiumText = (TextView)findViewById(R.id.about_premium);
        learnMoreText = (TextView)findViewById(R.id.about_learn_more);
        // Every value read below defaults to an empty string when it has never been stored.
        editionPrefs = getSharedPreferences(getResources().getString(R.string.preference_edition), MODE_PRIVATE);
        uuidPrefs = getSharedPreferences(getResources().getString(R.string.preference_uuid), MODE_PRIVATE);
        emailPrefs = getSharedPreferences(getResources().getString(R.string.preference_email), MODE_PRIVATE);
        backgroundPrefs = getSharedPreferences(getResources().
                getString(R.string.preference_background), MODE_PRIVATE);
        edition = editionPrefs.getString(getResources().getString(R.string.preference_edition), "");
        uuid = uuidPrefs.getString(getResources().getString(R.string.preference_uuid), "");
        email = emailPrefs.getString(getResources().getString(R.string.preference_email), "");
        background = backgroundPrefs.getString(getResources().
                getString(R.string.preference_background), "");
        location1Prefs = getSharedPreferences(getResources().
                getString(R.string.preference_location1), MODE_PRIVATE);
        location1 = location1Prefs.getString(getResources().getString(R.string.preference_location1), "");
        location2Prefs = getSharedPreferences(getResources().getString(R.
                string.preference_location2), MODE_PRIVATE);
        location2 = location2Prefs.getString(getResources().getString(R.string.preference_location2), "");
        location3Prefs = getSharedPreferences(getResources().getString(R.
                string.preference_location3), MODE_PRIVATE);
        location3 = location3Prefs.getString(getResources().getString(R.string.preference_location3), "");
        location4Prefs = getSharedPreferences(getResources().getString(R.string.preference_location4), MODE_PRIVATE);
        location4 = location4Prefs.getString(getResources().getString(R.string.preference_location4), "");
        location5Prefs = getSharedPreferences(getResources().getString(R.string.preference_location5), MODE_PRIVATE);
        location5 = location5Prefs.getString(getResources().getString(R.string.preference_location5), "");

        boolean limitReached = false;

        // An edition other than "P" may hold two locations. Insertion fills slots from slot 1
        // upward without gaps, so slots 1 and 2 being filled means two are stored. In that case
        // the input is made unusable and the premium texts stay visible; otherwise the premium
        // texts are hidden.
        if ((!edition.equals("P")) && (location1.length() > 1) && (location2.length() > 1)) {
            limitReached = true;
            messageLabel.setText(getResources().getString(R.string.add_location_free));
            locationInput.setFocusable(false);
            locationInput.setClickable(false);
        } else {
            premiumText.setVisibility(View.GONE);
            learnMoreText.setVisibility(View.GONE);
        }

        // A "-" placeholder keeps the a3 request parameter from being empty; it is not written
        // back to preferences.
        if (email.length() <= 0) {
            email = "-";
        }

        // The default colour is saved so the next read finds a stored value; an unrecognised
        // stored value is not replaced and simply falls through to the gray theme below.
        if (background.length() <= 0) {
            background = getResources().getString(R.string.default_color);
            SharedPreferences.Editor editor = backgroundPrefs.edit();
            editor.putString(getResources().getString(R.string.preference_background), background);
            editor.commit();
        }

        if (background.equals(getResources().getString(R.string.back_color_red))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarRed)));
            contentLayout.setBackgroundResource(R.drawable.back_red);
        } else if (background.equals(getResources().getString(R.string.back_color_pink))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPink)));
            contentLayout.setBackgroundResource(R.drawable.back_pink);
        } else if (background.equals(getResources().getString(R.string.back_color_purple))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPurple)));
            contentLayout.setBackgroundResource(R.drawable.back_purple);
        } else if (background.equals(getResources().getString(R.string.back_color_blue))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBlue)));
            contentLayout.setBackgroundResource(R.drawable.back_blue);
        } else if (background.equals(getResources().getString(R.string.back_color_green))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGreen)));
            contentLayout.setBackgroundResource(R.drawable.back_green);
        } else if (background.equals(getResources().getString(R.string.back_color_orange))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarOrange)));
            contentLayout.setBackgroundResource(R.drawable.back_orange);
        } else if (background.equals(getResources().getString(R.string.back_color_brown))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBrown)));
            contentLayout.setBackgroundResource(R.drawable.back_brown);
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGray)));
            contentLayout.setBackgroundResource(R.drawable.back_gray);
        }

        // Saving stays disabled until parseLocations finds at least one entry, so the listener
        // never runs against an empty list.
        suggestLabel.setVisibility(View.GONE);
        saveButton.setEnabled(false);

        if (!limitReached) {
            // When all five slots are filled, neither the fetch nor the save listener is set up,
            // so the screen only shows the limit message.
            if ((location1.length() > 1) && (location2.length() > 1) && (location3.length() > 1) &&
                    (location4.length() > 1) && (location5.length() > 1)) {
                messageLabel.setText(getResources().getString(R.string.add_location_max));
                locationInput.setFocusable(false);
                locationInput.setClickable(false);
            } else {
                messageLabel.setVisibility(View.GONE);
                // The adapter is created after the task starts. This is safe because
                // onPostExecute, which attaches it, runs on the main thread only after onCreate
                // has returned.
                loadLocations();
                locationAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, locations);

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        messageLabel.setVisibility(View.GONE);

                        // The input is trimmed, and the match against the fetched list is exact
                        // and case-sensitive; any other text shows the suggestion label instead.
                        String location = locationInput.getText().toString().trim();

                        if (locations.contains(location)) {
                            suggestLabel.setVisibility(View.GONE);

                            // The duplicate message stays on screen and the activity stays open,
                            // so the user can pick another entry.
                            if (isDuplicate(location)) {
                                messageLabel.setVisibility(View.VISIBLE);
                                messageLabel.setText(getResources().getString(R.string.
                                        add_location_duplicate));
                            } else {
                                // Insert the new location into the slots sorted by its last segment
                                String itemSegment = getLastSegment(location);
                                // Set once the new location has been written, or when no slot can
                                // take it. Each shift happens only while this is still false, so
                                // no slot is moved after the insert.
                                boolean finished = false;

                                // The nesting walks from the highest filled slot down to slot 1,
                                // comparing segments. With slots "Lyon, France" and "Madrid,
                                // Spain" and input "Berlin, Germany": slot 3 is empty, "Spain" is
                                // not less than "Germany", so slot 2 moves to slot 3; "France" is
                                // less than "Germany", so the input goes into slot 2. The result
                                // is France, Germany, Spain.
                                if (location1.length() > 1) {
                                    if (location2.length() > 1) {
                                        if (location3.length() > 1) {
                                            if (location4.length() > 1) {
                                                if (!finished) {
                                                    // This branch stores nothing. onCreate attaches this
                                                    // listener only when at least one slot is empty, so
                                                    // a full slot 5 would only be seen if preferences
                                                    // changed while the screen was open.
                                                    if (location5.length() > 1) {
                                                        finished = true;
                                                    } else {
                                                        // compareTo orders by UTF-16 code units, so
                                                        // upper-case letters sort before lower-case ones. An
                                                        // equal segment is not less than itself, so the
                                                        // existing slot moves up and the new location goes
                                                        // before it.
                                                        if (getLastSegment(location4).
                                                                compareTo(itemSegment) < 0) {
                                                            location5 = location;
                                                            finished = true;
                                                            SharedPreferences.Editor editor =
                                                                    location5Prefs.edit();
                                                            editor.putString(getResources().getString(R.
                                                                    string.preference_location5), location5);
                                                            editor.commit();
                                                        } else {
                                                            // Slot 4 moves to slot 5. The comparisons further
                                                            // down read only location3 and lower, which the
                                                            // shift did not touch, so the in-memory fields stay
                                                            // valid for them.
                                                            shiftLocationSlot(4);
                                                        }
                                                    }
                                                }
                                            }

                                            if (!finished) {
                                                // This check is reached when slot 4 was empty, or
                                                // after slot 4 was shifted into slot 5.
                                                if (getLastSegment(location3).compareTo(itemSegment) < 0) {
                                                    location4 = location;
                                                    finished = true;
                                                    SharedPreferences.Editor editor = location4Prefs.edit();
                                                    editor.putString(getResources().
                                                            getString(R.string.preference_location4), location4);
                                                    editor.commit();
                                                } else {
                                                    // Slot 3 moves up to slot 4, freeing slot 3 for the
                                                    // new location or for slot 2.
                                                    shiftLocationSlot(3);
                                                }
                                            }
                                        }

                                        if (!finished) {
                                            // This check is reached when slot 3 was empty, or
                                            // after it was shifted; the new location goes right
                                            // after slot 2 if slot 2's segment is smaller.
                                            if (getLastSegment(location2).compareTo(itemSegment) < 0) {
                                                location3 = location;
                                                finished = true;
                                                SharedPreferences.Editor editor = location3Prefs.edit();
                                                editor.putString(getResources().
                                                        getString(R.string.preference_location3), location3);
                                                editor.commit();
                                            } else {
                                                // Slot 2 moves to slot 3, and the search continues
                                                // with slot 1.
                                                shiftLocationSlot(2);
                                            }
                                        }
                                    }

                                    if (!finished) {
                                        // This is the last comparison; failing it moves slot 1 up,
                                        // and the new location goes into slot 1 below.
                                        if (getLastSegment(location1).compareTo(itemSegment) < 0) {
                                            location2 = location;
                                            finished = true;
                                            SharedPreferences.Editor editor = location2Prefs.edit();
                                            editor.putString(getResources().
                                                    getString(R.string.preference_location2), location2);
                                            editor.commit();
                                        } else {
                                            shiftLocationSlot(1);
                                        }
                                    }
                                }

                                // This branch is reached when every slot was empty, or when the
                                // new segment sorted before every stored one and slot 1 was
                                // shifted up.
                                if (!finished) {
                                    location1 = location;
                                    SharedPreferences.Editor editor = location1Prefs.edit();
                                    editor.putString(getResources().
                                            getString(R.string.preference_location1), location1);
                                    editor.commit();
                                }

                                // The activity closes right after the commit, so whatever reads
                                // the slots next sees the updated order.
                                finish();
                            }
                        } else {
                            suggestLabel.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * The inner class uses the activity's views, fields and resources directly. onPreExecute and
     * onPostExecute run on the main thread, and doInBackground runs on a worker thread.
     */
    class FetchLocationsTask extends AsyncTask<Void, Void, String> {
        /**
         * Shows a short notice and the spinner before the request starts; parseLocations hides the
         * spinner again on every outcome.
         */
        protected void onPreExecute() {
            String message = getResources().getString(R.string.add_location_get_locations);

            Snackbar.make(findViewById(R.id.content_add_location), message, Snackbar.LENGTH_SHORT).show();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs off the main thread. It never throws: it returns either the reply body or an error
         * string made of the connect_error text, a space and the exception message.
         */
        protected String requestLocations(Void... params) {
            String link;
            String parameter1;
            String parameter2;
            String parameter3;
            String parameter4;
            String parameter5;
            String parameter6;
            String parameter7;
            String parameter8;
            String product;
            String language;
            String brand;
            String model;
            String serial;
            String os;

            link = getResources().getString(R.string.add_location_url);
            product = getResources().getString(R.string.app_product);
            language = getResources().getString(R.string.app_language);
            brand = Build.BRAND;
            model = Build.MODEL;
            serial = Build.SERIAL;
            os = Build.VERSION.RELEASE;

            // An empty device field is sent as "-", just like the email, so no request parameter
            // is ever empty.
            if (brand.length() <= 0) {
                brand = "-";
            }

            if (model.length() <= 0) {
                model = "-";
            }

            if (serial.length() <= 0) {
                serial = "-";
            }

            if (os.length() <= 0) {
                os = "-";
            }

            // parseLocations tells an error from a reply by checking that the result starts with
            // this connect_error text.
            String error_message = getResources().getString(R.string.connect_error) + " ";

            try {
                // Each value is URL-encoded as UTF-8, so spaces and symbols in the email or model
                // do not break the query.
                parameter1 = "a1=" + URLEncoder.encode(product, "UTF-8");
                parameter2 = "&a2=" + URLEncoder.encode(language, "UTF-8");
                parameter3 = "&a3=" + URLEncoder.encode(email, "UTF-8");
                parameter4 = "&a4=" + URLEncoder.encode(uuid, "UTF-8");
                parameter5 = "&a5=" + URLEncoder.encode(brand, "UTF-8");
                parameter6 = "&a6=" + URLEncoder.encode(model, "UTF-8");
                parameter7 = "&a7=" + URLEncoder.encode(serial, "UTF-8");
                parameter8 = "&a8=" + URLEncoder.encode(os, "UTF-8");
                // The first pair is appended with no separator of its own, so the add_location_url
                // resource has to supply it.
                link = link + parameter1 + parameter2 + parameter3 + parameter4 + parameter5 + parameter6 +
                        parameter7 + parameter8;

                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                // The inner finally disconnects even when reading fails; the exception still
                // reaches the outer catch and becomes an error string.
                try {
                    BufferedReader reader = new BufferedReader(new
                            InputStreamReader(connection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    // readLine strips line endings, so each line gets "\n" appended again; the
                    // trailing newline is harmless to the JSON parser.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }

                    reader.close();

                    return stringBuilder.toString();
                } finally {
                    connection.disconnect();
                }
            } catch (Exception exception) {
                // getMessage may be null, and string concatenation then appends the text "null"
                // after the prefix.
                return error_message + exception.getMessage();
            }
        }

        /**
         * Runs on the main thread with the result of requestLocations, which is never null.
         */
        protected void parseLocations(String response) {
            progressBar.setVisibility(View.GONE);

            String error_message = getResources().getString(R.string.connect_error);

            // The error string is shown as it is, and the save button stays disabled.
            if (response.startsWith(error_message)) {
                Snackbar
                    .make(findViewById(R.id.content_add_location), response, Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    JSONTokener tokener = new JSONTokener(response);
                    // The reply must be a JSON object with an integer "error", a string
                    // "error_message" and a string "locations" separated by ";". Any other reply
                    // or a missing key raises JSONException and disables saving.
                    JSONObject jsonObject = new JSONObject(tokener);
                    int error = jsonObject.getInt("error");
                    String response_message = jsonObject.getString("error_message");
                    String locationList = jsonObject.getString("locations");

                    // An error value of 0 means success. Any other value shows the server's
                    // error_message text instead of the list.
                    if (error == 0) {
                        // "Lyon, France;Madrid, Spain" gives two entries. Empty entries, such as
                        // the one that an empty list splits into, are skipped.
                        String[] locationArray = locationList.split(";");
                        // The count starts again from zero, while locations is appended to rather
                        // than replaced.
                        locationCount = 0;

                        for (String str : locationArray) {
                            if (str.length() > 0) {
                                locations.add(str);
                                locationCount += 1;
                            }
                        }

                        // The save button and autocomplete are turned on only when at least one
                        // entry came back, so an empty list leaves saving disabled.
                        if (locationCount > 0) {
                            saveButton.setEnabled(true);
                            locationInput.setAdapter(locationAdapter);
                        }
                    } else {
                        // Saving is turned off again, and the server's own message is shown to the
                        // user.
                        saveButton.setEnabled(false);

                        Snackbar
                            .make(findViewById(R.id.content_add_location), response_message,
                                    Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException exception) {
                    // A malformed reply disables saving and shows the parser's message.
                    saveButton.setEnabled(false);

                    Snackbar
                        .make(findViewById(R.id.content_add_location), exception.getMessage(),
                                Snackbar.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Hands the work to requestLocations, which turns every failure into an error string.
         */
        protected String doInBackground(Void... params) {
            return requestLocations(params);
        }

        /**
         * Hands the result to parseLocations on the main thread, where touching the views is
         * allowed.
         */
        protected void onPostExecute(String response) {
            parseLocations(response);
        }
    }
}
