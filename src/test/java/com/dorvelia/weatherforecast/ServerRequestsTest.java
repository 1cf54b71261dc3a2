package com.dorvelia.weatherforecast;

import static com.dorvelia.weatherforecast.Screens.app;
import static com.dorvelia.weatherforecast.Screens.shows;
import static com.dorvelia.weatherforecast.Screens.store;
import static com.dorvelia.weatherforecast.Screens.stored;
import static com.dorvelia.weatherforecast.Screens.text;
import static com.dorvelia.weatherforecast.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

/** The screens that talk to the server, against the stand-in in stubs/ on localhost. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    /**
     * Zero-padded with the largest unit first, so two stamps compare by time when compared as
     * strings.
     */
    private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private HttpServer server;

    @Before
    public void startStandIn() throws IOException {
        try {
            server = StandInServer.start();
        } catch (BindException e) {
            // The stand-in started by its own command answers instead.
        }
        store(R.string.preference_background, "Blue");
    }

    @After
    public void stopStandIn() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String hoursAgo(int hours) {
        // The hour count is multiplied by a long, so the product cannot overflow int; 13 hours
        // gives 46,800,000 ms.
        return STAMP.format(new Date(System.currentTimeMillis() - hours * 3600_000L));
    }

    @Test
    public void staleRowsAreFetchedStoredAndShownFreshOnesAreKept() {
        store(R.string.preference_location1, "Norway, Oslo");
        store(R.string.preference_weather1, "2026-01-01;sunny;1;2;3;4");
        // Slot one, stamped 11 hours ago, is expected untouched. Slot two, stamped 13 hours ago
        // with no forecast, is expected fetched, so the age limit lies between the two.
        store(R.string.preference_updated1, hoursAgo(11));
        store(R.string.preference_location2, "France, Paris");
        store(R.string.preference_updated2, hoursAgo(13));
        store(R.string.preference_temperature_unit, "C");
        // Taken before the screen starts, so slot two's new stamp must compare at or after it.
        String started = hoursAgo(0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        waitFor(() -> !stored(R.string.preference_weather2).isEmpty());
        String[] days = stored(R.string.preference_weather2).split(";");
        // Thirty fields are five days of six fields each.
        assertEquals(30, days.length);
        assertTrue(stored(R.string.preference_updated2).compareTo(started) >= 0);
        // In Celsius, the first day's third and fourth fields are its minimum and maximum.
        assertEquals(days[2] + "\u00B0C", text(activity, R.id.text_min2));
        assertEquals(days[3] + "\u00B0C", text(activity, R.id.text_max2));
        assertEquals("2026-01-01;sunny;1;2;3;4", stored(R.string.preference_weather1));
        assertEquals("2\u00B0C", text(activity, R.id.text_max1));
    }

    @Test
    public void errorReplyShowsItsMessage() {
        store(R.string.preference_location1, " ");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        waitFor(() -> shows(activity, "No location was given."));
        assertEquals("", stored(R.string.preference_updated1));
    }

    @Test
    public void freeEditionReplyIsStoredAndEmptiesSlotsThreeToFive() {
        int[][] slots = {
                {R.string.preference_location1, R.string.preference_weather1, R.string.preference_updated1},
                {R.string.preference_location2, R.string.preference_weather2, R.string.preference_updated2},
                {R.string.preference_location3, R.string.preference_weather3, R.string.preference_updated3},
                {R.string.preference_location4, R.string.preference_weather4, R.string.preference_updated4},
                {R.string.preference_location5, R.string.preference_weather5, R.string.preference_updated5}};
        for (int[] slot : slots) {
            store(slot[0], "Country, City");
            store(slot[1], "2026-01-01;sunny;1;2;3;4");
            store(slot[2], hoursAgo(0));
        }
        // The reply must replace this value with F.
        store(R.string.preference_edition, "unknown");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Slot five being emptied marks the reply as applied.
        waitFor(() -> stored(R.string.preference_location5).isEmpty());
        assertEquals("F", stored(R.string.preference_edition));
        for (int i = 0; i < 5; i++) {
            for (int setting : slots[i]) {
                // Slots one and two keep all three settings, and slots three to five have all
                // three emptied.
                assertEquals(i >= 2, stored(setting).isEmpty());
            }
        }
        // The third row is hidden once its slot is empty.
        assertEquals(View.GONE, activity.findViewById(R.id.text_city3).getVisibility());
    }

    @Test
    public void newNoticeShowsTheDialogStoresItsIdAndOkOpensItsLink() throws IOException {
        // The first line of the stub notices file is split on '|' into id, message and link; the
        // path is relative to the directory the tests run in.
        String[] notice = Files.readAllLines(Paths.get("stubs/notices.txt")).get(0).split("\\|");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The dialog appears only after the notice reply arrives, so the test waits for it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(notice[1], shadowOf(dialog).getMessage().toString());
        assertEquals(notice[0], stored(R.string.preference_notify_id));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button must open the notice's link.
        assertEquals(notice[2], Screens.openedPage(activity));
    }

    @Test
    public void noNewNoticeShowsNoDialog() {
        store(R.string.preference_notify_id, "1000");
        store(R.string.preference_location1, "Norway, Oslo");
        Robolectric.setupActivity(MainActivity.class);

        // A stored forecast stamp shows that the server has answered before the missing dialog is
        // checked.
        waitFor(() -> !stored(R.string.preference_updated1).isEmpty());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1000", stored(R.string.preference_notify_id));
    }

    /**
     * The test takes the save button being enabled as the sign that the list has loaded.
     */
    private static AddLocationActivity addLocationScreen() {
        AddLocationActivity activity = Robolectric.setupActivity(AddLocationActivity.class);
        waitFor(() -> activity.findViewById(R.id.button_save).isEnabled());
        return activity;
    }

    private static void save(AddLocationActivity activity, String location) {
        ((AutoCompleteTextView) activity.findViewById(R.id.autocomplete_location)).setText(location);
        activity.findViewById(R.id.button_save).performClick();
    }

    @Test
    public void addLocationLoadsTheListAndSavesAnEntryInItsSortedSlot() throws IOException {
        List<String> list = Files.readAllLines(Paths.get("stubs/locations.txt"));
        store(R.string.preference_location1, "France, Paris");
        store(R.string.preference_weather1, "2026-01-01;sunny;1;2;3;4");
        store(R.string.preference_updated1, hoursAgo(1));
        AddLocationActivity activity = addLocationScreen();

        AutoCompleteTextView input = activity.findViewById(R.id.autocomplete_location);
        // The suggestions hold one entry per line of the stub locations file.
        assertEquals(list.size(), input.getAdapter().getCount());
        // The padded entry must be saved trimmed. London goes before Paris, so the order follows
        // the city, not the country. Paris moves to slot two with its forecast, and the new slot
        // one starts with no forecast and no stamp.
        save(activity, "  UK, London ");

        assertTrue(activity.isFinishing());
        assertEquals("UK, London", stored(R.string.preference_location1));
        assertEquals("France, Paris", stored(R.string.preference_location2));
        assertEquals("2026-01-01;sunny;1;2;3;4", stored(R.string.preference_weather2));
        assertEquals("", stored(R.string.preference_weather1));
        assertEquals("", stored(R.string.preference_updated1));
    }

    @Test
    public void addLocationPutsALaterCityAfterAndRefusesDuplicatesAndUnknownEntries() {
        store(R.string.preference_location1, "France, Paris");
        AddLocationActivity activity = addLocationScreen();

        save(activity, "France, Paris");
        assertTrue(shows(activity, app().getString(R.string.add_location_duplicate)));
        save(activity, "Atlantis");
        assertTrue(shows(activity, app().getString(R.string.add_location_suggest)));
        // An entry that is not in the list gives the suggestion message, and the earlier duplicate
        // message is no longer shown.
        assertFalse(shows(activity, app().getString(R.string.add_location_duplicate)));
        assertFalse(activity.isFinishing());

        // Rome comes after Paris, so it takes slot two and Paris stays first.
        save(activity, "Italy, Rome");
        assertTrue(activity.isFinishing());
        assertEquals("France, Paris", stored(R.string.preference_location1));
        assertEquals("Italy, Rome", stored(R.string.preference_location2));
    }

    @Test
    public void registrationThatSucceedsStoresTheEmailAndLocksTheForm() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        ((EditText) activity.findViewById(R.id.register_editText)).setText("reader@example.com");
        ((CheckBox) activity.findViewById(R.id.register_consent)).setChecked(true);
        activity.findViewById(R.id.register_button).performClick();

        waitFor(() -> !stored(R.string.preference_email).isEmpty());
        assertEquals("reader@example.com", stored(R.string.preference_email));
        assertTrue(StandInServer.registered.contains("reader@example.com"));
        assertFalse(activity.findViewById(R.id.register_editText).isFocusable());
        // After a success the form locks as it does for an address already stored.
        assertFalse(activity.findViewById(R.id.register_button).isEnabled());
        waitFor(() -> shows(activity, app().getString(R.string.register_success)));
    }
}
