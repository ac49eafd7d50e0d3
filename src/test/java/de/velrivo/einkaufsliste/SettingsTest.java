/*
 * Checks the settings screen reached from the main menu. It covers the list-preference summaries,
 * a new sort order reaching the main list once the settings result is handed back, the pro-only
 * options before and after buying pro, and the history of remembered item names with delete on
 * long press. Each screen is built by hand from the intent its caller started, as recorded by the
 * shadow.
 */
package de.velrivo.einkaufsliste;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.shopping.ItemStore;
import app.shopping.ListItem;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Clicks the menu item, checks that the started intent names SettingsActivity, and builds that
     * activity from the same intent.
     */
    private SettingsActivity openSettings(EinkaufsListeActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** The settings' own notices; the list preferences open plain dialogs of their own. */
    private static boolean noticeShown() {
        // Any dialog shown since the last reset counts, so callers reset the shadow before the
        // click they want to check.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof androidx.appcompat.app.AlertDialog);
    }

    @Test
    public void settingsShowSummariesSortTheListAndKeepDarkModeForPro() throws Exception {
        saveItems(new Object[]{"Milch", "", "Alle", "", false}, new Object[]{"Brot", "", "Alle", "", false});
        EinkaufsListeActivity main = start().get();
        SettingsActivity settings = openSettings(main);

        ListPreference schrift = (ListPreference) settings.findPreference("schrift");
        // A summary shows the entry for the current value: "Normal" by default and "Groß" for
        // value 3.
        assertEquals("Normal", schrift.getSummary());
        schrift.setValue("3");
        assertEquals("Groß", schrift.getSummary());

        ListPreference sortierung = (ListPreference) settings.findPreference("sortierung");
        sortierung.setValue("3");
        assertEquals("Alphabetisch", sortierung.getSummary());
        // Handing a result back to the main activity is what re-sorts it. With value 3
        // (alphabetical), Brot now leads, although Milch was saved first.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_OK, null);
        assertEquals("Brot", ((ListItem) mainList(main).getAdapter().getItem(0)).getName());

        // dark mode and the sort warning are for pro users only
        CheckBoxPreference darkmode = (CheckBoxPreference) settings.findPreference("darkmode");
        // Without pro, clicking dark mode leaves it unchecked and shows a notice, while clicking
        // the sort preference shows none.
        click(settings, "darkmode");
        assertFalse(darkmode.isChecked());
        assertTrue(noticeShown());
        ShadowDialog.reset();
        click(settings, "sortierung");
        assertFalse(noticeShown());

        // Settings are opened again after buyPro. Dark mode can now be checked, and the sort
        // preference shows its notice.
        buyPro(main);
        settings = openSettings(main);
        darkmode = (CheckBoxPreference) settings.findPreference("darkmode");
        click(settings, "darkmode");
        assertTrue(darkmode.isChecked());
        sortierung = (ListPreference) settings.findPreference("sortierung");
        ShadowDialog.reset();
        click(settings, "sortierung");
        assertTrue(noticeShown());
    }

    @Test
    public void historyListsRememberedNamesAndLongPressRemovesOne() {
        ItemStore.getInstance(context).addItemName(new ListItem("Milch", "", "Alle"));
        ItemStore.getInstance(context).addItemName(new ListItem("Brot", "", "Alle"));
        SettingsActivity settings = openSettings(start().get());

        // The history preference starts AlteArtikelActivity. Brot was added last yet is expected
        // first, so the newest name leads the list.
        click(settings, "history");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        AlteArtikelActivity names = Robolectric.buildActivity(AlteArtikelActivity.class, intent).setup().get();
        ListView list = names.findViewById(R.id.alteArtikel_listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Brot", list.getAdapter().getItem(0));

        // Calls the long-press listener directly at position 0. This removes Brot both from the
        // store and from the shown list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(List.of("Milch"), ItemStore.getInstance(context).getItemNames());
        assertEquals(1, list.getAdapter().getCount());
    }
}
