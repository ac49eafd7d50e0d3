/*
 * Exercises the category and unit screens through their views. The category test seeds three
 * categories and one item in each. It then checks a row's background colour and adds a category
 * whose name comes back capitalized and trimmed. It renames one category and sees its item follow.
 * It deletes two categories through the long-press dialog, one together with its items and one
 * keeping them. The unit test adds a unit, removes one by long press and checks that x survives
 * its own long press, with the row count matching the store.
 */
package de.velrivo.einkaufsliste;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.shopping.ItemStore;
import app.shopping.ListItem;
import app.shopping.ShoppingListAdapter;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CategoriesUnitsTest extends AppTestBase {

    /**
     * Presses a button of the most recent dialog and drains the looper, so the click's work is
     * done before the next assertion.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void categoriesShowColoursAndAreAddedRenamedAndDeleted() {
        ItemStore store = ItemStore.getInstance(context);
        // setCategoryColor is what brings these three categories into the store here; only the
        // colour of Getränke is checked later.
        store.setCategoryColor("Getränke", "#64b5f6");
        store.setCategoryColor("Backwaren", "0");
        store.setCategoryColor("Obst", "0");
        saveItems(new Object[]{"Milch", "", "Getränke", "", false}, new Object[]{"Brot", "", "Backwaren", "", false},
                new Object[]{"Apfel", "", "Obst", "", false});
        EinkaufsListeActivity activity = start().get();
        // The assertions below rely on this being the adapter's live list, so it shows the renames
        // and deletions without being fetched again.
        List<ListItem> items = ShoppingListAdapter.getInstance(context).getAllItems();

        shadowOf(activity).clickMenuItem(R.id.action_kategorien1);
        ListView list = activity.findViewById(R.id.kategorie_liste);
        // The Getränke row is found by its index in the store's category list, which the list
        // view's rows follow.
        int drinks = store.getCategories().indexOf("Getränke");
        assertEquals(Color.parseColor("#64b5f6"), ((ColorDrawable) list.getAdapter().getView(drinks, null, list).getBackground()).getColor());

        activity.findViewById(R.id.kategorie_neu).performClick();
        ((EditText) activity.findViewById(R.id.kategorieNeu_name)).setText("gemüse ");
        activity.findViewById(R.id.kategorieNeu_button).performClick();
        // The name was typed as "gemüse " and is expected back capitalized and trimmed.
        assertTrue(store.getCategories().contains("Gemüse"));

        // rename: the items follow
        list = activity.findViewById(R.id.kategorie_liste);
        list.performItemClick(null, store.getCategories().indexOf("Getränke"), 0);
        // The rename dialog's view is a LinearLayout whose first child is the name field.
        LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(0)).setText("Drinks");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(store.getCategories().contains("Getränke"));
        // items.get(0) is Milch, which was in Getränke, so its category shows that the rename
        // carried over to the item.
        assertEquals("Drinks", items.get(0).getCategory());

        // delete with its items
        list = activity.findViewById(R.id.kategorie_liste);
        list.getOnItemLongClickListener().onItemLongClick(list, null, store.getCategories().indexOf("Backwaren"), 0);
        // The negative button deletes the category together with its items, so Brot goes and two
        // items remain.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(store.getCategories().contains("Backwaren"));
        assertEquals(2, items.size());

        // delete and keep the items
        list = activity.findViewById(R.id.kategorie_liste);
        list.getOnItemLongClickListener().onItemLongClick(list, null, store.getCategories().indexOf("Obst"), 0);
        // The positive button removes only the category. Apfel, now at index 1 after Brot left,
        // still carries Obst as its category.
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(store.getCategories().contains("Obst"));
        assertEquals("Apfel", items.get(1).getName());
        assertEquals("Obst", items.get(1).getCategory());
    }

    @Test
    public void unitsAreAddedAndRemovedButXStays() {
        EinkaufsListeActivity activity = start().get();
        List<String> units = ItemStore.getInstance(context).getUnits();

        shadowOf(activity).clickMenuItem(R.id.action_einheiten1);
        // The unit list shows one row per unit in the store.
        assertEquals(units.size(), ((ListView) activity.findViewById(R.id.einheit_liste)).getAdapter().getCount());

        activity.findViewById(R.id.einheit_neu).performClick();
        ((EditText) activity.findViewById(R.id.einheitNeu_name)).setText("Pck ");
        activity.findViewById(R.id.einheitNeu_button).performClick();
        assertTrue(units.contains("Pck"));

        ListView list = activity.findViewById(R.id.einheit_liste);
        // A long press on a unit removes it at once, with no dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, units.indexOf("l"), 0);
        assertFalse(units.contains("l"));

        list = activity.findViewById(R.id.einheit_liste);
        // x is the one unit that a long press leaves in place, and the row count still matches the
        // store afterwards.
        list.getOnItemLongClickListener().onItemLongClick(list, null, units.indexOf("x"), 0);
        assertTrue(units.contains("x"));
        assertEquals(units.size(), ((ListView) activity.findViewById(R.id.einheit_liste)).getAdapter().getCount());
    }
}
