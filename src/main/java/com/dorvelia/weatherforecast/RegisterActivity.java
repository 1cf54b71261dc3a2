/*
 * Collects an email address and a consent tick, and sends them with stored and device details to a
 * registration URL in one HTTP GET. onCreate reads the stored background, uuid and email
 * preferences and themes the screen. When an email is already stored, it also locks the form. The
 * button's listener checks the typed email and the consent box, and submitRegistration checks the
 * network before it starts RegisterTask. The task sends the request off the main thread and passes
 * the reply text to handleResponse on the main thread, which stores the email only when the JSON
 * reply has an error of 0. The email field is shared: the listener writes it and the task reads
 * and saves it.
 */
package com.dorvelia.weatherforecast;

import android.content.Context;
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
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Register activity.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Read from preferences in onCreate and sent as a4; this activity never writes it, so it is an
     * empty string when the preference is absent, and an empty a4 is then sent.
     */
    private String uuid;
    /**
     * Holds the stored address after onCreate, then the trimmed typed text after each click;
     * RegisterTask sends and saves this field, so it must be set before a task runs.
     */
    private String email;
    /**
     * Stored colour name; it is empty when unset, and the empty value matches no named colour, so
     * the gray branch is used.
     */
    private String backgroundColor;
    private SharedPreferences backgroundPrefs;
    private SharedPreferences uuidPrefs;
    /**
     * A non-empty email in this file marks the user as registered, both when the screen opens and
     * after a successful reply.
     */
    private SharedPreferences emailPrefs;
    private RelativeLayout contentLayout;
    private EditText emailField;
    private CheckBox consentCheckBox;
    private Button registerButton;
    private ProgressBar progressBar;

    /**
     * Submit registration request.
     */
    private void submitRegistration() {

        // A task starts only when there is an active network and it reports connected; a null
        // NetworkInfo and a disconnected network both just show the no-network snackbar. Each
        // click needs a new RegisterTask because an AsyncTask instance can be executed only once.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            new RegisterTask().execute();
        } else {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentLayout = (RelativeLayout) findViewById(R.id.content_register);
        emailField = (EditText) findViewById(R.id.register_editText);
        consentCheckBox = (CheckBox) findViewById(R.id.register_consent);
        registerButton = (Button) findViewById(R.id.register_button);
        progressBar = (ProgressBar) findViewById(R.id.register_progressBar);

        // Retrieve user preferences.
        backgroundPrefs = getSharedPreferences(getResources().getString(R.string.preference_background), MODE_PRIVATE);
        // The preference file and the key inside it are named by the same string resource; a
        // missing key yields "", which ends in the gray fallback below.
        backgroundColor = backgroundPrefs.getString(getResources().getString(R.string.preference_background), "");
        uuidPrefs = getSharedPreferences(getResources().getString(R.string.preference_uuid), MODE_PRIVATE);
        emailPrefs = getSharedPreferences(getResources().getString(R.string.preference_email), MODE_PRIVATE);
        uuid = uuidPrefs.getString(getResources().getString(R.string.preference_uuid), "");
        email = emailPrefs.getString(getResources().getString(R.string.preference_email), "");

        // Apply selected background color.
        if (backgroundColor.equals(getResources().getString(R.string.back_color_red))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarRed)));
            contentLayout.setBackgroundResource(R.drawable.back_red);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_pink))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPink)));
            contentLayout.setBackgroundResource(R.drawable.back_pink);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_purple))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPurple)));
            contentLayout.setBackgroundResource(R.drawable.back_purple);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_blue))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBlue)));
            contentLayout.setBackgroundResource(R.drawable.back_blue);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_green))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGreen)));
            contentLayout.setBackgroundResource(R.drawable.back_green);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_orange))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarOrange)));
            contentLayout.setBackgroundResource(R.drawable.back_orange);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_brown))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBrown)));
            contentLayout.setBackgroundResource(R.drawable.back_brown);
        } else {
            // Gray covers an empty or unrecognised name, so a stored value outside the seven named
            // colours still themes the screen.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGray)));
            contentLayout.setBackgroundResource(R.drawable.back_gray);
        }

        // Configure registration form if user has registered before.
        if (email.length() > 0) {
            // A stored email means an earlier registration succeeded: the field shows it
            // read-only, consent is ticked and disabled, and the disabled button keeps the click
            // listener from running.
            emailField.setText(email, TextView.BufferType.NORMAL);
            emailField.setFocusable(false);
            emailField.setClickable(false);
            consentCheckBox.setEnabled(false);
            consentCheckBox.setChecked(true);
            registerButton.setEnabled(false);
            Snackbar snackbar = Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.register_registered), Snackbar.LENGTH_LONG);
            snackbar.show();
        }

        // Register button click listener.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                email = emailField.getText().toString().trim();
                // The email is checked before consent, so a bad address reports the invalid-email
                // message even when the box is unticked.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    if (consentCheckBox.isChecked()) {
                        submitRegistration();
                    } else {
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.register_no_consent), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } else {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.register_invalid_email), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        });
    }

    /**
     * View privacy policy.
     *
     * @param view
     *            View object.
     */
    public void viewPrivacyPolicy(View view) {

        // Opens the privacy URL from resources in whatever app handles ACTION_VIEW for it.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.register_privacy_url)));
        startActivity(viewIntent);
    }

    /**
     * Send registration request.
     */
    class RegisterTask extends AsyncTask<Void, Void, String> {

        /**
         * Send registration request.
         *
         * @return Response from server.
         */
        protected String sendRegistrationRequest(Void... args) {

            BufferedReader reader;
            HttpURLConnection conn;
            StringBuilder response;

            // a1 and a2 come from resources, and a5 to a8 come from android.os.Build; each empty
            // Build value becomes "-", so those parameters always carry at least one character.
            String a1 = getResources().getString(R.string.app_product);
            String a2 = getResources().getString(R.string.app_language);
            String a5 = Build.BRAND;
            String a6 = Build.MODEL;
            String a7 = Build.SERIAL;
            String a8 = Build.VERSION.RELEASE;
            if (a5.length() <= 0) {
                a5 = "-";
            }
            if (a6.length() <= 0) {
                a6 = "-";
            }
            if (a7.length() <= 0) {
                a7 = "-";
            }
            if (a8.length() <= 0) {
                a8 = "-";
            }

            String requestUrl;
            // The error prefix is the connect_error resource plus a space. handleResponse detects
            // a failure by this same prefix, so the two must stay in step. A failure then reads as
            // that text followed by the exception message, or by "null" when the exception has no
            // message.
            String error = getResources().getString(R.string.connect_error) + " ";
            String website = getResources().getString(R.string.register_url);
            try {
                requestUrl = website + "a1=" + URLEncoder.encode(a1, "UTF-8");
                requestUrl += "&a2=" + URLEncoder.encode(a2, "UTF-8");
                requestUrl += "&a3=" + URLEncoder.encode(email, "UTF-8");
                requestUrl += "&a4=" + URLEncoder.encode(uuid, "UTF-8");
                requestUrl += "&a5=" + URLEncoder.encode(a5, "UTF-8");
                requestUrl += "&a6=" + URLEncoder.encode(a6, "UTF-8");
                requestUrl += "&a7=" + URLEncoder.encode(a7, "UTF-8");
                requestUrl += "&a8=" + URLEncoder.encode(a8, "UTF-8");
                // With default settings the connection issues a GET. getInputStream throws for
                // HTTP error statuses, and that exception lands in the outer catch.
                conn = (HttpURLConnection) (new URL(requestUrl).openConnection());
                try {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    response = new StringBuilder();
                    String line;
                    // readLine drops line endings, so "\n" is appended after each line; a
                    // non-empty reply therefore always ends with a newline.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                        response.append("\n");
                    }
                    reader.close();
                    return response.toString();
                } finally {
                    // Disconnects whether reading succeeded or threw; a thrown exception still
                    // reaches the outer catch afterwards.
                    conn.disconnect();
                }
            } catch (Exception e) {
                // Catches every Exception, including encoding and malformed-URL errors, and turns
                // it into text, so doInBackground returns normally and onPostExecute always
                // receives a string.
                return error + e.getMessage();
            }
        }

        /**
         * Handle response.
         *
         * @param response
         *            JSON response from registration server.
         */
        protected void handleResponse(String response) {

            SharedPreferences.Editor editor;
            Snackbar snackbar;

            // Hidden before any branch, so the progress bar clears on every outcome, including the
            // early return.
            progressBar.setVisibility(View.GONE);

            if (response.startsWith(getResources().getString(R.string.connect_error))) {
                snackbar = Snackbar.make(findViewById(R.id.content_register), response, Snackbar.LENGTH_LONG);
                snackbar.show();
                return;
            }

            JSONObject jsonObject;
            int error;
            String errorMessage;
            try {
                jsonObject = new JSONObject(new JSONTokener(response));
                // Both "error" and "error_message" are required. A reply that is no object, or a
                // missing key, throws JSONException, and its message is shown instead.
                error = jsonObject.getInt("error");
                errorMessage = jsonObject.getString("error_message");
                // Only an error of 0 counts as success. The email is saved under preference_email,
                // which makes the next onCreate lock the form, and the field and button are locked
                // right away.
                if (error == 0) {
                    editor = emailPrefs.edit();
                    editor.putString(getResources().getString(R.string.preference_email), email);
                    editor.commit();
                    emailField.setFocusable(false);
                    emailField.setClickable(false);
                    registerButton.setEnabled(false);
                    snackbar = Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.register_success), Snackbar.LENGTH_LONG);
                } else {
                    // Any nonzero error shows the server's error_message text as it came.
                    snackbar = Snackbar.make(findViewById(R.id.content_register), errorMessage, Snackbar.LENGTH_LONG);
                }
                snackbar.show();

            } catch (JSONException e) {
                snackbar = Snackbar.make(findViewById(R.id.content_register), e.getMessage(), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }

        /**
         * Pre-execute task.
         */
        @Override
        protected void onPreExecute() {

            // Runs on the main thread before the request. The progress bar it shows is hidden
            // again by handleResponse.
            Snackbar snackbar = Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.register_registering), Snackbar.LENGTH_SHORT);
            snackbar.show();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... args) {

            // Runs on a worker thread; sendRegistrationRequest reads resources, Build values and
            // the uuid and email fields, and touches no view.
            return sendRegistrationRequest(args);
        }

        @Override
        protected void onPostExecute(String response) {

            // Runs on the main thread with the string from doInBackground, which is never null
            // here because every path there returns text.
            handleResponse(response);
        }
    }
}
