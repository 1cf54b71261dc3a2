/*
 * Checks the about and help screens: the about screen joins two string resources with a space for
 * its version line and shows the date. For the free edition it shows the free label and the
 * upgrade views. The learn-more actions on both screens start a VIEW intent for the same page.
 */
package com.dorvelia.weatherforecast;

import static com.dorvelia.weatherforecast.Screens.app;
import static com.dorvelia.weatherforecast.Screens.openedPage;
import static com.dorvelia.weatherforecast.Screens.store;
import static com.dorvelia.weatherforecast.Screens.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {
    @Test
    public void aboutShowsVersionDateAndTheFreeEditionWithItsUpgradeViews() {
        // The edition is stored before the screen is built, because the screen reads it while it
        // is set up.
        store(R.string.preference_edition, "F");
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);

        assertEquals(app().getString(R.string.about_version) + " " + app().getString(R.string.app_version),
                text(activity, R.id.about_version));
        assertEquals(app().getString(R.string.app_date), text(activity, R.id.about_date));
        assertEquals(app().getString(R.string.about_free_version), text(activity, R.id.about_edition));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_premium).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_learn_more).getVisibility());
    }

    @Test
    public void aboutAndHelpOpenThePremiumPage() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        about.findViewById(R.id.about_learn_more).performClick();
        assertEquals(app().getString(R.string.learn_more_url), openedPage(about));

        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        // The handler is called directly with null as its view, and it must open the same page as
        // the about screen's button.
        help.viewLearnMore(null);
        assertEquals(app().getString(R.string.learn_more_url), openedPage(help));
    }
}
