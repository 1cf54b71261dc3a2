/*
 * Shows a one-day weather summary for up to five saved places, keeping each server reply in
 * SharedPreferences and fetching again only when its stored timestamp is older than the cache
 * limit for the current edition. onCreate binds the views, opens the preference files, fills in
 * missing settings and starts the version and notice checks. onStart reloads the settings, applies
 * the colour theme and, for each filled slot the edition allows, draws the cached forecast before
 * deciding whether to refresh it. Each refreshLocationN starts a matching AsyncTask that downloads
 * JSON off the main thread, flattens it into a semicolon-separated record, saves the record and a
 * timestamp, and then calls showForecastN to redraw from preferences. The edition field, "F" or
 * "P", gates slots 3 to 5 and the cache lifetime, and the version check can change it and wipe
 * those slots.
 */
package com.dorvelia.weatherforecast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All per-slot state lives in parallel numbered fields rather than arrays, so a change to one
 * slot's handling has to be copied into its siblings: refreshLocationN, LocationNForecastTask,
 * showForecastN, the matching block in onStart, and for slots 3 to 5 also clearLocations.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Each SharedPreferences field wraps its own preference file, opened in onCreate under a
     * resource string name, and the single value inside is stored under that same string as its
     * key. Reads and writes must use the same pair, otherwise getString quietly returns the
     * default.
     */
    private SharedPreferences editionPrefs;
    private SharedPreferences uuidPrefs;
    private SharedPreferences emailPrefs;
    private SharedPreferences notifyIdPrefs;
    private SharedPreferences backgroundPrefs;
    private SharedPreferences dateFormatPrefs;
    private SharedPreferences temperatureUnitPrefs;

    /**
     * Per-slot files for the saved location text, such as the "Country, City" or "Country, Region,
     * City" strings that defaultLocation produces and extractCityName splits. A slot with no
     * location holds an empty value, which onStart treats as unused.
     */
    private SharedPreferences location1Prefs;
    private SharedPreferences location2Prefs;
    private SharedPreferences location3Prefs;
    private SharedPreferences location4Prefs;
    private SharedPreferences location5Prefs;

    /**
     * Per-slot files for the time of the last successful download, written in yyyy/MM/dd HH:mm:ss
     * form by the forecast tasks and read back by isCacheFresh.
     */
    private SharedPreferences updated1Prefs;
    private SharedPreferences updated2Prefs;
    private SharedPreferences updated3Prefs;
    private SharedPreferences updated4Prefs;
    private SharedPreferences updated5Prefs;

    /**
     * Per-slot files for the flattened forecast record written by the tasks and parsed by
     * showForecastN, six semicolon-separated fields per day.
     */
    private SharedPreferences weather1Prefs;
    private SharedPreferences weather2Prefs;
    private SharedPreferences weather3Prefs;
    private SharedPreferences weather4Prefs;
    private SharedPreferences weather5Prefs;

    /**
     * Holds "F" or "P" once onCreate has run. It sets the cache lifetime in isCacheFresh and
     * decides whether onStart shows slots 3 to 5. VersionCheckTask can overwrite it.
     */
    private String edition;
    /**
     * Generated once with UUID.randomUUID and then stored, so every request from this install
     * sends the same value as a4 for as long as the preference file lasts.
     */
    private String uuid;
    /**
     * Falls back to "-" in onCreate without being written back, so a stored address takes effect
     * the next time onCreate runs.
     */
    private String email;
    /**
     * Sent as a9 by NotifyCheckTask and replaced by the notify_id of each accepted notice, so the
     * next check reports the notice this install last received.
     */
    private String notifyId;
    /**
     * dateFormat is a SimpleDateFormat pattern used to display forecast dates. For
     * temperatureUnit, only "C" selects the Celsius columns in showForecastN, and any other value
     * selects Fahrenheit.
     */
    private String dateFormat;
    private String temperatureUnit;
    /**
     * Compared with the back_color_* resource strings in onStart. If onStart finds it empty, it
     * treats the start as the first run.
     */
    private String background;

    /**
     * In-memory copies of the location files, reloaded at every onStart and read by the forecast
     * tasks when they build their request URLs.
     */
    private String location1;
    private String location2;
    private String location3;
    private String location4;
    private String location5;

    /**
     * Cached forecast records. showForecastN reloads these from preferences before parsing, so the
     * field and the file agree after every draw.
     */
    private String weather1;
    private String weather2;
    private String weather3;
    private String weather4;
    private String weather5;

    /**
     * Timestamps of the last download for each slot, compared against the current time by
     * isCacheFresh.
     */
    private String updated1;
    private String updated2;
    private String updated3;
    private String updated4;
    private String updated5;

    /**
     * Views bound once in onCreate. The row for slot N uses the city, date, max, min and icon
     * views with the same number, and a row is shown or hidden as a group.
     */
    private RelativeLayout contentLayout;
    private ProgressBar progressBar;
    private TextView city1Text;
    private TextView city2Text;
    private TextView city3Text;
    private TextView city4Text;
    private TextView city5Text;
    private TextView date1Text;
    private TextView date2Text;
    private TextView date3Text;
    private TextView date4Text;
    private TextView date5Text;
    private TextView maxTemp1Text;
    private TextView maxTemp2Text;
    private TextView maxTemp3Text;
    private TextView maxTemp4Text;
    private TextView maxTemp5Text;
    private TextView minTemp1Text;
    private TextView minTemp2Text;
    private TextView minTemp3Text;
    private TextView minTemp4Text;
    private TextView minTemp5Text;
    private ImageView icon1Image;
    private ImageView icon2Image;
    private ImageView icon3Image;
    private ImageView icon4Image;
    private ImageView icon5Image;

    /**
     * Both are filled by NotifyCheckTask from the server reply. notifyMessage is read when
     * showNotifyDialog builds the dialog, and notifyUrl only when the user presses OK.
     */
    private String notifyUrl;
    private String notifyMessage;

    /**
     * Cache lifetimes in whole hours, compared against a truncated hour count. With 12, a record
     * up to 11 hours 59 minutes old is still reused on any edition other than "P".
     */
    private int freeCacheHours = 12;
    /**
     * With 1, only a record less than one full hour old counts as fresh on edition "P", so that
     * edition downloads far more often.
     */
    private int paidCacheHours = 1;

    /**
     * Returns true only when the stamp parses and its age in whole hours is below the limit for
     * the current edition. onStart uses a true result to skip the network request for that slot.
     */
    private boolean isCacheFresh(String updated) {
        boolean isFresh = false;
        long hours = 0;

        // A stamp written by the tasks is 19 characters long. A value cleared by clearLocations or
        // never written fails this test, skips parsing and counts as stale, which forces a
        // download.
        if (updated.length() > 10) {
            // Set the date pattern
            String pattern = "yyyy/MM/dd HH:mm:ss";

            // Create a new date format
            SimpleDateFormat inFormat = new SimpleDateFormat(pattern);

            // The pattern matches the one the forecast tasks use when writing updatedN, and both
            // sides use the default time zone, so the subtraction compares like with like.
            Calendar calendar = Calendar.getInstance();
            Date now = calendar.getTime();

            try {
                // parse throws ParseException on text that does not match the pattern, and the
                // catch below turns that into a stale result.
                Date previous = inFormat.parse(updated);

                // A stamp later than the current time makes diffMS negative, so hours is negative
                // and falls below either limit, and the slot counts as fresh.
                long diffMS = now.getTime() - previous.getTime();

                // Integer division truncates. A stamp 90 minutes old gives hours 1, and one 59
                // minutes old gives hours 0.
                hours = diffMS / (60 * 60 * 1000);

                // Only the exact value "P" uses the paid limit. For "P", a stamp 59 minutes old
                // gives hours 0, which is below 1, so it is fresh, while 61 minutes gives 1 and is
                // stale. Any other edition keeps the cache until the whole-hour age reaches 12.
                if (this.edition.equals("P")) {
                    if (hours < this.paidCacheHours) {
                        isFresh = true;
                    }
                }
                else {
                    if (hours < this.freeCacheHours) {
                        isFresh = true;
                    }
                }
            }
            catch (Exception e) {
                // Any exception while parsing or comparing ends here with a stale result, so a
                // damaged stamp leads to a new download rather than a crash.
                isFresh = false;
            }
        }

        return isFresh;
    }

    /**
     * Builds the forecast request by appending nine URL-encoded query parameters, a1 to a9, to the
     * main_weather_url resource. It is called from doInBackground of every location task, so it
     * only reads fields and resources and touches no views.
     */
    private String buildWeatherUrl(String location) {
        String url;

        String a1 = getResources().getString(R.string.app_product);
        String a2 = getResources().getString(R.string.app_language);
        // Device brand, model, serial and OS release are sent as a5 to a8. Any of them that is
        // blank becomes "-" below, so every parameter carries a value.
        String a5 = Build.BRAND;
        String a6 = Build.MODEL;
        String a7 = Build.SERIAL;
        String a8 = Build.VERSION.RELEASE;

        // The same four blank checks appear in VersionCheckTask and NotifyCheckTask, and the three
        // places must change together to keep the parameter format consistent.
        if (a5.length() <= 0)
            a5 = "-";
        if (a6.length() <= 0)
            a6 = "-";
        if (a7.length() <= 0)
            a7 = "-";
        if (a8.length() <= 0)
            a8 = "-";

        // The a1= text is appended straight after this string, so the resource must already end
        // with whatever query separator it needs.
        String baseUrl = getResources().getString(R.string.main_weather_url);

        try {
            // URLEncoder with UTF-8 turns spaces into "+" and commas into "%2C", so "Canada,
            // Ontario, Toronto" is sent as a9=Canada%2C+Ontario%2C+Toronto.
            url = baseUrl + "a1=" + URLEncoder.encode(a1, "UTF-8");
            url += "&a2=" + URLEncoder.encode(a2, "UTF-8");
            url += "&a3=" + URLEncoder.encode(this.email, "UTF-8");
            url += "&a4=" + URLEncoder.encode(this.uuid, "UTF-8");
            url += "&a5=" + URLEncoder.encode(a5, "UTF-8");
            url += "&a6=" + URLEncoder.encode(a6, "UTF-8");
            url += "&a7=" + URLEncoder.encode(a7, "UTF-8");
            url += "&a8=" + URLEncoder.encode(a8, "UTF-8");
            url += "&a9=" + URLEncoder.encode(location, "UTF-8");
        }
        catch (Exception e) {
            // On failure the URL becomes "-". new URL rejects that in doInBackground, and the
            // resulting exception is reported through the same connect_error path as a network
            // failure.
            url = "-";
        }
        return url;
    }

    /**
     * Keeps the last comma-separated part for inputs of one to three parts and trims it. For
     * example, "UK, London" gives "London", "Canada, Ontario, Toronto" gives "Toronto", and
     * "Singapore" stays "Singapore".
     */
    private String extractCityName(String location) {
        String cityName = "";

        String[] tokens = location.split(",");
        // split drops trailing empty parts. An input with four or more parts matches no branch, so
        // the method returns an empty name and onStart shows a blank city label.
        if (tokens.length == 1) {
            cityName = tokens[0];
        }
        else if (tokens.length == 2) {
            cityName = tokens[1];
        }
        else if (tokens.length == 3) {
            cityName = tokens[2];
        }
        // Trimming removes the space that follows each comma in the stored text, so " London" is
        // shown as "London".
        cityName = cityName.trim();

        return cityName;
    }

    /**
     * Maps the two-letter country code of the device locale to a city for slot 1. As a side effect
     * it also sets temperatureUnit, and onStart stores both values, but only on the first run.
     */
    private String defaultLocation() {
        String location;

        // Get the default location based on the country; countries using Fahrenheit switch the unit
        String country = getResources().getConfiguration().locale.getCountry();
        // The unit starts as "C" on every call. Only the branches for BS, BZ, GU, KY, PR, PW and
        // VI, plus the final fallback, switch it to "F".
        this.temperatureUnit = "C";
        if (country.equals("AD"))
            location = "Andorra, Andorra la Vella";
        else if (country.equals("AE"))
            location = "United Arab Emirates, Dubai";
        else if (country.equals("AF"))
            location = "Afghanistan, Kabul";
        else if (country.equals("AG"))
            location = "Antigua and Barbuda, St. John's";
        else if (country.equals("AI"))
            location = "Anguilla, The Valley";
        else if (country.equals("AL"))
            location = "Albania, Tirana";
        else if (country.equals("AM"))
            location = "Armenia, Yerevan";
        else if (country.equals("AO"))
            location = "Angola, Luanda";
        else if (country.equals("AR"))
            location = "Argentina, Buenos Aires";
        else if (country.equals("AS"))
            location = "American Samoa, Pago Pago";
        else if (country.equals("AT"))
            location = "Austria, Vienna";
        else if (country.equals("AU"))
            location = "Australia, Sydney";
        else if (country.equals("AW"))
            location = "Aruba, Oranjestad";
        else if (country.equals("AX"))
            location = "Aland Islands, Mariehamn";
        else if (country.equals("AZ"))
            location = "Azerbaijan, Baku";
        else if (country.equals("BA"))
            location = "Bosnia and Herzegovina, Sarajevo";
        else if (country.equals("BB"))
            location = "Barbados, Bridgetown";
        else if (country.equals("BD"))
            location = "Bangladesh, Dhaka";
        else if (country.equals("BE"))
            location = "Belgium, Brussels";
        else if (country.equals("BF"))
            location = "Burkina Faso, Ouagadougou";
        else if (country.equals("BG"))
            location = "Bulgaria, Sofia";
        else if (country.equals("BH"))
            location = "Bahrain, Manama";
        else if (country.equals("BI"))
            location = "Burundi, Bujumbura";
        else if (country.equals("BJ"))
            location = "Benin, Cotonou";
        else if (country.equals("BL"))
            location = "Saint Barthelemy, Gustavia";
        else if (country.equals("BM"))
            location = "Bermuda, Hamilton";
        else if (country.equals("BN"))
            location = "Brunei, Bandar Seri Begawan";
        else if (country.equals("BO"))
            location = "Bolivia, Santa Cruz de la Sierra";
        else if (country.equals("BR"))
            location = "Brazil, Sao Paulo";
        else if (country.equals("BS")) {
            // Branches that change the unit need braces because they run two statements. A
            // one-line branch added here would leave the unit at "C".
            location = "Bahamas, Nassau";
            this.temperatureUnit = "F";
        }
        else if (country.equals("BT"))
            location = "Bhutan, Thimphu";
        else if (country.equals("BW"))
            location = "Botswana, Gaborone";
        else if (country.equals("BY"))
            location = "Belarus, Minsk";
        else if (country.equals("BZ")) {
            // Belize is one of the codes whose default unit is Fahrenheit, and the unit set here
            // becomes the stored preference on the first run.
            location = "Belize, Belmopan";
            this.temperatureUnit = "F";
        }
        else if (country.equals("CA"))
            location = "Canada, Ontario, Toronto";
        else if (country.equals("CD"))
            location = "DR Congo, Kinshasa";
        else if (country.equals("CF"))
            location = "Central African Republic, Bangui";
        else if (country.equals("CG"))
            location = "Congo, Brazzaville";
        else if (country.equals("CH"))
            location = "Switzerland, Zurich";
        else if (country.equals("CI"))
            location = "Cote d'Ivoire, Abidjan";
        else if (country.equals("CK"))
            location = "Cook Islands, Avarua";
        else if (country.equals("CL"))
            location = "Chile, Santiago";
        else if (country.equals("CM"))
            location = "Cameroon, Yaounde";
        else if (country.equals("CN"))
            location = "China, Beijing";
        else if (country.equals("CO"))
            location = "Colombia, Bogota";
        else if (country.equals("CR"))
            location = "Costa Rica, San Jose";
        else if (country.equals("CU"))
            location = "Cuba, Havana";
        else if (country.equals("CV"))
            location = "Cabo Verde, Praia";
        else if (country.equals("CW"))
            location = "Curacao, Willemstad";
        else if (country.equals("CY"))
            location = "Cyprus, Nicosia";
        else if (country.equals("CZ"))
            location = "Czech Republic, Prague";
        else if (country.equals("DE"))
            location = "Germany, Berlin";
        else if (country.equals("DJ"))
            location = "Djibouti, Djibouti City";
        else if (country.equals("DK"))
            location = "Denmark, Copenhagen";
        else if (country.equals("DM"))
            location = "Dominica, Roseau";
        else if (country.equals("DO"))
            location = "Dominican Republic, Santo Domingo";
        else if (country.equals("DZ"))
            location = "Algeria, Algiers";
        else if (country.equals("EC"))
            location = "Ecuador, Quito";
        else if (country.equals("EE"))
            location = "Estonia, Tallinn";
        else if (country.equals("EG"))
            location = "Egypt, Cairo";
        else if (country.equals("EH"))
            location = "Western Sahara, Laayoune";
        else if (country.equals("ER"))
            location = "Eritrea, Asmara";
        else if (country.equals("ES"))
            location = "Spain, Madrid";
        else if (country.equals("ET"))
            location = "Ethiopia, Addis Ababa";
        else if (country.equals("FI"))
            location = "Finland, Helsinki";
        else if (country.equals("FJ"))
            location = "Fiji, Suva";
        else if (country.equals("FK"))
            location = "Falkland Islands, Stanley";
        else if (country.equals("FM"))
            location = "Micronesia, Palikir";
        else if (country.equals("FO"))
            location = "Faroe Islands, Torshavn";
        else if (country.equals("FR"))
            location = "France, Paris";
        else if (country.equals("GA"))
            location = "Gabon, Libreville";
        else if (country.equals("GB"))
            location = "UK, London";
        else if (country.equals("GD"))
            location = "Grenada, St. George's";
        else if (country.equals("GE"))
            location = "Georgia, Kutaisi";
        else if (country.equals("GF"))
            location = "French Guiana, Cayenne";
        else if (country.equals("GG"))
            location = "Guernsey, St. Peter Port";
        else if (country.equals("GH"))
            location = "Ghana, Accra";
        else if (country.equals("GI"))
            location = "Gibraltar";
        else if (country.equals("GL"))
            location = "Greenland, Nuuk";
        else if (country.equals("GM"))
            location = "Gambia, Banjul";
        else if (country.equals("GN"))
            location = "Guinea, Conakry";
        else if (country.equals("GP"))
            location = "Guadeloupe, Basse-Terre";
        else if (country.equals("GQ"))
            location = "Equatorial Guinea, Malabo";
        else if (country.equals("GR"))
            location = "Greece, Athens";
        else if (country.equals("GT"))
            location = "Guatemala, Guatemala City";
        else if (country.equals("GU")) {
            // Guam also switches to Fahrenheit. Entries without a comma, such as Gibraltar above,
            // display their whole text as the city name.
            location = "Guam, Hagatna";
            this.temperatureUnit = "F";
        }
        else if (country.equals("GW"))
            location = "Guinea-Bissau, Bissau";
        else if (country.equals("GY"))
            location = "Guyana, Georgetown";
        else if (country.equals("HK"))
            location = "China, Hong Kong";
        else if (country.equals("HN"))
            location = "Honduras, Tegucigalpa";
        else if (country.equals("HR"))
            location = "Croatia, Zagreb";
        else if (country.equals("HT"))
            location = "Haiti, Port-au-Prince";
        else if (country.equals("HU"))
            location = "Hungary, Budapest";
        else if (country.equals("ID"))
            location = "Indonesia, Jakarta";
        else if (country.equals("IE"))
            location = "Ireland, Dublin";
        else if (country.equals("IL"))
            location = "Israel, Tel Aviv";
        else if (country.equals("IM"))
            location = "Isle of Man, Douglas";
        else if (country.equals("IN"))
            location = "India, New Delhi";
        else if (country.equals("IQ"))
            location = "Iraq, Baghdad";
        else if (country.equals("IR"))
            location = "Iran, Tehran";
        else if (country.equals("IS"))
            location = "Iceland, Reykjavik";
        else if (country.equals("IT"))
            location = "Italy, Rome";
        else if (country.equals("JE"))
            location = "Jersey, St. Helier";
        else if (country.equals("JM"))
            location = "Jamaica, Kingston";
        else if (country.equals("JO"))
            location = "Jordan, Amman";
        else if (country.equals("JP"))
            location = "Japan, Tokyo";
        else if (country.equals("KE"))
            location = "Kenya, Nairobi";
        else if (country.equals("KG"))
            location = "Kyrgyzstan, Bishkek";
        else if (country.equals("KH"))
            location = "Cambodia, Phnom Penh";
        else if (country.equals("KI"))
            location = "Kiribati, Tarawa";
        else if (country.equals("KM"))
            location = "Comoros, Moroni";
        else if (country.equals("KN"))
            location = "Saint Kitts and Nevis, Basseterre";
        else if (country.equals("KP"))
            location = "North Korea, Pyongyang";
        else if (country.equals("KR"))
            location = "South Korea, Seoul";
        else if (country.equals("KW"))
            location = "Kuwait, Kuwait City";
        else if (country.equals("KY")) {
            location = "Cayman Islands, George Town";
            this.temperatureUnit = "F";
        }
        else if (country.equals("KZ"))
            location = "Kazakhstan, Astana";
        else if (country.equals("LA"))
            location = "Laos, Vientiane";
        else if (country.equals("LB"))
            location = "Lebanon, Beirut";
        else if (country.equals("LC"))
            location = "Saint Lucia, Castries";
        else if (country.equals("LI"))
            location = "Liechtenstein, Vaduz";
        else if (country.equals("LK"))
            location = "Sri Lanka, Colombo";
        else if (country.equals("LR"))
            location = "Liberia, Monrovia";
        else if (country.equals("LS"))
            location = "Lesotho, Maseru";
        else if (country.equals("LT"))
            location = "Lithuania, Vilnius";
        else if (country.equals("LU"))
            location = "Luxembourg";
        else if (country.equals("LV"))
            location = "Latvia, Riga";
        else if (country.equals("LY"))
            location = "Libya, Tripoli";
        else if (country.equals("MA"))
            location = "Morocco, Rabat";
        else if (country.equals("MC"))
            location = "Monaco, Monaco";
        else if (country.equals("MD"))
            location = "Moldova, Chisinau";
        else if (country.equals("ME"))
            location = "Montenegro, Cetinje";
        else if (country.equals("MF"))
            location = "Saint Martin, Marigot";
        else if (country.equals("MG"))
            location = "Madagascar, Antananarivo";
        else if (country.equals("MH"))
            location = "Marshall Islands, Majuro";
        else if (country.equals("MK"))
            location = "Macedonia, Skopje";
        else if (country.equals("ML"))
            location = "Mali, Bamako";
        else if (country.equals("MM"))
            location = "Myanmar, Naypyidaw";
        else if (country.equals("MN"))
            location = "Mongolia, Ulaanbaatar";
        else if (country.equals("MO"))
            location = "China, Macau";
        else if (country.equals("MP"))
            location = "Northern Mariana Islands, Saipan";
        else if (country.equals("MQ"))
            location = "Martinique, Fort-de-France";
        else if (country.equals("MR"))
            location = "Mauritania, Nouakchott";
        else if (country.equals("MS"))
            location = "Montserrat, Brades Estate";
        else if (country.equals("MT"))
            location = "Malta, Valletta";
        else if (country.equals("MU"))
            location = "Mauritius, Port Louis";
        else if (country.equals("MV"))
            location = "Maldives, Male";
        else if (country.equals("MW"))
            location = "Malawi, Lilongwe";
        else if (country.equals("MX"))
            location = "Mexico, Mexico City";
        else if (country.equals("MY"))
            location = "Malaysia, Kuala Lumpur";
        else if (country.equals("MZ"))
            location = "Mozambique, Maputo";
        else if (country.equals("NA"))
            location = "Namibia, Windhoek";
        else if (country.equals("NC"))
            location = "New Caledonia, Noumea";
        else if (country.equals("NE"))
            location = "Niger, Niamey";
        else if (country.equals("NF"))
            location = "Norfolk Island, Kingston";
        else if (country.equals("NG"))
            location = "Nigeria, Abuja";
        else if (country.equals("NI"))
            location = "Nicaragua, Managua";
        else if (country.equals("NL"))
            location = "Netherlands, Amsterdam";
        else if (country.equals("NO"))
            location = "Norway, Oslo";
        else if (country.equals("NP"))
            location = "Nepal, Kathmandu";
        else if (country.equals("NR"))
            location = "Nauru, Yaren";
        else if (country.equals("NU"))
            location = "Niue, Alofi";
        else if (country.equals("NZ"))
            location = "New Zealand, Auckland";
        else if (country.equals("OM"))
            location = "Oman, Muscat";
        else if (country.equals("PA"))
            location = "Panama, Panama City";
        else if (country.equals("PE"))
            location = "Peru, Lima";
        else if (country.equals("PF"))
            location = "French Polynesia, Papeete";
        else if (country.equals("PG"))
            location = "Papua New Guinea, Port Moresby";
        else if (country.equals("PH"))
            location = "Philippines, Manila";
        else if (country.equals("PK"))
            location = "Pakistan, Islamabad";
        else if (country.equals("PL"))
            location = "Poland, Warsaw";
        else if (country.equals("PM"))
            location = "Saint Pierre and Miquelon, St. Pierre";
        else if (country.equals("PN"))
            location = "Pitcairn, Adamstown";
        else if (country.equals("PR")) {
            // Puerto Rico gets Fahrenheit as well, and the extractCityName trace for this entry
            // gives "San Juan".
            location = "Puerto Rico, San Juan";
            this.temperatureUnit = "F";
        }
        else if (country.equals("PT"))
            location = "Portugal, Lisbon";
        else if (country.equals("PW")) {
            location = "Palau, Ngerulmud";
            this.temperatureUnit = "F";
        }
        else if (country.equals("PY"))
            location = "Paraguay, Asuncion";
        else if (country.equals("QA"))
            location = "Qatar, Doha";
        else if (country.equals("RE"))
            location = "Reunion, Saint-Denis";
        else if (country.equals("RO"))
            location = "Romania, Bucharest";
        else if (country.equals("RS"))
            location = "Serbia, Belgrade";
        else if (country.equals("RU"))
            location = "Russia, Moscow";
        else if (country.equals("RW"))
            location = "Rwanda, Kigali";
        else if (country.equals("SA"))
            location = "Saudi Arabia, Riyadh";
        else if (country.equals("SB"))
            location = "Solomon Islands, Honiara";
        else if (country.equals("SC"))
            location = "Seychelles, Victoria";
        else if (country.equals("SD"))
            location = "Sudan, Khartoum-Omdurman";
        else if (country.equals("SE"))
            location = "Sweden, Stockholm";
        else if (country.equals("SG"))
            location = "Singapore";
        else if (country.equals("SH"))
            location = "Saint Helena, Jamestown";
        else if (country.equals("SI"))
            location = "Slovenia, Ljubljana";
        else if (country.equals("SK"))
            location = "Slovakia, Bratislava";
        else if (country.equals("SL"))
            location = "Sierra Leone, Freetown";
        else if (country.equals("SM"))
            location = "San Marino, San Marino";
        else if (country.equals("SN"))
            location = "Senegal, Dakar";
        else if (country.equals("SO"))
            location = "Somalia, Mogadishu";
        else if (country.equals("SR"))
            location = "Suriname, Paramaribo";
        else if (country.equals("SS"))
            location = "South Sudan, Juba";
        else if (country.equals("ST"))
            location = "Sao Tome and Principe, Sao Tome";
        else if (country.equals("SV"))
            location = "El Salvador, San Salvador";
        else if (country.equals("SX"))
            location = "Sint Maarten, Philipsburg";
        else if (country.equals("SY"))
            location = "Syria, Damascus";
        else if (country.equals("SZ"))
            location = "Swaziland, Lobamba";
        else if (country.equals("TC"))
            location = "Turks and Caicos Islands, Cockburn Town";
        else if (country.equals("TD"))
            location = "Chad, Ndjamena";
        else if (country.equals("TG"))
            location = "Togo, Lome";
        else if (country.equals("TH"))
            location = "Thailand, Bangkok";
        else if (country.equals("TJ"))
            location = "Tajikistan, Dushanbe";
        else if (country.equals("TK"))
            location = "Tokelau, Nukunonu";
        else if (country.equals("TL"))
            location = "Timor-Leste, Dili";
        else if (country.equals("TM"))
            location = "Turkmenistan, Ashgabat";
        else if (country.equals("TN"))
            location = "Tunisia, Tunis";
        else if (country.equals("TO"))
            location = "Tonga, Nuku'alofa";
        else if (country.equals("TR"))
            location = "Turkey, Ankara";
        else if (country.equals("TT"))
            location = "Trinidad and Tobago, Port of Spain";
        else if (country.equals("TV"))
            location = "Tuvalu, Funafuti";
        else if (country.equals("TW"))
            location = "Taiwan, Taipei";
        else if (country.equals("TZ"))
            location = "Tanzania, Dar es Salaam";
        else if (country.equals("UA"))
            location = "Ukraine, Kiev";
        else if (country.equals("UG"))
            location = "Uganda, Kampala";
        else if (country.equals("UY"))
            location = "Uruguay, Montevideo";
        else if (country.equals("UZ"))
            location = "Uzbekistan, Tashkent";
        else if (country.equals("VC"))
            location = "Saint Vincent and the Grenadines, Kingstown";
        else if (country.equals("VE"))
            location = "Venezuela, Caracas";
        else if (country.equals("VG"))
            location = "British Virgin Islands, Road Town";
        else if (country.equals("VI")) {
            location = "US Virgin Islands, Charlotte Amalie";
            this.temperatureUnit = "F";
        }
        else if (country.equals("VN"))
            location = "Vietnam, Hanoi";
        else if (country.equals("VU"))
            location = "Vanuatu, Port Vila";
        else if (country.equals("WF"))
            location = "Wallis and Futuna Islands, Mata-Utu";
        else if (country.equals("WS"))
            location = "Samoa, Apia";
        else if (country.equals("YE"))
            location = "Yemen, Sana'a";
        else if (country.equals("YT"))
            location = "Mayotte, Mamoudzou";
        else if (country.equals("ZA"))
            location = "South Africa, Cape Town";
        else if (country.equals("ZM"))
            location = "Zambia, Lusaka";
        else if (country.equals("ZW"))
            location = "Zimbabwe, Harare";
        else
        {
            // Any code not listed, the US included, reaches this branch and gets New York in
            // Fahrenheit.
            location = "USA, New York";
            this.temperatureUnit = "F";
        }

        // The returned text is later passed to extractCityName for display and to buildWeatherUrl
        // as a9, so its comma layout decides which part is shown.
        return location;
    }

    /**
     * Starts a download for slot 1 only when the connectivity service reports an active, connected
     * network. Otherwise it shows a no-network Snackbar and leaves the cached forecast on screen.
     */
    private void refreshLocation1() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is why the null test
        // comes before isConnected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // An AsyncTask instance can execute only once, so each refresh creates a new task
            // object.
            new Location1ForecastTask().execute();
        }
        else {
            // The Snackbar is attached to the content_main layout, the same root whose background
            // onStart sets.
            Snackbar.make(findViewById(R.id.content_main),
                    getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * A non-static inner task for slot 1. It reads location1 and the activity's preference fields
     * directly, downloads on a background thread, and then saves and draws the result on the main
     * thread in onPostExecute.
     */
    class Location1ForecastTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // The progress bar is shared with the other location tasks. onPreExecute runs on the
            // main thread before the download starts, and onPostExecute hides the bar again.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns either the whole response body or connect_error followed by a space and the
            // exception message. The result is never null, which onPostExecute relies on when it
            // calls startsWith.
            String result = "";
            HttpURLConnection urlConnection = null;

            // location1 is read on the background thread, so the slot's value at the moment the
            // task runs decides which place is requested.
            String url = buildWeatherUrl(location1);
            String connectError = getResources().getString(R.string.connect_error) + " ";
            try {
                URL downloadUrl = new URL(url);

                // With no method set the request is a GET. A failing HTTP status makes
                // getInputStream throw, and that lands in the catch below.
                urlConnection = (HttpURLConnection) downloadUrl.openConnection();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                // readLine strips line endings, so each line gets "\n" added back. The JSON
                // tokenizer treats these as whitespace.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                bufferedReader.close();

                result = stringBuilder.toString();
            }
            catch (Exception e) {
                // Prefixing the message with connect_error lets onPostExecute tell a failed
                // download from a real body, since it only receives one string.
                result = connectError + e.getMessage();
            } finally {
                // disconnect runs on both paths, so the connection is released even when reading
                // fails part-way.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // The returned string is handed by AsyncTask to onPostExecute on the main thread.
            return result;
        }

        /**
         * Runs on the main thread, so it may update views and preferences. It hides the progress
         * bar and then handles one of three outcomes: a connect error, an error reported by the
         * server, or a forecast to store.
         */
        @Override
        protected void onPostExecute(String response) {
            String date;
            String mobileIcon;
            int minC;
            int maxC;
            int minF;
            int maxF;

            progressBar.setVisibility(View.GONE);

            String connectError = getResources().getString(R.string.connect_error);
            // The check uses the prefix without the trailing space added in doInBackground, so it
            // matches every wrapped exception message.
            if (response.startsWith(connectError)) {
                Snackbar.make(findViewById(R.id.content_main), response,
                        Snackbar.LENGTH_LONG).show();
            }
            else {
                try {
                    // A body that is not a JSON object throws JSONException here, and the catch at
                    // the end shows it in a Snackbar.
                    JSONObject resultObject = new JSONObject(new JSONTokener(response));
                    // getInt and getString throw when the key is missing, so a reply must contain
                    // both error and error_message even when it succeeds.
                    int errorCode = resultObject.getInt("error");
                    String errorMsg = resultObject.getString("error_message");
                    // Only error 0 counts as success. Any other code shows the server's
                    // error_message and leaves the cached record and stamp as they were, so the
                    // next onStart tries again.
                    if (errorCode == 0) {
                        // optJSONArray returns null rather than throwing when forecast is absent
                        // or not an array.
                        JSONArray forecastArray = resultObject.optJSONArray("forecast");
                        int i;
                        // Each day becomes six fields, date;icon;min_c;max_c;min_f;max_f, and days
                        // are joined with ";" into one flat string. Two days with 3, 9, 37, 48 and
                        // then 4, 10, 39, 50 give
                        // "<date>;<icon>;3;9;37;48;<date>;<icon>;4;10;39;50", which is 12 tokens.
                        for (i=0; i < forecastArray.length(); i++) {
                            JSONObject forecastObject = forecastArray.getJSONObject(i);

                            date = forecastObject.getString("date");
                            // getInt also accepts numeric strings and truncates fractions, so a
                            // value of 9.7 is stored as 9.
                            minC = forecastObject.getInt("min_c");
                            maxC = forecastObject.getInt("max_c");
                            minF = forecastObject.getInt("min_f");
                            maxF = forecastObject.getInt("max_f");

                            String record = date;
                            // The icon name is stored as received and later becomes part of a
                            // drawable resource name in showForecast1, so it must not contain ";",
                            // which would shift every later field.
                            mobileIcon = forecastObject.getString("icon");
                            record += ";" + mobileIcon;
                            record += ";" + Integer.toString(minC);
                            record += ";" + Integer.toString(maxC);
                            record += ";" + Integer.toString(minF);
                            record += ";" + Integer.toString(maxF);
                            // Index 0 replaces the old record, so days from an earlier response
                            // never survive, and later indices append. An empty array skips the
                            // loop, and the previous record is saved again under a new stamp.
                            if (i == 0) {
                                weather1 = record;
                            }
                            else {
                                weather1 += ";" + record;
                            }
                        }

                        // commit finishes writing before it returns, so showForecast1, which reads
                        // the record back from preferences, sees the new value.
                        SharedPreferences.Editor editor = weather1Prefs.edit();
                        editor.putString(getResources().getString(R.string.preference_weather1), weather1);
                        editor.commit();

                        // Get the current time
                        DateFormat outFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();
                        Date now = calendar.getTime();

                        // The stamp uses the same pattern that isCacheFresh parses. It is written
                        // only after a successful reply, so failed downloads are retried at the
                        // next onStart.
                        updated1 = outFormat.format(now);

                        SharedPreferences.Editor updateEditor = updated1Prefs.edit();
                        updateEditor.putString(getResources().getString(R.string.preference_updated1), updated1);
                        updateEditor.commit();

                        // Only the date, icon and temperatures are redrawn here. The city label
                        // was already set by onStart.
                        showForecast1();
                    }
                    else {
                        // Errors reported by the server are shown as sent, without the
                        // connect_error prefix.
                        Snackbar.make(findViewById(R.id.content_main), errorMsg, Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e) {
                    // Malformed JSON and any missing required key, in the reply or in a forecast
                    // day, end here. Nothing is stored in that case.
                    Snackbar.make(findViewById(R.id.content_main), e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Same connectivity gate as refreshLocation1, starting the task for slot 2.
     */
    private void refreshLocation2() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            new Location2ForecastTask().execute();
        }
        else {
            Snackbar.make(findViewById(R.id.content_main),
                    getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors Location1ForecastTask for slot 2: it reads location2 and writes weather2 and
     * updated2. clearLocations never empties slot 2, so unlike slots 3 to 5 this task applies
     * every result it receives.
     */
    class Location2ForecastTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            HttpURLConnection urlConnection = null;

            // The URL is built from location2 on the background thread, so the request matches the
            // slot this task writes.
            String url = buildWeatherUrl(location2);
            String connectError = getResources().getString(R.string.connect_error) + " ";
            try {
                URL downloadUrl = new URL(url);

                urlConnection = (HttpURLConnection) downloadUrl.openConnection();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                bufferedReader.close();

                result = stringBuilder.toString();
            }
            catch (Exception e) {
                // Follows the same connect_error prefix convention as slot 1, which onPostExecute
                // uses to choose the Snackbar path.
                result = connectError + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            String date;
            String mobileIcon;
            int minC;
            int maxC;
            int minF;
            int maxF;

            progressBar.setVisibility(View.GONE);

            String connectError = getResources().getString(R.string.connect_error);
            if (response.startsWith(connectError)) {
                Snackbar.make(findViewById(R.id.content_main), response,
                        Snackbar.LENGTH_LONG).show();
            }
            else {
                try {
                    JSONObject resultObject = new JSONObject(new JSONTokener(response));
                    int errorCode = resultObject.getInt("error");
                    String errorMsg = resultObject.getString("error_message");
                    if (errorCode == 0) {
                        JSONArray forecastArray = resultObject.optJSONArray("forecast");
                        int i;
                        for (i=0; i < forecastArray.length(); i++) {
                            JSONObject forecastObject = forecastArray.getJSONObject(i);

                            date = forecastObject.getString("date");
                            minC = forecastObject.getInt("min_c");
                            maxC = forecastObject.getInt("max_c");
                            minF = forecastObject.getInt("min_f");
                            maxF = forecastObject.getInt("max_f");

                            String record = date;
                            mobileIcon = forecastObject.getString("icon");
                            record += ";" + mobileIcon;
                            record += ";" + Integer.toString(minC);
                            record += ";" + Integer.toString(maxC);
                            record += ";" + Integer.toString(minF);
                            record += ";" + Integer.toString(maxF);
                            // i == 0 resets weather2, so a new reply fully replaces the previous
                            // record rather than appending to it.
                            if (i == 0) {
                                weather2 = record;
                            }
                            else {
                                weather2 += ";" + record;
                            }
                        }

                        SharedPreferences.Editor editor = weather2Prefs.edit();
                        editor.putString(getResources().getString(R.string.preference_weather2), weather2);
                        // The record is committed before the stamp, so a stamp is never written
                        // for a record that failed to save in this method.
                        editor.commit();

                        // Get the current time
                        DateFormat outFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();
                        Date now = calendar.getTime();

                        // This stamp governs the next isCacheFresh check for slot 2.
                        updated2 = outFormat.format(now);

                        SharedPreferences.Editor updateEditor = updated2Prefs.edit();
                        updateEditor.putString(getResources().getString(R.string.preference_updated2), updated2);
                        updateEditor.commit();

                        // Redraws slot 2 from the record just committed to its preference file.
                        showForecast2();
                    }
                    else {
                        Snackbar.make(findViewById(R.id.content_main), errorMsg, Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e) {
                    Snackbar.make(findViewById(R.id.content_main), e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Called from onStart only when the edition is "P", since slots 3 to 5 are drawn only for that
     * edition.
     */
    private void refreshLocation3() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Qualifying the task with MainActivity makes no difference here; it is the same inner
            // class that slots 1 and 2 use in unqualified form.
            new MainActivity.Location3ForecastTask().execute();
        }
        else {
            Snackbar.make(findViewById(R.id.content_main),
                    getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Task for slot 3, with the same download and record format as slot 1, plus one guard after
     * the progress bar is hidden.
     */
    class Location3ForecastTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            HttpURLConnection urlConnection = null;

            // If location3 has already been cleared when this runs, the request carries an empty
            // a9, and the guard in onPostExecute then discards the reply.
            String url = buildWeatherUrl(location3);
            String connectError = getResources().getString(R.string.connect_error) + " ";
            try {
                URL downloadUrl = new URL(url);

                urlConnection = (HttpURLConnection) downloadUrl.openConnection();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                bufferedReader.close();

                result = stringBuilder.toString();
            }
            catch (Exception e) {
                result = connectError + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            String date;
            String mobileIcon;
            int minC;
            int maxC;
            int minF;
            int maxF;

            progressBar.setVisibility(View.GONE);

            // The location may have been removed in the meantime
            if (location3.length() <= 0) {
                // clearLocations empties location3 when the version check reports a non-"P"
                // edition, and it can do so while this download is running. Returning here keeps
                // the cleared slot from being stored and redrawn, and the progress bar has already
                // been hidden above.
                return;
            }

            String connectError = getResources().getString(R.string.connect_error);
            if (response.startsWith(connectError)) {
                Snackbar.make(findViewById(R.id.content_main), response,
                        Snackbar.LENGTH_LONG).show();
            }
            else {
                try {
                    JSONObject resultObject = new JSONObject(new JSONTokener(response));
                    int errorCode = resultObject.getInt("error");
                    String errorMsg = resultObject.getString("error_message");
                    // Success handling is identical to slot 1: the record is rebuilt, committed,
                    // stamped and redrawn.
                    if (errorCode == 0) {
                        JSONArray forecastArray = resultObject.optJSONArray("forecast");
                        int i;
                        for (i=0; i < forecastArray.length(); i++) {
                            JSONObject forecastObject = forecastArray.getJSONObject(i);

                            date = forecastObject.getString("date");
                            minC = forecastObject.getInt("min_c");
                            maxC = forecastObject.getInt("max_c");
                            minF = forecastObject.getInt("min_f");
                            maxF = forecastObject.getInt("max_f");

                            String record = date;
                            mobileIcon = forecastObject.getString("icon");
                            record += ";" + mobileIcon;
                            record += ";" + Integer.toString(minC);
                            record += ";" + Integer.toString(maxC);
                            record += ";" + Integer.toString(minF);
                            record += ";" + Integer.toString(maxF);
                            if (i == 0) {
                                weather3 = record;
                            }
                            else {
                                // Days after the first are appended with ";", so showForecast3
                                // still reads day one from tokens 0 to 5.
                                weather3 += ";" + record;
                            }
                        }

                        SharedPreferences.Editor editor = weather3Prefs.edit();
                        editor.putString(getResources().getString(R.string.preference_weather3), weather3);
                        editor.commit();

                        // Get the current time
                        DateFormat outFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();
                        Date now = calendar.getTime();

                        // The stamp is written only when the location is still present, so a slot
                        // cleared in the meantime keeps the empty stamp that clearLocations set.
                        updated3 = outFormat.format(now);

                        SharedPreferences.Editor updateEditor = updated3Prefs.edit();
                        updateEditor.putString(getResources().getString(R.string.preference_updated3), updated3);
                        updateEditor.commit();

                        // Redraws slot 3 from the record just stored in weather3Prefs.
                        showForecast3();
                    }
                    else {
                        Snackbar.make(findViewById(R.id.content_main), errorMsg, Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e) {
                    Snackbar.make(findViewById(R.id.content_main), e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Same connectivity gate as the other slots, starting the task for slot 4. onStart calls it
     * only for edition "P".
     */
    private void refreshLocation4() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            new MainActivity.Location4ForecastTask().execute();
        }
        else {
            Snackbar.make(findViewById(R.id.content_main),
                    getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Task for slot 4, matching the slot 3 task: same request, same record format, and the same
     * guard against a location cleared during the download.
     */
    class Location4ForecastTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            HttpURLConnection urlConnection = null;

            String url = buildWeatherUrl(location4);
            String connectError = getResources().getString(R.string.connect_error) + " ";
            try {
                URL downloadUrl = new URL(url);

                urlConnection = (HttpURLConnection) downloadUrl.openConnection();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                bufferedReader.close();

                result = stringBuilder.toString();
            }
            catch (Exception e) {
                result = connectError + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            String date;
            String mobileIcon;
            int minC;
            int maxC;
            int minF;
            int maxF;

            progressBar.setVisibility(View.GONE);

            // The location may have been removed in the meantime
            if (location4.length() <= 0) {
                // Stops here when location4 was emptied by clearLocations while the request was
                // running, so the reply is discarded without touching preferences or views.
                return;
            }

            String connectError = getResources().getString(R.string.connect_error);
            if (response.startsWith(connectError)) {
                Snackbar.make(findViewById(R.id.content_main), response,
                        Snackbar.LENGTH_LONG).show();
            }
            else {
                try {
                    // From here on the handling matches slot 1, writing weather4 and updated4 and
                    // calling showForecast4.
                    JSONObject resultObject = new JSONObject(new JSONTokener(response));
                    int errorCode = resultObject.getInt("error");
                    String errorMsg = resultObject.getString("error_message");
                    if (errorCode == 0) {
                        JSONArray forecastArray = resultObject.optJSONArray("forecast");
                        int i;
                        for (i=0; i < forecastArray.length(); i++) {
                            JSONObject forecastObject = forecastArray.getJSONObject(i);

                            date = forecastObject.getString("date");
                            minC = forecastObject.getInt("min_c");
                            maxC = forecastObject.getInt("max_c");
                            minF = forecastObject.getInt("min_f");
                            maxF = forecastObject.getInt("max_f");

                            String record = date;
                            mobileIcon = forecastObject.getString("icon");
                            record += ";" + mobileIcon;
                            record += ";" + Integer.toString(minC);
                            record += ";" + Integer.toString(maxC);
                            record += ";" + Integer.toString(minF);
                            record += ";" + Integer.toString(maxF);
                            if (i == 0) {
                                weather4 = record;
                            }
                            else {
                                weather4 += ";" + record;
                            }
                        }

                        SharedPreferences.Editor editor = weather4Prefs.edit();
                        editor.putString(getResources().getString(R.string.preference_weather4), weather4);
                        editor.commit();

                        // Get the current time
                        DateFormat outFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();
                        Date now = calendar.getTime();

                        updated4 = outFormat.format(now);

                        SharedPreferences.Editor updateEditor = updated4Prefs.edit();
                        updateEditor.putString(getResources().getString(R.string.preference_updated4), updated4);
                        updateEditor.commit();

                        showForecast4();
                    }
                    else {
                        Snackbar.make(findViewById(R.id.content_main), errorMsg, Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e) {
                    Snackbar.make(findViewById(R.id.content_main), e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Same connectivity gate, starting the task for slot 5. onStart calls it only for edition "P".
     */
    private void refreshLocation5() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            new MainActivity.Location5ForecastTask().execute();
        }
        else {
            Snackbar.make(findViewById(R.id.content_main),
                    getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Task for slot 5, with the same guard as slots 3 and 4 because clearLocations can empty this
     * slot as well.
     */
    class Location5ForecastTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            HttpURLConnection urlConnection = null;

            String url = buildWeatherUrl(location5);
            String connectError = getResources().getString(R.string.connect_error) + " ";
            try {
                URL downloadUrl = new URL(url);

                urlConnection = (HttpURLConnection) downloadUrl.openConnection();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                bufferedReader.close();

                result = stringBuilder.toString();
            }
            catch (Exception e) {
                result = connectError + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            String date;
            String mobileIcon;
            int minC;
            int maxC;
            int minF;
            int maxF;

            progressBar.setVisibility(View.GONE);

            // The location may have been removed in the meantime
            if (location5.length() <= 0) {
                // A slot 5 cleared during the download ends the method here, after the progress
                // bar has already been hidden.
                return;
            }

            String connectError = getResources().getString(R.string.connect_error);
            if (response.startsWith(connectError)) {
                Snackbar.make(findViewById(R.id.content_main), response,
                        Snackbar.LENGTH_LONG).show();
            }
            else {
                try {
                    JSONObject resultObject = new JSONObject(new JSONTokener(response));
                    int errorCode = resultObject.getInt("error");
                    String errorMsg = resultObject.getString("error_message");
                    if (errorCode == 0) {
                        JSONArray forecastArray = resultObject.optJSONArray("forecast");
                        int i;
                        for (i=0; i < forecastArray.length(); i++) {
                            JSONObject forecastObject = forecastArray.getJSONObject(i);

                            date = forecastObject.getString("date");
                            minC = forecastObject.getInt("min_c");
                            maxC = forecastObject.getInt("max_c");
                            minF = forecastObject.getInt("min_f");
                            maxF = forecastObject.getInt("max_f");

                            String record = date;
                            mobileIcon = forecastObject.getString("icon");
                            record += ";" + mobileIcon;
                            record += ";" + Integer.toString(minC);
                            record += ";" + Integer.toString(maxC);
                            record += ";" + Integer.toString(minF);
                            record += ";" + Integer.toString(maxF);
                            if (i == 0) {
                                weather5 = record;
                            }
                            else {
                                weather5 += ";" + record;
                            }
                        }

                        SharedPreferences.Editor editor = weather5Prefs.edit();
                        editor.putString(getResources().getString(R.string.preference_weather5), weather5);
                        editor.commit();

                        // Get the current time
                        DateFormat outFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();
                        Date now = calendar.getTime();

                        updated5 = outFormat.format(now);

                        SharedPreferences.Editor updateEditor = updated5Prefs.edit();
                        updateEditor.putString(getResources().getString(R.string.preference_updated5), updated5);
                        updateEditor.commit();

                        // Redraws slot 5 from the record just committed to weather5Prefs.
                        showForecast5();
                    }
                    else {
                        Snackbar.make(findViewById(R.id.content_main), errorMsg, Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e) {
                    Snackbar.make(findViewById(R.id.content_main), e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Draws the first forecast day of slot 1 from the stored record. Extra days in the record are
     * kept but not shown, and nothing changes if the record is empty or has fewer than six fields.
     */
    private void showForecast1() {
        String date;
        String mobileIcon;
        String minTemp = "";
        String maxTemp = "";

        // Reading from preferences rather than using the field makes this work both at onStart,
        // before any download, and right after a task has committed.
        weather1 = weather1Prefs.getString(getResources().getString(R.string.preference_weather1), "");
        if (weather1.length() > 0) {
            String[] tokens = weather1.split(";");
            // Six tokens are needed for one day. For "<date>;<icon>;3;9;37;48", tokens 2 and 3 are
            // the Celsius minimum and maximum, and tokens 4 and 5 are the Fahrenheit ones.
            if (tokens.length >= 6) {
                date = tokens[0];

                // The server date is expected as yyyy-MM-dd and is reformatted with the user's
                // dateFormat pattern.
                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date inDate = inFormat.parse(date);
                    // An invalid dateFormat pattern makes the constructor throw
                    // IllegalArgumentException. The empty catch keeps the raw server date in that
                    // case, as it does on a parse failure.
                    SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
                    date = outFormat.format(inDate);
                } catch (Exception e) {
                }

                // Each view is made visible before it is filled, because onStart or clearLocations
                // may have hidden it while the slot was empty.
                date1Text.setVisibility(View.VISIBLE);
                date1Text.setText(date);

                // The drawable name is the icon_color prefix followed by the icon token, looked up
                // by name with getIdentifier, which returns 0 when no resource has that name.
                String drawableType = getResources().getString(R.string.icon_drawable);

                mobileIcon = tokens[1];
                String colorBasedIcon = getResources().getString(R.string.icon_color) + mobileIcon;
                icon1Image.setVisibility(View.VISIBLE);
                // getPackageName ties the lookup to this app's own resources.
                icon1Image.setImageResource(getResources().getIdentifier(colorBasedIcon, drawableType, getPackageName()));

                // Only the exact value "C" picks Celsius. Any other unit, including an unset
                // preference, shows the Fahrenheit columns.
                if (temperatureUnit.equals("C")) {
                    minTemp = tokens[2] + "\u00B0C";
                    maxTemp = tokens[3] + "\u00B0C";
                }
                else {
                    minTemp = tokens[4] + "\u00B0F";
                    maxTemp = tokens[5] + "\u00B0F";
                }
                // The maximum is set before the minimum, and both strings carry the degree sign
                // and unit letter, for example "9°C" over "3°C".
                maxTemp1Text.setVisibility(View.VISIBLE);
                maxTemp1Text.setText(maxTemp);

                minTemp1Text.setVisibility(View.VISIBLE);
                minTemp1Text.setText(minTemp);
            }
        }
    }

    /**
     * Renders slot 2 in the same way as showForecast1, reading weather2 from its own preference
     * file.
     */
    private void showForecast2() {
        String date;
        String mobileIcon;
        String minTemp = "";
        String maxTemp = "";

        weather2 = weather2Prefs.getString(getResources().getString(R.string.preference_weather2), "");
        if (weather2.length() > 0) {
            String[] tokens = weather2.split(";");
            // A record shorter than six fields leaves the row's date, icon and temperature views
            // as they were.
            if (tokens.length >= 6) {
                date = tokens[0];

                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date inDate = inFormat.parse(date);
                    SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
                    date = outFormat.format(inDate);
                } catch (Exception e) {
                }

                date2Text.setVisibility(View.VISIBLE);
                date2Text.setText(date);

                String drawableType = getResources().getString(R.string.icon_drawable);

                mobileIcon = tokens[1];
                String colorBasedIcon = getResources().getString(R.string.icon_color) + mobileIcon;
                icon2Image.setVisibility(View.VISIBLE);
                icon2Image.setImageResource(getResources().getIdentifier(colorBasedIcon, drawableType, getPackageName()));

                // The unit test reads the temperatureUnit field, which onStart reloads, so a unit
                // change takes effect the next time this screen starts.
                if (temperatureUnit.equals("C")) {
                    minTemp = tokens[2] + "\u00B0C";
                    maxTemp = tokens[3] + "\u00B0C";
                }
                else {
                    minTemp = tokens[4] + "\u00B0F";
                    maxTemp = tokens[5] + "\u00B0F";
                }
                maxTemp2Text.setVisibility(View.VISIBLE);
                maxTemp2Text.setText(maxTemp);

                minTemp2Text.setVisibility(View.VISIBLE);
                minTemp2Text.setText(minTemp);
            }
        }
    }

    /**
     * Renders slot 3 in the same way. It is called only for edition "P", from onStart and from the
     * slot 3 task.
     */
    private void showForecast3() {
        String date;
        String mobileIcon;
        String minTemp = "";
        String maxTemp = "";

        weather3 = weather3Prefs.getString(getResources().getString(R.string.preference_weather3), "");
        if (weather3.length() > 0) {
            String[] tokens = weather3.split(";");
            // Once clearLocations has emptied the record, the length test above fails, so nothing
            // is redrawn.
            if (tokens.length >= 6) {
                date = tokens[0];

                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date inDate = inFormat.parse(date);
                    SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
                    date = outFormat.format(inDate);
                } catch (Exception e) {
                }

                date3Text.setVisibility(View.VISIBLE);
                date3Text.setText(date);

                String drawableType = getResources().getString(R.string.icon_drawable);

                mobileIcon = tokens[1];
                String colorBasedIcon = getResources().getString(R.string.icon_color) + mobileIcon;
                icon3Image.setVisibility(View.VISIBLE);
                icon3Image.setImageResource(getResources().getIdentifier(colorBasedIcon, drawableType, getPackageName()));

                if (temperatureUnit.equals("C")) {
                    minTemp = tokens[2] + "\u00B0C";
                    maxTemp = tokens[3] + "\u00B0C";
                }
                else {
                    minTemp = tokens[4] + "\u00B0F";
                    maxTemp = tokens[5] + "\u00B0F";
                }
                maxTemp3Text.setVisibility(View.VISIBLE);
                maxTemp3Text.setText(maxTemp);

                minTemp3Text.setVisibility(View.VISIBLE);
                minTemp3Text.setText(minTemp);
            }
        }
    }

    /**
     * Renders slot 4 in the same way, from weather4Prefs.
     */
    private void showForecast4() {
        String date;
        String mobileIcon;
        String minTemp = "";
        String maxTemp = "";

        weather4 = weather4Prefs.getString(getResources().getString(R.string.preference_weather4), "");
        if (weather4.length() > 0) {
            String[] tokens = weather4.split(";");
            // Only the first six tokens are used, whatever the number of days the record holds.
            if (tokens.length >= 6) {
                date = tokens[0];

                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date inDate = inFormat.parse(date);
                    SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
                    date = outFormat.format(inDate);
                } catch (Exception e) {
                }

                date4Text.setVisibility(View.VISIBLE);
                date4Text.setText(date);

                String drawableType = getResources().getString(R.string.icon_drawable);

                mobileIcon = tokens[1];
                String colorBasedIcon = getResources().getString(R.string.icon_color) + mobileIcon;
                icon4Image.setVisibility(View.VISIBLE);
                icon4Image.setImageResource(getResources().getIdentifier(colorBasedIcon, drawableType, getPackageName()));

                // The Celsius and Fahrenheit values come from the same server reply, so switching
                // the unit needs no new download.
                if (temperatureUnit.equals("C")) {
                    minTemp = tokens[2] + "\u00B0C";
                    maxTemp = tokens[3] + "\u00B0C";
                }
                else {
                    minTemp = tokens[4] + "\u00B0F";
                    maxTemp = tokens[5] + "\u00B0F";
                }
                maxTemp4Text.setVisibility(View.VISIBLE);
                maxTemp4Text.setText(maxTemp);

                minTemp4Text.setVisibility(View.VISIBLE);
                minTemp4Text.setText(minTemp);
            }
        }
    }

    /**
     * Renders slot 5 in the same way, from weather5Prefs.
     */
    private void showForecast5() {
        String date;
        String mobileIcon;
        String minTemp = "";
        String maxTemp = "";

        weather5 = weather5Prefs.getString(getResources().getString(R.string.preference_weather5), "");
        if (weather5.length() > 0) {
            String[] tokens = weather5.split(";");
            // A record needs at least six tokens, meaning one full day, before anything is shown.
            if (tokens.length >= 6) {
                date = tokens[0];

                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date inDate = inFormat.parse(date);
                    SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
                    date = outFormat.format(inDate);
                } catch (Exception e) {
                }

                date5Text.setVisibility(View.VISIBLE);
                date5Text.setText(date);

                String drawableType = getResources().getString(R.string.icon_drawable);

                mobileIcon = tokens[1];
                String colorBasedIcon = getResources().getString(R.string.icon_color) + mobileIcon;
                icon5Image.setVisibility(View.VISIBLE);
                icon5Image.setImageResource(getResources().getIdentifier(colorBasedIcon, drawableType, getPackageName()));

                // The choice between Celsius and Fahrenheit is the same as for the other slots.
                if (temperatureUnit.equals("C")) {
                    minTemp = tokens[2] + "\u00B0C";
                    maxTemp = tokens[3] + "\u00B0C";
                }
                else {
                    minTemp = tokens[4] + "\u00B0F";
                    maxTemp = tokens[5] + "\u00B0F";
                }
                maxTemp5Text.setVisibility(View.VISIBLE);
                maxTemp5Text.setText(maxTemp);

                minTemp5Text.setVisibility(View.VISIBLE);
                minTemp5Text.setText(minTemp);
            }
        }
    }

    /**
     * Starts the edition check only when a network is connected. Unlike the location refreshes it
     * shows nothing when offline, so the stored edition stays in force.
     */
    private void checkVersion() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Uses the same null-safe connectivity test as the location refreshes.
        if (networkInfo != null && networkInfo.isConnected()) {
            new VersionCheckTask().execute();
        }
    }

    /**
     * Asks the server which edition this install has, sending the same a1 to a8 parameters as a
     * forecast request but no location. Every failure is ignored.
     */
    class VersionCheckTask extends AsyncTask<Void, Void, String> {
        /**
         * onPreExecute is empty: this check runs silently and does not use the progress bar.
         */
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            HttpURLConnection urlConnection = null;

            String url;

            String a1 = getResources().getString(R.string.app_product);
            String a2 = getResources().getString(R.string.app_language);
            // The device values are read again here rather than shared with buildWeatherUrl, so
            // the two parameter lists must be kept in step by hand.
            String a5 = Build.BRAND;
            String a6 = Build.MODEL;
            String a7 = Build.SERIAL;
            String a8 = Build.VERSION.RELEASE;

            // Blank device values become "-", exactly as in buildWeatherUrl.
            if (a5.length() <= 0)
                a5 = "-";
            if (a6.length() <= 0)
                a6 = "-";
            if (a7.length() <= 0)
                a7 = "-";
            if (a8.length() <= 0)
                a8 = "-";

            String connectError = getResources().getString(R.string.connect_error) + " ";
            // Has the same query-separator requirement as main_weather_url, since a1= follows this
            // resource directly.
            String baseUrl = getResources().getString(R.string.check_version_url);
            try {
                url = baseUrl + "a1=" + URLEncoder.encode(a1, "UTF-8");
                url += "&a2=" + URLEncoder.encode(a2, "UTF-8");
                url += "&a3=" + URLEncoder.encode(email, "UTF-8");
                url += "&a4=" + URLEncoder.encode(uuid, "UTF-8");
                url += "&a5=" + URLEncoder.encode(a5, "UTF-8");
                url += "&a6=" + URLEncoder.encode(a6, "UTF-8");
                url += "&a7=" + URLEncoder.encode(a7, "UTF-8");
                url += "&a8=" + URLEncoder.encode(a8, "UTF-8");

                // Building the URL inside the try means an encoding error is also caught and
                // turned into a connect_error string.
                URL downloadUrl = new URL(url);

                urlConnection = (HttpURLConnection) downloadUrl.openConnection();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                bufferedReader.close();

                result = stringBuilder.toString();
            }
            catch (Exception e) {
                // Uses the same connect_error prefix as the location tasks, although onPostExecute
                // here only uses it to discard the result.
                result = connectError + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            String connectError = getResources().getString(R.string.connect_error);
            // Connect errors are dropped, so an offline start keeps the edition already stored.
            if (response.startsWith(connectError)) {
                // We can ignore this returned error
            }
            else {
                try {
                    JSONObject resultObject = new JSONObject(new JSONTokener(response));
                    int errorCode = resultObject.getInt("error");
                    String errorMsg = resultObject.getString("error_message");
                    // version is read before the error test, so a reply without it is discarded by
                    // the JSONException catch even when error is 0.
                    String editionStr = resultObject.getString("version");
                    if (errorCode == 0) {
                        // Only the exact string "P" grants the paid edition, and any other version
                        // value downgrades to "F". Each outcome is persisted, so the next onCreate
                        // starts with it.
                        if (editionStr.equals("P")) {
                            edition = "P";
                            SharedPreferences.Editor editor = editionPrefs.edit();
                            editor.putString(getResources().getString(R.string.preference_edition), edition);
                            editor.commit();
                        }
                        else {
                            // The in-memory field is updated as well as the file, so isCacheFresh
                            // uses the new limit from the next onStart onwards.
                            edition = "F";
                            SharedPreferences.Editor editor = editionPrefs.edit();
                            editor.putString(getResources().getString(R.string.preference_edition), edition);
                            editor.commit();

                            // A downgrade removes slots 3 to 5 at once: their stored location,
                            // record and stamp are cleared and their rows hidden, while slots 1
                            // and 2 are kept.
                            clearLocations();
                        }
                    }
                }
                catch (JSONException e) {
                    // We can ignore this returned error
                }
            }
        }
    }

    /**
     * Same silent connectivity gate as checkVersion, this time for the notice check.
     */
    private void checkNotify() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            new NotifyCheckTask().execute();
        }
    }

    /**
     * Asks the server for a notice, passing the stored notifyId as a9 alongside the usual a1 to
     * a8. Failures are ignored, as in VersionCheckTask.
     */
    class NotifyCheckTask extends AsyncTask<Void, Void, String> {
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            HttpURLConnection urlConnection = null;

            String url;

            String a1 = getResources().getString(R.string.app_product);
            String a2 = getResources().getString(R.string.app_language);
            String a5 = Build.BRAND;
            String a6 = Build.MODEL;
            String a7 = Build.SERIAL;
            String a8 = Build.VERSION.RELEASE;

            if (a5.length() <= 0)
                a5 = "-";
            if (a6.length() <= 0)
                a6 = "-";
            if (a7.length() <= 0)
                a7 = "-";
            if (a8.length() <= 0)
                a8 = "-";

            String connectError = getResources().getString(R.string.connect_error) + " ";
            String baseUrl = getResources().getString(R.string.main_notify_url);
            try {
                url = baseUrl + "a1=" + URLEncoder.encode(a1, "UTF-8");
                url += "&a2=" + URLEncoder.encode(a2, "UTF-8");
                url += "&a3=" + URLEncoder.encode(email, "UTF-8");
                url += "&a4=" + URLEncoder.encode(uuid, "UTF-8");
                url += "&a5=" + URLEncoder.encode(a5, "UTF-8");
                url += "&a6=" + URLEncoder.encode(a6, "UTF-8");
                url += "&a7=" + URLEncoder.encode(a7, "UTF-8");
                url += "&a8=" + URLEncoder.encode(a8, "UTF-8");
                // notifyId is never empty here, because onCreate fills in default_notify_id before
                // it starts this task.
                url += "&a9=" + URLEncoder.encode(notifyId, "UTF-8");

                URL downloadUrl = new URL(url);

                urlConnection = (HttpURLConnection) downloadUrl.openConnection();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                bufferedReader.close();

                result = stringBuilder.toString();
            }
            catch (Exception e) {
                result = connectError + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            String connectError = getResources().getString(R.string.connect_error);
            if (response.startsWith(connectError)) {
                // We can ignore this error
            }
            else {
                try {
                    JSONObject resultObject = new JSONObject(new JSONTokener(response));
                    int errorCode = resultObject.getInt("error");
                    String errorMsg = resultObject.getString("error_message");
                    // All five keys are required. notifyMessage and notifyUrl are assigned before
                    // the error test, so a reply with a non-zero error still overwrites them, but
                    // no dialog is shown.
                    String notify_id = resultObject.getString("notify_id");
                    notifyMessage = resultObject.getString("notify_message");
                    notifyUrl = resultObject.getString("notify_url");
                    // error 0 is the signal to show the notice. The new id is stored first, so the
                    // next check sends it, and then the dialog opens.
                    if (errorCode == 0) {
                        notifyId = notify_id;

                        SharedPreferences.Editor editor = notifyIdPrefs.edit();
                        editor.putString(getResources().getString(R.string.preference_notify_id), notifyId);
                        editor.commit();

                        // Runs from onPostExecute on the main thread, using this activity as the
                        // dialog's context.
                        showNotifyDialog();
                    }
                }
                catch (JSONException e) {
                    // We can ignore this returned error
                }
            }
        }
    }

    /**
     * Shows notifyMessage with two buttons. OK opens notifyUrl in an app that handles ACTION_VIEW
     * for it, and Cancel only closes the dialog.
     */
    private void showNotifyDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.main_notify_title));
        // The message text is fixed when the dialog is built, so a later reply does not change a
        // dialog that is already open.
        alertDialog.setMessage(notifyMessage);

        // On pressing OK
        alertDialog.setPositiveButton(getResources().getString(R.string.main_notify_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // notifyUrl is read when the button is pressed, not when the dialog is built, and
                // Uri.parse passes the text on without validating it.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notifyUrl));
                startActivity(viewIntent);
            }
        });

        // On pressing Cancel
        alertDialog.setNegativeButton(getResources().getString(R.string.main_notify_cancel_button), new DialogInterface.OnClickListener() {
            // An empty handler is enough, because an alert dialog closes itself after any of its
            // buttons is pressed.
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.create().show();
    }

    /**
     * Empties slots 3 to 5, each only if it holds a location, and leaves slots 1 and 2 untouched.
     * VersionCheckTask calls it when the edition drops to "F".
     */
    private void clearLocations() {
        if (location3.length() > 0) {
            // The field is reset first, so a slot 3 task still running sees an empty location in
            // onPostExecute and discards its reply.
            location3 = "";

            SharedPreferences.Editor locationEditor = location3Prefs.edit();
            locationEditor.putString(getResources().getString(R.string.preference_location3), location3);
            locationEditor.commit();

            // The record and stamp are cleared too. If the slot is filled again later,
            // isCacheFresh finds no stamp and a download runs before any old data could be shown.
            weather3 = "";
            SharedPreferences.Editor weatherEditor = weather3Prefs.edit();
            weatherEditor.putString(getResources().getString(R.string.preference_weather3), weather3);
            weatherEditor.commit();

            // Each clear is committed separately, so all three files for the slot are empty once
            // this block returns.
            updated3 = "";
            SharedPreferences.Editor updatedEditor = updated3Prefs.edit();
            updatedEditor.putString(getResources().getString(R.string.preference_updated3), updated3);
            updatedEditor.commit();

            // All five views of the row are hidden, since their content no longer belongs to any
            // slot.
            city3Text.setVisibility(View.GONE);
            date3Text.setVisibility(View.GONE);
            maxTemp3Text.setVisibility(View.GONE);
            minTemp3Text.setVisibility(View.GONE);
            icon3Image.setVisibility(View.GONE);
        }

        // Slot 4 is cleared in the same way, independently of whether slot 3 held a location.
        if (location4.length() > 0) {
            location4 = "";

            SharedPreferences.Editor locationEditor = location4Prefs.edit();
            locationEditor.putString(getResources().getString(R.string.preference_location4), location4);
            locationEditor.commit();

            weather4 = "";
            SharedPreferences.Editor weatherEditor = weather4Prefs.edit();
            weatherEditor.putString(getResources().getString(R.string.preference_weather4), weather4);
            weatherEditor.commit();

            updated4 = "";
            SharedPreferences.Editor updatedEditor = updated4Prefs.edit();
            updatedEditor.putString(getResources().getString(R.string.preference_updated4), updated4);
            updatedEditor.commit();

            city4Text.setVisibility(View.GONE);
            date4Text.setVisibility(View.GONE);
            maxTemp4Text.setVisibility(View.GONE);
            minTemp4Text.setVisibility(View.GONE);
            icon4Image.setVisibility(View.GONE);
        }

        // Slot 5 is cleared in the same way.
        if (location5.length() > 0) {
            location5 = "";

            SharedPreferences.Editor locationEditor = location5Prefs.edit();
            locationEditor.putString(getResources().getString(R.string.preference_location5), location5);
            locationEditor.commit();

            weather5 = "";
            SharedPreferences.Editor weatherEditor = weather5Prefs.edit();
            weatherEditor.putString(getResources().getString(R.string.preference_weather5), weather5);
            weatherEditor.commit();

            updated5 = "";
            SharedPreferences.Editor updatedEditor = updated5Prefs.edit();
            updatedEditor.putString(getResources().getString(R.string.preference_updated5), updated5);
            updatedEditor.commit();

            city5Text.setVisibility(View.GONE);
            date5Text.setVisibility(View.GONE);
            maxTemp5Text.setVisibility(View.GONE);
            minTemp5Text.setVisibility(View.GONE);
            icon5Image.setVisibility(View.GONE);
        }
    }

    /**
     * Binds views and preference files, fills in missing stored settings, then starts the version
     * and notice checks. Drawing the slots is left to onStart, which the framework calls after
     * this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The root layout takes the background drawable that onStart chooses.
        contentLayout = (RelativeLayout) findViewById(R.id.content_main);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_weather);

        city1Text = (TextView) findViewById(R.id.text_city1);
        city2Text = (TextView) findViewById(R.id.text_city2);
        city3Text = (TextView) findViewById(R.id.text_city3);
        city4Text = (TextView) findViewById(R.id.text_city4);
        city5Text = (TextView) findViewById(R.id.text_city5);

        date1Text = (TextView) findViewById(R.id.text_date1);
        date2Text = (TextView) findViewById(R.id.text_date2);
        date3Text = (TextView) findViewById(R.id.text_date3);
        date4Text = (TextView) findViewById(R.id.text_date4);
        date5Text = (TextView) findViewById(R.id.text_date5);

        maxTemp1Text = (TextView) findViewById(R.id.text_max1);
        maxTemp2Text = (TextView) findViewById(R.id.text_max2);
        maxTemp3Text = (TextView) findViewById(R.id.text_max3);
        maxTemp4Text = (TextView) findViewById(R.id.text_max4);
        maxTemp5Text = (TextView) findViewById(R.id.text_max5);

        minTemp1Text = (TextView) findViewById(R.id.text_min1);
        minTemp2Text = (TextView) findViewById(R.id.text_min2);
        minTemp3Text = (TextView) findViewById(R.id.text_min3);
        minTemp4Text = (TextView) findViewById(R.id.text_min4);
        minTemp5Text = (TextView) findViewById(R.id.text_min5);

        icon1Image = (ImageView) findViewById(R.id.image_icon1);
        icon2Image = (ImageView) findViewById(R.id.image_icon2);
        icon3Image = (ImageView) findViewById(R.id.image_icon3);
        icon4Image = (ImageView) findViewById(R.id.image_icon4);
        icon5Image = (ImageView) findViewById(R.id.image_icon5);

        // Initialize the preference objects
        editionPrefs = getSharedPreferences(getResources().getString(R.string.preference_edition), Context.MODE_PRIVATE);
        // Every general setting gets its own file named after its key, so these names must match
        // those used by the activities that edit the same settings.
        uuidPrefs = getSharedPreferences(getResources().getString(R.string.preference_uuid), Context.MODE_PRIVATE);
        emailPrefs = getSharedPreferences(getResources().getString(R.string.preference_email), Context.MODE_PRIVATE);
        notifyIdPrefs = getSharedPreferences(getResources().getString(R.string.preference_notify_id), Context.MODE_PRIVATE);
        backgroundPrefs = getSharedPreferences(getResources().getString(R.string.preference_background), Context.MODE_PRIVATE);
        dateFormatPrefs = getSharedPreferences(getResources().getString(R.string.preference_date_format), Context.MODE_PRIVATE);
        temperatureUnitPrefs = getSharedPreferences(getResources().getString(R.string.preference_temperature_unit), Context.MODE_PRIVATE);

        // Each slot uses three files: the location, the update stamp and the forecast record.
        location1Prefs = getSharedPreferences(getResources().getString(R.string.preference_location1), Context.MODE_PRIVATE);
        location2Prefs = getSharedPreferences(getResources().getString(R.string.preference_location2), Context.MODE_PRIVATE);
        location3Prefs = getSharedPreferences(getResources().getString(R.string.preference_location3), Context.MODE_PRIVATE);
        location4Prefs = getSharedPreferences(getResources().getString(R.string.preference_location4), Context.MODE_PRIVATE);
        location5Prefs = getSharedPreferences(getResources().getString(R.string.preference_location5), Context.MODE_PRIVATE);

        // The stamp files are read in onStart and written by the forecast tasks and
        // clearLocations.
        updated1Prefs = getSharedPreferences(getResources().getString(R.string.preference_updated1), Context.MODE_PRIVATE);
        updated2Prefs = getSharedPreferences(getResources().getString(R.string.preference_updated2), Context.MODE_PRIVATE);
        updated3Prefs = getSharedPreferences(getResources().getString(R.string.preference_updated3), Context.MODE_PRIVATE);
        updated4Prefs = getSharedPreferences(getResources().getString(R.string.preference_updated4), Context.MODE_PRIVATE);
        updated5Prefs = getSharedPreferences(getResources().getString(R.string.preference_updated5), Context.MODE_PRIVATE);

        // The record files are written by the forecast tasks and read back by showForecastN.
        weather1Prefs = getSharedPreferences(getResources().getString(R.string.preference_weather1), Context.MODE_PRIVATE);
        weather2Prefs = getSharedPreferences(getResources().getString(R.string.preference_weather2), Context.MODE_PRIVATE);
        weather3Prefs = getSharedPreferences(getResources().getString(R.string.preference_weather3), Context.MODE_PRIVATE);
        weather4Prefs = getSharedPreferences(getResources().getString(R.string.preference_weather4), Context.MODE_PRIVATE);
        weather5Prefs = getSharedPreferences(getResources().getString(R.string.preference_weather5), Context.MODE_PRIVATE);

        // Get the stored settings
        edition = editionPrefs.getString(getResources().getString(R.string.preference_edition), "");
        // Reading with an empty default lets the checks below tell unset values apart and fill
        // them in.
        uuid = uuidPrefs.getString(getResources().getString(R.string.preference_uuid), "");
        email = emailPrefs.getString(getResources().getString(R.string.preference_email), "");
        notifyId = notifyIdPrefs.getString(getResources().getString(R.string.preference_notify_id), "");
        dateFormat = dateFormatPrefs.getString(getResources().getString(R.string.preference_date_format), "");
        temperatureUnit = temperatureUnitPrefs.getString(getResources().getString(R.string.preference_temperature_unit), "");

        // A missing edition defaults to "F" and is persisted, so isCacheFresh and onStart always
        // see a definite value.
        if (edition.length() <= 0) {
            edition = "F";

            SharedPreferences.Editor editor = editionPrefs.edit();
            editor.putString(getResources().getString(R.string.preference_edition), edition);
            editor.commit();
        }
        // The default_date_format resource supplies the first SimpleDateFormat pattern used by
        // showForecastN, and it is stored so onStart can reload it.
        if (dateFormat.length() <= 0) {
            dateFormat = getResources().getString(R.string.default_date_format);

            SharedPreferences.Editor editor = dateFormatPrefs.edit();
            editor.putString(getResources().getString(R.string.preference_date_format), dateFormat);
            editor.commit();
        }
        // The random UUID is created only when none is stored, which gives each install a stable
        // a4 value.
        if (uuid.length() <= 0) {
            uuid = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = uuidPrefs.edit();
            editor.putString(getResources().getString(R.string.preference_uuid), uuid);
            editor.commit();
        }
        // email is set to "-" in memory only, so the a3 parameter is never empty while the file
        // still holds no address.
        if (email.length() <= 0) {
            email = "-";
        }
        // A stored default notice id means the first notice check already sends a real a9 value.
        if (notifyId.length() <= 0) {
            notifyId = getResources().getString(R.string.default_notify_id);

            SharedPreferences.Editor editor = notifyIdPrefs.edit();
            editor.putString(getResources().getString(R.string.preference_notify_id), notifyId);
            editor.commit();
        }
        // Both checks read uuid, email and notifyId, so they start only after those fields have
        // their defaults. Their replies arrive asynchronously and can change the edition or open a
        // dialog at any later point.
        checkVersion();
        checkNotify();
    }

    /**
     * Inflates the action bar menu, and returning true makes it appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Opens the activity for the chosen menu item and reports the event as handled, and any other
     * id goes to the superclass. None of these activities is started for a result: their changes
     * reach this screen through the shared preference files that onStart reads again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add_location) {
            // A location added elsewhere is picked up when this activity comes back to the
            // foreground and onStart reloads the location files.
            intent = new Intent(MainActivity.this, AddLocationActivity.class);
            startActivity(intent);

            return true;
        }
        if (id == R.id.action_settings) {
            intent = new Intent(MainActivity.this, SettingsActivity.class);

            startActivity(intent);
            return true;
        }
        if (id == R.id.action_register) {
            intent = new Intent(MainActivity.this, RegisterActivity.class);

            startActivity(intent);
            return true;
        }
        if (id == R.id.action_help) {
            intent = new Intent(MainActivity.this, HelpActivity.class);

            startActivity(intent);
            return true;
        }
        if (id == R.id.action_about) {
            intent = new Intent(MainActivity.this, AboutActivity.class);

            startActivity(intent);
            return true;
        }
        // Ids not matched above go to the superclass, which returns false for items it does not
        // handle.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every return to this screen, so settings and locations changed in other activities
     * are reloaded here before the slots are drawn.
     */
    @Override
    protected void onStart () {
        super.onStart();

        // background is read only here, and dateFormat and temperatureUnit are read again, so a
        // value changed elsewhere since onCreate applies on return.
        background = backgroundPrefs.getString(getResources().getString(R.string.preference_background), "");
        dateFormat = dateFormatPrefs.getString(getResources().getString(R.string.preference_date_format), "");
        temperatureUnit = temperatureUnitPrefs.getString(getResources().getString(R.string.preference_temperature_unit), "");

        // Get the locations
        location1 = location1Prefs.getString(getResources().getString(R.string.preference_location1), "");
        location2 = location2Prefs.getString(getResources().getString(R.string.preference_location2), "");
        location3 = location3Prefs.getString(getResources().getString(R.string.preference_location3), "");
        location4 = location4Prefs.getString(getResources().getString(R.string.preference_location4), "");
        location5 = location5Prefs.getString(getResources().getString(R.string.preference_location5), "");

        // Get the cache times
        updated1 = updated1Prefs.getString(getResources().getString(R.string.preference_updated1), "");
        updated2 = updated2Prefs.getString(getResources().getString(R.string.preference_updated2), "");
        updated3 = updated3Prefs.getString(getResources().getString(R.string.preference_updated3), "");
        updated4 = updated4Prefs.getString(getResources().getString(R.string.preference_updated4), "");
        updated5 = updated5Prefs.getString(getResources().getString(R.string.preference_updated5), "");

        // An empty background marks the first start. The default colour is stored, and slot 1 gets
        // a locale-based location only at this point, so emptying slot 1 later does not refill it.
        if (background.length() <= 0) {
            background = getResources().getString(R.string.default_color);

            SharedPreferences.Editor editor = backgroundPrefs.edit();
            editor.putString(getResources().getString(R.string.preference_background), background);
            editor.commit();

            // Get the default location
            if (location1.length() <= 0) {
                // defaultLocation also sets temperatureUnit, and it is stored just below so the
                // chosen unit lasts beyond this start.
                location1 = defaultLocation();

                SharedPreferences.Editor editor1 = location1Prefs.edit();
                editor1.putString(getResources().getString(R.string.preference_location1), location1);
                editor1.commit();

                // The unit is saved only together with the default location, so a unit the user
                // has set elsewhere is not replaced once a background has been stored.
                SharedPreferences.Editor editor2 = temperatureUnitPrefs.edit();
                editor2.putString(getResources().getString(R.string.preference_temperature_unit), temperatureUnit);
                editor2.commit();
            }
        }

        // Each colour name sets a matching action bar colour and background drawable, and a value
        // that matches none of them falls back to gray.
        if (background.equals(getResources().getString(R.string.back_color_red))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarRed)));
            contentLayout.setBackgroundResource(R.drawable.back_red);
        }
        else if (background.equals(getResources().getString(R.string.back_color_pink))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPink)));
            contentLayout.setBackgroundResource(R.drawable.back_pink);
        }
        else if (background.equals(getResources().getString(R.string.back_color_purple))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPurple)));
            contentLayout.setBackgroundResource(R.drawable.back_purple);
        }
        else if (background.equals(getResources().getString(R.string.back_color_blue))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBlue)));
            contentLayout.setBackgroundResource(R.drawable.back_blue);
        }
        else if (background.equals(getResources().getString(R.string.back_color_green))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGreen)));
            contentLayout.setBackgroundResource(R.drawable.back_green);
        }
        else if (background.equals(getResources().getString(R.string.back_color_orange))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarOrange)));
            contentLayout.setBackgroundResource(R.drawable.back_orange);
        }
        else if (background.equals(getResources().getString(R.string.back_color_brown))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBrown)));
            contentLayout.setBackgroundResource(R.drawable.back_brown);
        }
        else {
            // Gray is also what an unrecognised stored colour name gets.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGray)));
            contentLayout.setBackgroundResource(R.drawable.back_gray);
        }

        // For a filled slot: show the city name, draw the cached forecast at once, and request new
        // data only if the stamp is stale, so cached data stays on screen while a download runs.
        if (location1.length() > 0) {
            String cityName = extractCityName(location1);
            city1Text.setVisibility(View.VISIBLE);
            city1Text.setText(cityName);

            showForecast1();

            // With edition "F", a stamp less than 12 hours old skips the request, and with "P" the
            // limit is 1 hour.
            if (!isCacheFresh(updated1)) {
                refreshLocation1();
            }
        }
        else {
            // No location specified
            city1Text.setVisibility(View.GONE);
            date1Text.setVisibility(View.GONE);
            maxTemp1Text.setVisibility(View.GONE);
            minTemp1Text.setVisibility(View.GONE);
            icon1Image.setVisibility(View.GONE);
        }

        // Slot 2 is handled like slot 1 and, like it, does not depend on the edition.
        if (location2.length() > 0) {
            String cityName = extractCityName(location2);
            city2Text.setVisibility(View.VISIBLE);
            city2Text.setText(cityName);

            showForecast2();

            if (!isCacheFresh(updated2)) {
                refreshLocation2();
            }
        }
        else {
            // No location specified
            city2Text.setVisibility(View.GONE);
            date2Text.setVisibility(View.GONE);
            maxTemp2Text.setVisibility(View.GONE);
            minTemp2Text.setVisibility(View.GONE);
            icon2Image.setVisibility(View.GONE);
        }

        // Slots 3 to 5 are drawn and refreshed only when the edition is "P".
        if (location3.length() > 0) {
            // The edition here is the value from onCreate or from a version reply that has already
            // arrived.
            if (edition.equals("P")) {
                String cityName = extractCityName(location3);
                city3Text.setVisibility(View.VISIBLE);
                city3Text.setText(cityName);

                showForecast3();

                if (!isCacheFresh(updated3)) {
                    refreshLocation3();
                }
            }
        }
        else {
            // No location specified
            city3Text.setVisibility(View.GONE);
            date3Text.setVisibility(View.GONE);
            maxTemp3Text.setVisibility(View.GONE);
            minTemp3Text.setVisibility(View.GONE);
            icon3Image.setVisibility(View.GONE);
        }

        // Slot 4 follows the same edition-gated steps as slot 3.
        if (location4.length() > 0) {
            if (edition.equals("P")) {
                String cityName = extractCityName(location4);
                city4Text.setVisibility(View.VISIBLE);
                city4Text.setText(cityName);

                showForecast4();

                if (!isCacheFresh(updated4)) {
                    refreshLocation4();
                }
            }
        }
        else {
            // No location specified
            city4Text.setVisibility(View.GONE);
            date4Text.setVisibility(View.GONE);
            maxTemp4Text.setVisibility(View.GONE);
            minTemp4Text.setVisibility(View.GONE);
            icon4Image.setVisibility(View.GONE);
        }

        // Slot 5 follows the same edition-gated steps as slot 3.
        if (location5.length() > 0) {
            if (edition.equals("P")) {
                String cityName = extractCityName(location5);
                city5Text.setVisibility(View.VISIBLE);
                city5Text.setText(cityName);

                showForecast5();

                if (!isCacheFresh(updated5)) {
                    refreshLocation5();
                }
            }
        }
        else {
            // No location specified
            city5Text.setVisibility(View.GONE);
            date5Text.setVisibility(View.GONE);
            maxTemp5Text.setVisibility(View.GONE);
            minTemp5Text.setVisibility(View.GONE);
            icon5Image.setVisibility(View.GONE);
        }
    }

    /**
     * Opens ShowLocationActivity for slot 1, passing the slot number as the string extra
     * "location". The public signature with a single View parameter is the form that a layout
     * onClick handler takes.
     */
    public void showCity1(View view) {
        Intent intent = new Intent(MainActivity.this, ShowLocationActivity.class);

        intent.putExtra("location", "1");
        startActivity(intent);
    }

    /**
     * Same as showCity1 but passes "2", so the detail screen reads slot 2's files.
     */
    public void showCity2(View view) {
        Intent intent = new Intent(MainActivity.this, ShowLocationActivity.class);

        intent.putExtra("location", "2");
        startActivity(intent);
    }

    /**
     * Passes "3". Because the rows for slots 3 to 5 are shown only for edition "P", this handler
     * is normally reached only for that edition.
     */
    public void showCity3(View view) {
        Intent intent = new Intent(MainActivity.this, ShowLocationActivity.class);

        intent.putExtra("location", "3");
        startActivity(intent);
    }

    /**
     * Passes "4" as the slot number for the detail screen.
     */
    public void showCity4(View view) {
        Intent intent = new Intent(MainActivity.this, ShowLocationActivity.class);

        intent.putExtra("location", "4");
        startActivity(intent);
    }

    /**
     * Passes "5" as the slot number for the detail screen.
     */
    public void showCity5(View view) {
        Intent intent = new Intent(MainActivity.this, ShowLocationActivity.class);

        intent.putExtra("location", "5");
        startActivity(intent);
    }
}
