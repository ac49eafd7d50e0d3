/*
 * Checks that what a user creates survives a restart: a category colour, a new unit, and an item
 * added through the form and then ticked. After the activity is torn down and the singletons are
 * nulled, a fresh start must rebuild the items, item names, categories, colours and units from
 * storage.
 */
package de.velrivo.einkaufsliste;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import app.shopping.ItemStore;
import app.shopping.ListItem;
import app.shopping.ShoppingListAdapter;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeepDataTest extends AppTestBase {

    @Test
    public void itemsNamesCategoriesColoursAndUnitsComeBackAfterRestart() {
        ActivityController<EinkaufsListeActivity> controller = start();
        EinkaufsListeActivity activity = controller.get();
        ItemStore.getInstance(context).setCategoryColor("Getränke", "#64b5f6");
        shadowOf(activity).clickMenuItem(R.id.action_einheiten1);
        activity.findViewById(R.id.einheit_neu).performClick();
        ((EditText) activity.findViewById(R.id.einheitNeu_name)).setText("Pck");
        activity.findViewById(R.id.einheitNeu_button).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_add1);
        ((EditText) activity.findViewById(R.id.autoCompleteTextView)).setText("Milch");
        ((EditText) activity.findViewById(R.id.neuerArtikel_anzahl)).setText("2");
        activity.findViewById(R.id.neuerArtikel_button).performClick();
        mainList(activity).performItemClick(null, 0, 0);
        controller.pause().stop().destroy();

        resetStores();
        start();
        ItemStore store = ItemStore.getInstance(context);
        List<ListItem> items = ShoppingListAdapter.getInstance(context).getAllItems();
        assertEquals(1, items.size());
        ListItem milk = items.get(0);
        // An item added without picking a unit or category is stored with unit x and category
        // Alle, and the tap before shutdown left it bought.
        assertEquals("Milch|2|x|Alle|true", milk.getName() + "|" + milk.getAmount() + "|" + milk.getUnit() + "|" + milk.getCategory() + "|" + milk.isBought());
        assertEquals(List.of("Milch"), store.getItemNames());
        assertEquals("#64b5f6", store.getCategoryColor("Getränke"));
        // Only Alle and Getränke exist here; Getränke was created by setCategoryColor alone.
        assertEquals(List.of("Alle", "Getränke"), store.getCategories());
        assertTrue(store.getUnits().contains("Pck"));
    }
}
