/*
 * Tracks for the whole app whether the pro upgrade is unlocked, persisting the flag in the
 * "app_pref" preferences. On start the saved flag is read first. Only while it is still false does
 * the app register itself with BillingManager and connect, so that a later purchase reaches
 * onProStateChanged.
 */
package de.velrivo.einkaufsliste;

import android.app.Application;
import android.content.SharedPreferences;

import app.shopping.BillingManager;
import app.shopping.ProStateListener;

public class EinkaufszettelApplication extends Application implements ProStateListener
{
    private boolean proUnlocked = false;

    @Override
    public void onProStateChanged(boolean unlocked)
    {
        // save the unlocked state to shared preferences
        if (unlocked)
        {
            SharedPreferences prefs = getSharedPreferences("app_pref", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("pro_key", true);
            edit.apply();
        }

        // A false state changes only the in-memory flag. The stored key is never set back to false
        // by this class.
        proUnlocked = unlocked;
    }

    public boolean getProUnlocked()
    {
        return proUnlocked;
    }

    @Override
    public void onCreate()
    {
        SharedPreferences prefs = getSharedPreferences("app_pref", MODE_PRIVATE);
        proUnlocked = prefs.getBoolean("pro_key", false);

        super.onCreate();

        BillingManager billing = BillingManager.getInstance(this);

        if (!proUnlocked)
        {
            // listen for pro state changes and connect to the billing service
            billing.addListener(this);
            billing.connect();
        }
    }
}
