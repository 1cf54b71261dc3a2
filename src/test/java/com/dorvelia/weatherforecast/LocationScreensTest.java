package com.dorvelia.weatherforecast;

import static com.dorvelia.weatherforecast.Screens.app;
import static com.dorvelia.weatherforecast.Screens.openedPage;
import static com.dorvelia.weatherforecast.Screens.shows;
import static com.dorvelia.weatherforecast.Screens.store;
import static com.dorvelia.weatherforecast.Screens.stored;
import static com.dorvelia.weatherforecast.Screens.text;
import static com.dorvelia.weatherforecast.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Adding a location without the server, and the location screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest {
    /**
     * Row n-1 holds slot n's settings in the order location, update stamp, forecast, and the
     * remove tests compare the rows setting by setting.
     */
    private static final int[][] SLOTS = {
            {R.string.preference_location1, R.string.preference_updated1, R.string.preference_weather1},
            {R.string.preference_location2, R.string.preference_updated2, R.string.preference_weather2},
            {R.string.preference_location3, R.string.preference_updated3, R.string.preference_weather3},
            {R.string.preference_location4, R.string.preference_updated4, R.string.preference_weather4},
            {R.string.preference_location5, R.string.preference_updated5, R.string.preference_weather5}};
    /**
     * Five whole days of six fields each; the fourth day has a negative Celsius minimum and a zero
     * maximum.
     */
    private static final String FIVE_DAYS = "2026-03-01;sunny;1;11;34;52;2026-03-02;cloudy;2;12;36;54;"
            + "2026-03-03;rainy;3;13;37;55;2026-03-04;snowy;-4;0;25;32;2026-03-05;sunny;5;15;41;59";

    /**
     * Runs the location screen through its whole setup for the slot named by the location extra, a
     * string such as "2".
     */
    private static ShowLocationActivity showSlot(String slot) {
        return Robolectric.buildActivity(ShowLocationActivity.class,
                new Intent(app(), ShowLocationActivity.class).putExtra("location", slot)).setup().get();
    }

    @Test
    public void freeEditionWithTwoLocationsLocksTheInput() {
        store(R.string.preference_edition, "F");
        store(R.string.preference_location1, "France, Paris");
        store(R.string.preference_location2, "Italy, Rome");
        AddLocationActivity activity = Robolectric.setupActivity(AddLocationActivity.class);

        // With two locations in the free edition, the input loses focus and saving is off while
        // the upgrade views stay visible.
        assertEquals(app().getString(R.string.add_location_free), text(activity, R.id.label_message));
        assertFalse(activity.findViewById(R.id.autocomplete_location).isFocusable());
        assertFalse(activity.findViewById(R.id.button_save).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_premium).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_learn_more).getVisibility());
    }

    @Test
    public void addLocationWithoutNetworkShowsASnackbarAndDisablesSave() {
        Screens.takeNetworkAway();
        AddLocationActivity activity = Robolectric.setupActivity(AddLocationActivity.class);

        // The network check reports through a snackbar, which waitFor finds by its text once the
        // looper has run.
        waitFor(() -> shows(activity, app().getString(R.string.connect_no_network)));
        assertFalse(activity.findViewById(R.id.button_save).isEnabled());
        // With no edition stored, the upgrade views are expected hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.about_premium).getVisibility());
    }

    @Test
    public void locationReplyThatIsNoObjectShowsAnErrorAndDisablesSave() throws IOException {
        HttpServer server = Screens.answering("Service unavailable");
        try {
            AddLocationActivity activity = Robolectric.setupActivity(AddLocationActivity.class);

            // The progress bar going away marks the end of the request, and saving must still be
            // off after it.
            waitFor(() -> activity.findViewById(R.id.progressBar_location).getVisibility() == View.GONE);
            assertFalse(activity.findViewById(R.id.button_save).isEnabled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void learnMoreAndContactUsOpenTheirPages() {
        AddLocationActivity activity = Robolectric.setupActivity(AddLocationActivity.class);

        activity.viewLearnMore(null);
        assertEquals(app().getString(R.string.learn_more_url), openedPage(activity));
        activity.contactUs(null);
        assertEquals(app().getString(R.string.contact_us_url), openedPage(activity));
    }

    @Test
    public void locationScreenShowsTheCityAndFiveDaysInTheChosenFormatAndUnit() {
        store(R.string.preference_location2, "Canada, Ontario, Toronto");
        store(R.string.preference_weather2, FIVE_DAYS);
        store(R.string.preference_date_format, "dd/MM/yyyy");
        store(R.string.preference_temperature_unit, "C");
        ShowLocationActivity activity = showSlot("2");

        // The city text is the part after the last comma, so "Canada, Ontario, Toronto" shows
        // "Toronto".
        assertEquals("Toronto", text(activity, R.id.text_city));
        assertEquals("01/03/2026", text(activity, R.id.text_date1));
        // With unit C a day's maximum is its fourth field, 11 for day one, and its minimum is the
        // third field, 3 for day three.
        assertEquals("11\u00B0C", text(activity, R.id.text_max1));
        assertEquals("3\u00B0C", text(activity, R.id.text_min3));
        assertEquals("04/03/2026", text(activity, R.id.text_date4));
        // The fourth day's icon name "snowy" must pick the coloured snowy drawable.
        assertEquals(R.drawable.icon_color_snowy,
                shadowOf(((ImageView) activity.findViewById(R.id.image_icon4)).getDrawable()).getCreatedFromResId());
        assertEquals("05/03/2026", text(activity, R.id.text_date5));
        assertEquals("15\u00B0C", text(activity, R.id.text_max5));
    }

    @Test
    public void forecastFillsOnlyItsWholeDaysAndAnyUnitButCelsiusIsFahrenheit() {
        store(R.string.preference_location1, "Gibraltar");
        // Keeps the first two whole days and adds a third day cut off after its icon, so only two
        // rows can be filled.
        store(R.string.preference_weather1, FIVE_DAYS.substring(0, FIVE_DAYS.indexOf(";2026-03-03")) + ";2026-03-03;rainy");
        store(R.string.preference_date_format, "yyyy-MM-dd");
        // An empty unit is not "C", so the Fahrenheit fields are used: 52 is day one's sixth field
        // and 36 is day two's fifth.
        store(R.string.preference_temperature_unit, "");
        ShowLocationActivity activity = showSlot("1");

        assertEquals("Gibraltar", text(activity, R.id.text_city));
        assertEquals("52\u00B0F", text(activity, R.id.text_max1));
        assertEquals("36\u00B0F", text(activity, R.id.text_min2));
        assertEquals("2026-03-02", text(activity, R.id.text_date2));
        // The cut third day leaves its row blank rather than half filled.
        assertEquals("", text(activity, R.id.text_date3));
    }

    @Test
    public void unknownSlotShowsADashAndNoRemoveButton() {
        ShowLocationActivity activity = showSlot("6");

        assertEquals("-", text(activity, R.id.text_city));
        assertEquals(View.GONE, activity.findViewById(R.id.button_remove_location).getVisibility());
    }

    /**
     * Each value names both its slot and its setting id, so a value moved to the wrong slot or
     * setting fails its comparison.
     */
    private static void fillSlots() {
        for (int n = 0; n < 5; n++) {
            for (int setting : SLOTS[n]) {
                store(setting, "slot " + (n + 1) + " " + setting);
            }
        }
    }

    @Test
    public void removeMovesTheLaterSlotsUpEmptiesSlotFiveAndCloses() {
        fillSlots();
        ShowLocationActivity activity = showSlot("2");
        // Removing slot 2 must move slot 3's values into slot 2, 4 into 3 and 5 into 4, empty slot
        // 5, leave slot 1 untouched and finish the screen.
        activity.findViewById(R.id.button_remove_location).performClick();

        assertTrue(activity.isFinishing());
        for (int i = 0; i < 3; i++) {
            assertEquals("slot 1 " + SLOTS[0][i], stored(SLOTS[0][i]));
            assertEquals("slot 3 " + SLOTS[2][i], stored(SLOTS[1][i]));
            assertEquals("slot 4 " + SLOTS[3][i], stored(SLOTS[2][i]));
            assertEquals("slot 5 " + SLOTS[4][i], stored(SLOTS[3][i]));
            assertEquals("", stored(SLOTS[4][i]));
        }
    }

    @Test
    public void removingSlotFiveOnlyEmptiesIt() {
        fillSlots();
        // With no later slot to move up, removing slot 5 empties it and leaves slot 4 as it was.
        showSlot("5").findViewById(R.id.button_remove_location).performClick();

        for (int i = 0; i < 3; i++) {
            assertEquals("slot 4 " + SLOTS[3][i], stored(SLOTS[3][i]));
            assertEquals("", stored(SLOTS[4][i]));
        }
    }
}
