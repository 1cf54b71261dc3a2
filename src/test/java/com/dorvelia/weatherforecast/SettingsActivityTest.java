package com.dorvelia.weatherforecast;

import static com.dorvelia.weatherforecast.Screens.app;
import static com.dorvelia.weatherforecast.Screens.openedPage;
import static com.dorvelia.weatherforecast.Screens.store;
import static com.dorvelia.weatherforecast.Screens.stored;
import static com.dorvelia.weatherforecast.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void freeEdition() {
        store(R.string.preference_edition, "F");
        store(R.string.preference_background, "Blue");
    }

    @Test
    public void temperatureRadioStoresTheUnit() {
        store(R.string.preference_temperature_unit, "C");
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_celsius)).isChecked());

        activity.findViewById(R.id.radio_fahrenheit).performClick();
        assertEquals("F", stored(R.string.preference_temperature_unit));
        activity.findViewById(R.id.radio_celsius).performClick();
        assertEquals("C", stored(R.string.preference_temperature_unit));
    }

    @Test
    public void anyStoredUnitButCelsiusChecksFahrenheit() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        assertTrue(((RadioButton) activity.findViewById(R.id.radio_fahrenheit)).isChecked());
        assertEquals("", stored(R.string.preference_temperature_unit));
    }

    @Test
    public void dateFormatSpinnerShowsTheStoredFormatAndIsDisabledInTheFreeEdition() {
        store(R.string.preference_date_format, app().getString(R.string.date_format_3));
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        Spinner spinner = activity.findViewById(R.id.spinner_date_format);
        assertFalse(spinner.isEnabled());
        assertEquals(app().getString(R.string.date_format_string_3), spinner.getSelectedItem());
    }

    @Test
    public void backgroundSpinnerPreviewsTheColourButTheFreeEditionDoesNotStoreIt() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Spinner spinner = activity.findViewById(R.id.spinner_background);
        assertEquals("Blue", spinner.getSelectedItem());

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ContextCompat.getColor(app(), R.color.colorActionBarRed),
                ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(R.drawable.back_red,
                shadowOf(activity.findViewById(R.id.content_settings).getBackground()).getCreatedFromResId());
        assertEquals("Blue", stored(R.string.preference_background));
    }

    @Test
    public void unsetBackgroundStaysGrayOnceTheSpinnerIsLaidOut() {
        store(R.string.preference_background, "");
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.drawable.back_gray,
                shadowOf(activity.findViewById(R.id.content_settings).getBackground()).getCreatedFromResId());
        assertEquals(app().getString(R.string.back_color_gray),
                ((Spinner) activity.findViewById(R.id.spinner_background)).getSelectedItem());
    }

    @Test
    public void freeEditionShowsThePremiumHintsAndLearnMoreOpensThePremiumPage() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        assertEquals(app().getString(R.string.settings_background_preview), text(activity, R.id.label_background));
        for (int id : new int[] {R.id.settings_free, R.id.about_premium, R.id.about_learn_more}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        activity.findViewById(R.id.about_learn_more).performClick();
        assertEquals(app().getString(R.string.learn_more_url), openedPage(activity));
    }
}
