/*
 * Preference screen whose theme follows the "darkmode" setting and whose list preferences show
 * their chosen entry as the summary. onCreate sets the theme before inflating, fills the
 * summaries, and attaches click handlers that open the article history activity or external pages.
 * A shared-preference listener, registered in onResume and removed in onPause, refreshes summaries
 * while the screen is visible. The sort warning and the darkmode switch depend on the "isPro"
 * intent extra, and an accepted darkmode change recreates the activity so onCreate applies the new
 * theme.
 */
package de.velrivo.einkaufsliste;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

// Einstellungen
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Öffnet History Activity mit vergangenen Artikeln
    private boolean openArticleHistory(Preference preference) {
        Intent intent = new Intent(SettingsActivity.this, AlteArtikelActivity.class);
        startActivity(intent);
        // true marks the click as handled.
        return true;
    }

    private boolean openEbikeCommunity(Preference preference) {
        // Opens the fixed web address in whatever app handles ACTION_VIEW for it; the other link
        // handlers below work the same way.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://forum.example"));
        startActivity(intent);
        return true;
    }

    private boolean openPlayStoreListing(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.ebikeladestationen"));
        startActivity(intent);
        return true;
    }

    private boolean openSurvey(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://goo.gl/forms/f0itZHujyF"));
        startActivity(intent);
        return true;
    }

    private boolean openPrivacyPolicy(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.iubenda.com/privacy-policy/542213"));
        startActivity(intent);
        return true;
    }

    private boolean openFacebookPage(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.facebook.com/exampleapps/"));
        startActivity(intent);
        return true;
    }

    /**
     * Empty on purpose: the AlertDialog button already closes the dialog.
     */
    private static void dismissSortWarning(DialogInterface dialog, int which) {
    }

    // Beim ändern der Sortierung bei der Pro-Version: Warnung anzeigen
    private boolean showSortWarning(Preference preference) {
        // Missing extra counts as not pro.
        boolean isPro = getIntent().getBooleanExtra("isPro", false);

            if(isPro){
                new AlertDialog.Builder(this)
                        .setTitle("Achtung!")
                        .setMessage("Wenn diese Einstellung geändert wird, geht deine eigene Sortierung verloren!")
                        .setPositiveButton("Verstanden", SettingsActivity::dismissSortWarning)
                    .show();
            }

            // false lets the default click handling go on, so the sort list still opens under the
            // warning.
            return false;
    }

    /**
     * Empty; pressing the button closes the dialog by itself.
     */
    private static void dismissDarkmodeNotice(DialogInterface dialog, int which) {
    }

    // Beim versuch, Darkmode einzustellen: Pro-Licence überprüfen
    private boolean onDarkmodeChange(Preference preference, Object newValue) {

        // Darkmode can only be switched by a pro user (the main activity's "isPro" extra).
        // Otherwise the checkbox keeps its old state and nothing is saved.
        if (getIntent().getBooleanExtra("isPro", false)) {
            // Pro aktiviert
            recreate();
            // true accepts the new value so the checkbox state is stored.
            return true;
        } else {
            // Hinweisnachricht anzeigen
            AlertDialog.Builder messaage = new AlertDialog.Builder(this);
            messaage.setTitle("Darkmode");
            messaage.setMessage("Der Darkmode ist nur in der Pro-Version verfügbar. Diese kann auf dem Hauptbildschirm der App freigeschaltet werden.");
            messaage.setPositiveButton("Ok", SettingsActivity::dismissDarkmodeNotice);
            AlertDialog dialog = messaage.create();
            dialog.show();

            // Darkmode-Auswahl nicht übernehmen
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before super.onCreate, or it would not apply to this screen.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isDarkmode = sharedPref.getBoolean("darkmode", false);
        if (isDarkmode) {
            setTheme(R.style.Custom_Dark);
        } else {
            setTheme(R.style.Theme_Standart);
        }

        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.einstellungen));
        // Must come before the findPreference calls, which return null for keys not in the
        // inflated XML.
        addPreferencesFromResource(R.xml.preferences);

        // Aktuelle Auswahl als Zusammenfassung anzeigen
        ListPreference schriftPref = (ListPreference) findPreference("schrift");
        // getEntry is the label of the stored value, so the summary shows the current choice.
        schriftPref.setSummary(schriftPref.getEntry());

        ListPreference sortierungPref = (ListPreference) findPreference("sortierung");
        sortierungPref.setSummary(sortierungPref.getEntry());

        ListPreference anzeigePref = (ListPreference) findPreference("anzeige");
        anzeigePref.setSummary(anzeigePref.getEntry());

        ListPreference sperrenPref = (ListPreference) findPreference("bildschirmsperren");
        sperrenPref.setSummary(sperrenPref.getEntry());

        // May be null, which is why its listener is attached behind a null check.
        CheckBoxPreference darkmodePref = (CheckBoxPreference) findPreference("darkmode");

        // Einstellungsseiten
        Preference historyPref = findPreference("history");
        historyPref.setOnPreferenceClickListener(this::openArticleHistory);

        // A missing key makes findPreference return null; the exception is ignored, and handlers
        // after that key are not attached.
        try {
            findPreference("ebike_community").setOnPreferenceClickListener(this::openEbikeCommunity);
            findPreference("galactic_void_2").setOnPreferenceClickListener(this::openPlayStoreListing);
            findPreference("umfrage").setOnPreferenceClickListener(this::openSurvey);
            findPreference("datenschutz").setOnPreferenceClickListener(this::openPrivacyPolicy);
            findPreference("facebook").setOnPreferenceClickListener(this::openFacebookPage);
        } catch (Exception ignored) {

        }

        // A click listener, not a change listener, so the warning appears when the list is opened,
        // before any choice.
        sortierungPref.setOnPreferenceClickListener(this::showSortWarning);

        // Darkmode-Auswahl filtern
        if (darkmodePref != null)
            darkmodePref.setOnPreferenceChangeListener(this::onDarkmodeChange);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so the listener is only active while the screen is in the
        // foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /*
    *
    *  Überall, wo ListPreferences existieren, werden die Zusammenfassungen beim Ändern aktualisiert:
    */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these four list keys refresh a summary; changes to other keys, such as darkmode,
        // are ignored here.
        if (key.equals("schrift")) {
            ListPreference listPref = (ListPreference) findPreference(key);
            listPref.setSummary(listPref.getEntry());
        }
        if (key.equals("sortierung")) {
            ListPreference listPref = (ListPreference) findPreference("sortierung");
            listPref.setSummary(listPref.getEntry());
        }
        if (key.equals("anzeige")) {
            ListPreference listPref = (ListPreference) findPreference("anzeige");
            listPref.setSummary(listPref.getEntry());
        }
        if (key.equals("bildschirmsperren")) {
            ListPreference listPref = (ListPreference) findPreference("bildschirmsperren");
            listPref.setSummary(listPref.getEntry());
        }
    }
}
