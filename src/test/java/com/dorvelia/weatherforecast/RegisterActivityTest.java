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

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Sets both fields on every call, so a second call in the same test fully replaces the first
     * input.
     */
    private static void register(RegisterActivity activity, String email, boolean consent) {
        ((EditText) activity.findViewById(R.id.register_editText)).setText(email);
        ((CheckBox) activity.findViewById(R.id.register_consent)).setChecked(consent);
        activity.findViewById(R.id.register_button).performClick();
    }

    @Test
    public void invalidEmailAndMissingConsentEachShowTheirMessage() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);

        register(activity, "not an email", true);
        waitFor(() -> shows(activity, app().getString(R.string.register_invalid_email)));
        // The padded address must pass the address check, because the message expected next is the
        // consent one.
        register(activity, " reader@example.com ", false);
        waitFor(() -> shows(activity, app().getString(R.string.register_no_consent)));
        // Neither attempt stores an address.
        assertEquals("", stored(R.string.preference_email));
    }

    @Test
    public void withoutNetworkNothingIsSent() {
        Screens.takeNetworkAway();
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);

        register(activity, "reader@example.com", true);
        waitFor(() -> shows(activity, app().getString(R.string.connect_no_network)));
        // A send stopped by the network check leaves the button enabled.
        assertTrue(activity.findViewById(R.id.register_button).isEnabled());
    }

    @Test
    public void replyThatIsNoObjectStoresNothingAndLeavesTheFormOpen() throws IOException {
        HttpServer server = Screens.answering("Service unavailable");
        try {
            RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
            register(activity, "reader@example.com", true);

            // The progress bar going away marks the end of the request.
            waitFor(() -> activity.findViewById(R.id.register_progressBar).getVisibility() == View.GONE);
            assertEquals("", stored(R.string.preference_email));
            assertTrue(activity.findViewById(R.id.register_button).isEnabled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void storedEmailShowsTheFormLockedAndRegistered() {
        store(R.string.preference_email, "reader@example.com");
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);

        assertEquals("reader@example.com", text(activity, R.id.register_editText));
        assertFalse(activity.findViewById(R.id.register_editText).isFocusable());
        // A stored address also disables and ticks the consent box.
        assertFalse(activity.findViewById(R.id.register_consent).isEnabled());
        assertTrue(((CheckBox) activity.findViewById(R.id.register_consent)).isChecked());
        assertFalse(activity.findViewById(R.id.register_button).isEnabled());
        // The registered message appears after setup, so the test waits for it.
        waitFor(() -> shows(activity, app().getString(R.string.register_registered)));
    }

    @Test
    public void privacyPolicyOpensItsPage() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);

        activity.viewPrivacyPolicy(null);
        assertEquals(app().getString(R.string.register_privacy_url), openedPage(activity));
    }
}
