package com.dorvelia.weatherforecast;

import static com.dorvelia.weatherforecast.Screens.app;
import static com.dorvelia.weatherforecast.Screens.shows;
import static com.dorvelia.weatherforecast.Screens.store;
import static com.dorvelia.weatherforecast.Screens.stored;
import static com.dorvelia.weatherforecast.Screens.text;
import static com.dorvelia.weatherforecast.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Asserts that the launcher entry is MainActivity, then builds the screen with that same
     * intent, so a wrong launcher entry fails every test.
     */
    private static MainActivity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void firstStartStoresTheDefaultsAndTheCountrysLocation() {
        MainActivity activity = launch();

        assertEquals("F", stored(R.string.preference_edition));
        assertEquals(app().getString(R.string.default_date_format), stored(R.string.preference_date_format));
        // 36 characters is the length of a UUID in its usual hyphenated text form.
        assertEquals(36, stored(R.string.preference_uuid).length());
        assertEquals(app().getString(R.string.default_notify_id), stored(R.string.preference_notify_id));
        assertEquals(app().getString(R.string.default_color), stored(R.string.preference_background));
        // Under Robolectric's default US English locale the first location is New York in
        // Fahrenheit, and the row shows only the part after the comma.
        assertEquals("USA, New York", stored(R.string.preference_location1));
        assertEquals("F", stored(R.string.preference_temperature_unit));
        assertEquals("New York", text(activity, R.id.text_city1));
    }

    /**
     * The fr-rFR qualifier runs this test in a French locale, which must pick Paris and Celsius.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void firstStartInFranceTakesParisInCelsius() {
        MainActivity activity = launch();

        assertEquals("France, Paris", stored(R.string.preference_location1));
        assertEquals("C", stored(R.string.preference_temperature_unit));
        assertEquals("Paris", text(activity, R.id.text_city1));
    }

    @Test
    public void laterStartKeepsTheStoredLocationUnitAndUuid() {
        store(R.string.preference_background, "Green");
        store(R.string.preference_location1, "Japan, Tokyo");
        store(R.string.preference_temperature_unit, "C");
        // An id that is already stored must not be replaced on a later start.
        store(R.string.preference_uuid, "kept");

        MainActivity activity = launch();

        assertEquals("Japan, Tokyo", stored(R.string.preference_location1));
        assertEquals("C", stored(R.string.preference_temperature_unit));
        assertEquals("kept", stored(R.string.preference_uuid));
        assertEquals("Tokyo", text(activity, R.id.text_city1));
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        MainActivity activity = launch();
        // Waiting for all five items lets any menu work still posted to the looper finish before
        // the items are used.
        waitFor(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size() == 5);
        int[] items = {R.id.action_add_location, R.id.action_settings, R.id.action_register, R.id.action_help,
                R.id.action_about};
        Class<?>[] screens = {AddLocationActivity.class, SettingsActivity.class, RegisterActivity.class,
                HelpActivity.class, AboutActivity.class};

        for (int i = 0; i < items.length; i++) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(items[i], 0);
            // getNextStartedActivity takes the intent off the shadow's queue, so each pass reads
            // only the intent its own item started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Building the target with that intent checks that the screen can actually be set up
            // from it.
            assertNotNull(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get());
        }
    }

    @Test
    public void tappingRowNOpensTheLocationScreenForSlotN() {
        int[] cities = {R.id.text_city1, R.id.text_city2, R.id.text_city3, R.id.text_city4, R.id.text_city5};
        int[] slots = {R.string.preference_location1, R.string.preference_location2, R.string.preference_location3,
                R.string.preference_location4, R.string.preference_location5};
        for (int n = 1; n <= 5; n++) {
            store(slots[n - 1], "Country, City " + n);
        }
        MainActivity activity = launch();

        for (int n = 1; n <= 5; n++) {
            ((View) activity.findViewById(cities[n - 1]).getParent()).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ShowLocationActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(String.valueOf(n), intent.getStringExtra("location"));
            assertNotNull(Robolectric.buildActivity(ShowLocationActivity.class, intent).setup().get());
        }
    }

    @Test
    public void rowShowsTheFirstDayInTheChosenFormatAndUnit() {
        store(R.string.preference_background, "Gray");
        store(R.string.preference_location1, "Italy, Rome");
        store(R.string.preference_date_format, "dd/MM/yyyy");
        store(R.string.preference_temperature_unit, "F");
        store(R.string.preference_weather1, "2026-03-04;rainy;1;9;34;48;2026-03-05;sunny;2;10;36;50");
        // The stamp uses the same pattern as the stored update times and is taken now, so the row
        // counts as fresh.
        store(R.string.preference_updated1, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));

        MainActivity activity = launch();

        assertEquals("04/03/2026", text(activity, R.id.text_date1));
        // Unit F shows the first day's Fahrenheit fields: maximum 48 and minimum 34.
        assertEquals("48\u00B0F", text(activity, R.id.text_max1));
        assertEquals("34\u00B0F", text(activity, R.id.text_min1));
        assertEquals(R.drawable.icon_color_rainy,
                shadowOf(((ImageView) activity.findViewById(R.id.image_icon1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void staleRowWithoutNetworkShowsASnackbar() {
        Screens.takeNetworkAway();
        MainActivity activity = launch();

        waitFor(() -> shows(activity, app().getString(R.string.connect_no_network)));
        // The default location has no update stamp, so it is due for a fetch, and without network
        // no forecast is stored.
        assertEquals("", stored(R.string.preference_weather1));
    }

    @Test
    public void failedConnectionShowsTheConnectError() {
        MainActivity activity = launch();

        // Nothing listens on the server port, so the connect error is shown with a space and more
        // text after it.
        waitFor(() -> shows(activity, app().getString(R.string.connect_error) + " "));
        assertEquals("", stored(R.string.preference_updated1));
        assertTrue(stored(R.string.preference_weather1).isEmpty());
    }

    @Test
    public void replyThatIsNoObjectShowsTheParseErrorAndKeepsTheEdition() throws IOException {
        HttpServer server = Screens.answering("Service unavailable");
        try {
            MainActivity activity = launch();

            // The expected text starts with the reply's first word, and neither the update stamp
            // nor the edition may change.
            waitFor(() -> shows(activity, "Value Service"));
            assertEquals("", stored(R.string.preference_updated1));
            assertEquals("F", stored(R.string.preference_edition));
        } finally {
            server.stop(0);
        }
    }
}
