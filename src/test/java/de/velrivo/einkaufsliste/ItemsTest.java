/*
 * Drives the main screen's item features. Items are added by button, by the add-and-next button
 * and by the Enter key. They are ticked by tap, showing a check mark, a strike-through, a progress
 * bar and a double-tap mode. They are edited and deleted by long press. Deleting bought items
 * removes only those of the shown category, and the category spinner filters the list, with the
 * choice kept over a restart. Each test seeds ItemStore, saveItems or default preferences before
 * start(), so that the activity already sees them while it is set up.
 */
package de.velrivo.einkaufsliste;

import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.shopping.ItemStore;
import app.shopping.ListItem;
import app.shopping.ShoppingListAdapter;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemsTest extends AppTestBase {

    /**
     * Every entry equal to the wanted text gets selected; the assertion then fails the test if
     * none matched.
     */
    private static void select(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (spinner.getAdapter().getItem(i).equals(entry))
                spinner.setSelection(i);
        assertEquals(entry, spinner.getSelectedItem());
    }

    private static String rowText(ListView list, int position) {
        // A fresh row is built from the adapter on each call, so its text reflects the item and
        // the preferences at that moment.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_small)).getText().toString();
    }

    private List<ListItem> items() {
        return ShoppingListAdapter.getInstance(context).getAllItems();
    }

    private void setPref(String key, Object value) {
        // Booleans and strings take different editor calls; any other value is cast to String and
        // throws.
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, (String) value).commit();
    }

    @Test
    public void addItemsByButtonsAndEnterKey() {
        // Creates the Getränke category so that the form's category spinner offers it.
        ItemStore.getInstance(context).setCategoryColor("Getränke", "0");
        EinkaufsListeActivity activity = start().get();

        shadowOf(activity).clickMenuItem(R.id.action_add1);
        // Adding with an empty name only shows the no-name toast and adds nothing.
        activity.findViewById(R.id.neuerArtikel_button).performClick();
        assertEquals(activity.getString(R.string.error_noname), ShadowToast.getTextOfLatestToast());
        assertTrue(items().isEmpty());

        ((EditText) activity.findViewById(R.id.autoCompleteTextView)).setText("milch  ");
        ((EditText) activity.findViewById(R.id.neuerArtikel_anzahl)).setText("2");
        select(activity.findViewById(R.id.neuerArtikel_einheitenSpinner), "l");
        select(activity.findViewById(R.id.neuerArtikel_kategorieSpinner), "Getränke");
        activity.findViewById(R.id.neuerArtikel_button).performClick();
        // A finished add returns to the main list.
        assertNotNull(activity.findViewById(R.id.artikelListe));
        ListItem milk = items().get(0);
        // The typed "milch  " is expected back as Milch, capitalized and without its trailing
        // spaces.
        assertEquals("Milch|2|l|Getränke", milk.getName() + "|" + milk.getAmount() + "|" + milk.getUnit() + "|" + milk.getCategory());

        // "add and next" stays on the form with the category kept
        shadowOf(activity).clickMenuItem(R.id.action_add1);
        select(activity.findViewById(R.id.neuerArtikel_kategorieSpinner), "Getränke");
        ((EditText) activity.findViewById(R.id.autoCompleteTextView)).setText("saft");
        // Add-and-next creates Saft, confirms it with a toast and keeps the form open with
        // Getränke still selected.
        activity.findViewById(R.id.neuerArtikel_weiter).performClick();
        assertEquals(activity.getString(R.string.artikelErstellt), ShadowToast.getTextOfLatestToast());
        assertEquals("Getränke", ((Spinner) activity.findViewById(R.id.neuerArtikel_kategorieSpinner)).getSelectedItem());

        EditText name = activity.findViewById(R.id.autoCompleteTextView);
        name.setText("brot");
        // Enter in the name field adds the item as the button does; with no unit chosen, the
        // item's unit is empty.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Brot", items().get(2).getName());
        assertEquals("", items().get(2).getUnit());
        // Every added name is also recorded in the store's list of item names.
        assertTrue(ItemStore.getInstance(context).getItemNames().containsAll(List.of("Brot", "Milch", "Saft")));
    }

    @Test
    public void tapTicksItemWithCheckMarkStrikeThroughAndProgress() {
        saveItems(new Object[]{"Milch", "", "Alle", "", false}, new Object[]{"Brot", "", "Alle", "", false});
        // The progress preference is set before start, and the bar is expected visible right after
        // setup.
        setPref("zeige_fortschritt", true);
        EinkaufsListeActivity activity = start().get();
        ListView list = mainList(activity);
        ProgressBar progress = activity.findViewById(R.id.fortschritt);
        assertEquals(View.VISIBLE, progress.getVisibility());

        list.performItemClick(null, 0, 0);
        assertTrue(items().get(0).isBought());
        assertEquals("Milch ✔", rowText(list, 0));
        // One bought item out of two gives 50 percent.
        assertEquals(50, progress.getProgress());

        // With strike-through on, the row drops the check mark and is struck through instead. The
        // row reads the preferences when it is built, so no restart is needed.
        setPref("durchstreichen", true);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_small);
        assertEquals("Milch", row.getText().toString());
        assertTrue((row.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // with doppelklick only the second tap on the same row flips it
        setPref("doppelklick", true);
        list.performItemClick(null, 1, 1);
        assertFalse(items().get(1).isBought());
        list.performItemClick(null, 1, 1);
        assertTrue(items().get(1).isBought());
        // Both items are now bought, so the bar is at 100 percent.
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void longPressEditsAndDeletesItem() {
        ItemStore.getInstance(context).setCategoryColor("Getränke", "0");
        saveItems(new Object[]{"Milch", "1", "Alle", "l", false}, new Object[]{"Brot", "", "Alle", "", false});
        EinkaufsListeActivity activity = start().get();
        ListView list = mainList(activity);

        // A long press on row 0 opens the item's edit form inside the same activity.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((EditText) activity.findViewById(R.id.artikelAnsicht_name)).setText("Vollmilch");
        ((EditText) activity.findViewById(R.id.artikelAnsicht_anzahl)).setText("3");
        select(activity.findViewById(R.id.artikelAnsicht_kategorieSpinner), "Getränke");
        select(activity.findViewById(R.id.artikelAnsicht_einheitenSpinner), "ml");
        // Saving writes name, amount, category and unit back into the ListItem at index 0.
        activity.findViewById(R.id.artikelAnsicht_andern).performClick();
        ListItem milk = items().get(0);
        assertEquals("Vollmilch|3|ml|Getränke", milk.getName() + "|" + milk.getAmount() + "|" + milk.getUnit() + "|" + milk.getCategory());

        list = mainList(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Deleting Brot from its own form leaves only the edited item.
        activity.findViewById(R.id.artikelAnsicht_loschen).performClick();
        assertEquals(1, items().size());
        assertEquals("Vollmilch", items().get(0).getName());
    }

    @Test
    public void deleteBoughtRemovesOnlyShownCategory() {
        ItemStore.getInstance(context).setCategoryColor("Getränke", "0");
        ItemStore.getInstance(context).setCategoryColor("Backwaren", "0");
        saveItems(new Object[]{"Milch", "", "Getränke", "", true}, new Object[]{"Saft", "", "Getränke", "", false},
                new Object[]{"Brot", "", "Backwaren", "", true});
        // The kategorie preference decides which category the main list shows at start.
        setPref("kategorie", "Getränke");
        EinkaufsListeActivity activity = start().get();

        // Only bought items of Getränke go. Milch is removed, Saft stays because it is unbought,
        // and Brot stays though bought because it is in Backwaren. The shown list then holds only
        // Saft.
        shadowOf(activity).clickMenuItem(R.id.action_del_makierte1);
        assertEquals(2, items().size());
        assertEquals("Saft", items().get(0).getName());
        assertEquals("Brot", items().get(1).getName());
        assertEquals(1, mainList(activity).getAdapter().getCount());
    }

    @Test
    public void spinnerFiltersByCategoryAndChoiceSurvivesRestart() throws Exception {
        ItemStore.getInstance(context).setCategoryColor("Getränke", "0");
        saveItems(new Object[]{"Milch", "", "Getränke", "", false}, new Object[]{"Brot", "", "Alle", "", false});
        ActivityController<EinkaufsListeActivity> controller = start();
        EinkaufsListeActivity activity = controller.get();
        assertEquals(2, mainList(activity).getAdapter().getCount());

        select(activity.findViewById(R.id.kategorieSpinner), "Getränke");
        // The spinner's selection callback is posted, so the looper is drained before the rows are
        // counted.
        idle();
        assertEquals(1, mainList(activity).getAdapter().getCount());
        assertEquals("Milch", ((ListItem) mainList(activity).getAdapter().getItem(0)).getName());

        // Tearing the activity down and nulling the stores acts as a new process, so the selected
        // category can only come back from saved preferences.
        controller.pause().stop().destroy();
        resetStores();
        activity = start().get();
        assertEquals("Getränke", ((Spinner) activity.findViewById(R.id.kategorieSpinner)).getSelectedItem());
        assertEquals(1, mainList(activity).getAdapter().getCount());
    }
}
