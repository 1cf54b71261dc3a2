/*
 * Helpers the screen tests share. They read and write settings as the app stores them and take the
 * network away through Robolectric's connectivity shadow. They also run a local HTTP server that
 * answers every request with one body, and wait by alternating real sleeps with running the main
 * looper. The rest read a view's text, search the view tree for a shown text and take the page a
 * screen opened last.
 */
package com.dorvelia.weatherforecast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** What the tests share: the stored settings, the network, waiting and reading the screen. */
final class Screens {
    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A setting, read as the app reads it: the file name and the key are the same string. */
    static String stored(int setting) {
        String name = app().getString(setting);
        // Mode 0 is private, and a setting that was never written reads as the empty string.
        return app().getSharedPreferences(name, 0).getString(name, "");
    }

    static void store(int setting, String value) {
        String name = app().getString(setting);
        // commit writes synchronously, so a screen built right after sees the value.
        app().getSharedPreferences(name, 0).edit().putString(name, value).commit();
    }

    static void takeNetworkAway() {
        // After this, Robolectric reports no active network to anything that asks.
        shadowOf((ConnectivityManager) app().getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A server on the stand-in's port that answers every request with the given body. */
    static HttpServer answering(String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", StandInServer.PORT), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The body is encoded first, so the reply is sent with a fixed content length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Lets the requests' threads and the main looper run until the condition holds, ten seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before every pass, so one that already holds costs no sleep;
        // 500 passes of 20 ms give the limit.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The sleep lets request threads run, and idling the main looper for 20 ms then runs
            // what they posted back, such as a snackbar.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // If the condition never held, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether a shown text of the screen, a snackbar's too, starts with the given one. */
    static boolean shows(Activity activity, String start) {
        return shows(activity.getWindow().getDecorView(), start);
    }

    private static boolean shows(View view, String start) {
        // isShown is false when the view or any of its ancestors is hidden, so gone rows and
        // dismissed messages are not matched.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(start)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), start)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The page that the screen opened last, checked to be a VIEW intent. */
    static String openedPage(Activity activity) {
        // Runs pending main-thread work first, so an intent started from posted work is queued
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent.getDataString();
    }
}
