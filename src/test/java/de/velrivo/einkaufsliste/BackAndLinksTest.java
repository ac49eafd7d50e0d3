/*
 * Checks back-key navigation and the links the menus open. The first test walks from the main list
 * into the category and unit screens and their new-entry forms, pressing back after each step.
 * Each press must return one screen up, and the activity may finish only when back is pressed on
 * the main list. The second test clicks the rate and privacy menu entries and compares the action
 * and data of the intents they start. It then builds the settings activity from the intent the
 * settings menu started and checks its privacy entry the same way.
 */
package de.velrivo.einkaufsliste;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackAndLinksTest extends AppTestBase {

    private static void back(EinkaufsListeActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesOneLevelUpAndClosesOnMainList() {
        EinkaufsListeActivity activity = start().get();

        shadowOf(activity).clickMenuItem(R.id.action_kategorien1);
        activity.findViewById(R.id.kategorie_neu).performClick();
        back(activity);
        assertNotNull(activity.findViewById(R.id.kategorie_liste));
        back(activity);
        assertNotNull(activity.findViewById(R.id.artikelListe));
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_einheiten1);
        activity.findViewById(R.id.einheit_neu).performClick();
        back(activity);
        // The unit form returns to the unit list; the add menu item is then chosen from there, and
        // back from the add form lands on the main list.
        assertNotNull(activity.findViewById(R.id.einheit_liste));

        shadowOf(activity).clickMenuItem(R.id.action_add1);
        back(activity);
        assertNotNull(activity.findViewById(R.id.artikelListe));
        back(activity);
        assertTrue(activity.isFinishing());
    }

    private String viewed(EinkaufsListeActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // activity started by the click just before it.
        return intent.getDataString();
    }

    @Test
    public void linksOpenTheirAddresses() {
        EinkaufsListeActivity activity = start().get();
        assertEquals("market://details?id=de.velrivo.einkaufsliste", viewed(activity, R.id.action_rate1));
        assertEquals("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID_DE", viewed(activity, R.id.privacy));
        assertEquals("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID_EN", viewed(activity, R.id.privacy_en));

        shadowOf(activity).clickMenuItem(R.id.action_settings1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        click(settings, "datenschutz");
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.iubenda.com/privacy-policy/542213", privacy.getDataString());
    }
}
