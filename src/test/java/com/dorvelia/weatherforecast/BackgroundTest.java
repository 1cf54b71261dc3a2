/*
 * Checks that every screen paints its toolbar and its content view from the stored background
 * name. For each of seven screens and each of the eight named colours, assertApplied stores the
 * name, builds the screen and compares the toolbar colour and the content's drawable with the
 * entries at the same index of the three parallel arrays. A name outside the list must give the
 * gray entries at the last index.
 */
package com.dorvelia.weatherforecast;

import static com.dorvelia.weatherforecast.Screens.app;
import static com.dorvelia.weatherforecast.Screens.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen applies the saved background colour to its action bar and its content. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * NAMES, COLORS and BACKS are read with one shared index, so an entry added to one must go at
     * the same position in the other two.
     */
    private static final int[] NAMES = {R.string.back_color_red, R.string.back_color_pink, R.string.back_color_purple,
            R.string.back_color_blue, R.string.back_color_green, R.string.back_color_orange, R.string.back_color_brown,
            R.string.back_color_gray};
    private static final int[] COLORS = {R.color.colorActionBarRed, R.color.colorActionBarPink,
            R.color.colorActionBarPurple, R.color.colorActionBarBlue, R.color.colorActionBarGreen,
            R.color.colorActionBarOrange, R.color.colorActionBarBrown, R.color.colorActionBarGray};
    private static final int[] BACKS = {R.drawable.back_red, R.drawable.back_pink, R.drawable.back_purple,
            R.drawable.back_blue, R.drawable.back_green, R.drawable.back_orange, R.drawable.back_brown,
            R.drawable.back_gray};

    private static void assertApplied(Class<? extends Activity> screen, int content, String background, int i) {
        store(R.string.preference_background, background);
        // Every screen gets the location extra that ShowLocationActivity reads, so one builder
        // fits all seven. The screen is only created and started, and the colours must already be
        // applied by then.
        Activity activity = Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra("location", "1"))
                .create().start().get();

        String where = screen.getSimpleName() + " with " + background;
        assertEquals(where, ContextCompat.getColor(app(), COLORS[i]),
                ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        // getCreatedFromResId reports the resource the drawable was loaded from, so the content
        // must carry the drawable of the same index.
        assertEquals(where, BACKS[i], shadowOf(activity.findViewById(content).getBackground()).getCreatedFromResId());
    }

    @Test
    public void eachScreenTakesTheSavedColourAndGrayForAnUnknownOne() {
        Class<?>[] screens = {MainActivity.class, AddLocationActivity.class, ShowLocationActivity.class,
                SettingsActivity.class, RegisterActivity.class, AboutActivity.class, HelpActivity.class};
        int[] contents = {R.id.content_main, R.id.content_add_location, R.id.content_show_location,
                R.id.content_settings, R.id.content_register, R.id.content_about, R.id.content_help};

        for (int s = 0; s < screens.length; s++) {
            Class<? extends Activity> screen = screens[s].asSubclass(Activity.class);
            for (int i = 0; i < NAMES.length; i++) {
                assertApplied(screen, contents[s], app().getString(NAMES[i]), i);
            }
            // Teal is not among the names, so the expected entries are the gray ones at the last
            // index.
            assertApplied(screen, contents[s], "Teal", NAMES.length - 1);
        }
    }
}
