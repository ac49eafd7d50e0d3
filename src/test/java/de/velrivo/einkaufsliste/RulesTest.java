/*
 * Unit checks of the list rules with no activity started: item label formats, string helpers, the
 * four sort modes, moving items inside one category, and reading a saved amount. Items are written
 * through saveItems and read back through the adapter singleton, so every test stores its
 * preferences before it asks the adapter.
 */
package de.velrivo.einkaufsliste;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;

import app.shopping.ListItem;
import app.shopping.ShoppingListAdapter;
import app.shopping.StringUtils;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class RulesTest extends AppTestBase {

    /**
     * Reduces items to their names, so that a whole order can be compared in one assertEquals.
     */
    private static List<String> names(List<ListItem> items) {
        List<String> names = new ArrayList<>();
        for (ListItem item : items)
            names.add(item.getName());
        return names;
    }

    @Test
    public void labelFormatsAndEmptyAmount() {
        ListItem milk = new ListItem("Milch", "2", "Alle", "l", false);
        // Format 1 puts amount and unit before the name, format 2 puts them after it, and format 3
        // leaves out the unit. When amount and unit are empty, format 2 leaves only the name.
        assertEquals("2 l Milch", milk.formatLabel(1));
        assertEquals("Milch 2 l", milk.formatLabel(2));
        assertEquals("Milch 2", milk.formatLabel(3));
        assertEquals("Brot", new ListItem("Brot", "", "Alle", "", false).formatLabel(2));
    }

    @Test
    public void stringRules() {
        assertEquals("Milch", StringUtils.capitalize("milch"));
        assertEquals("", StringUtils.capitalize(""));
        assertEquals("  Brot", StringUtils.trimTrailingSpaces("  Brot   "));
        // The brightness scale runs from 0 for black to 15 for white, and #64b5f6 is expected to
        // give 10.
        assertEquals(15, StringUtils.colorBrightness("#ffffff"));
        assertEquals(0, StringUtils.colorBrightness("#000000"));
        assertEquals(10, StringUtils.colorBrightness("#64b5f6"));
    }

    @Test
    public void sortModesOrderTheShownItems() {
        // Milch and Apfel are saved as bought (fifth value true). Mode 1 keeps the save order and
        // mode 3 sorts by name. Modes 2 and 4 put the unbought items ahead of the bought ones:
        // mode 2 keeps the save order inside each group and mode 4 sorts each group by name.
        saveItems(new Object[]{"Milch", "", "Alle", "", true}, new Object[]{"Käse", "", "Alle", "", false},
                new Object[]{"Apfel", "", "Alle", "", true}, new Object[]{"Brot", "", "Alle", "", false});
        ShoppingListAdapter adapter = ShoppingListAdapter.getInstance(context);
        String[][] expected = {
                {"Milch", "Käse", "Apfel", "Brot"},
                {"Käse", "Brot", "Milch", "Apfel"},
                {"Apfel", "Brot", "Käse", "Milch"},
                {"Brot", "Käse", "Apfel", "Milch"}};
        for (int mode = 1; mode <= 4; mode++) {
            // The mode is stored as a string under "sortierung". filterByCategory runs after each
            // commit so that the visible list is rebuilt in the new order.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sortierung", "" + mode).commit();
            adapter.filterByCategory("Alle");
            assertEquals("mode " + mode, List.of(expected[mode - 1]), names(adapter.getVisibleItems()));
        }
    }

    @Test
    public void moveItemStopsAtBothEndsAndMovesInAllItems() {
        saveItems(new Object[]{"Milch", "", "Getränke", "", false}, new Object[]{"Brot", "", "Backwaren", "", false},
                new Object[]{"Saft", "", "Getränke", "", false});
        ShoppingListAdapter adapter = ShoppingListAdapter.getInstance(context);
        adapter.filterByCategory("Getränke");

        // Moving the first item up and the last visible item down are both expected to change
        // nothing.
        adapter.moveItem(0, true);
        adapter.moveItem(1, false);
        assertEquals(List.of("Milch", "Saft"), names(adapter.getVisibleItems()));

        // Swapping the two visible drinks also changes the full list from Milch, Brot, Saft to
        // Saft, Milch, Brot, so Brot ends up behind both of them.
        adapter.moveItem(1, true);
        assertEquals(List.of("Saft", "Milch"), names(adapter.getVisibleItems()));
        assertEquals(List.of("Saft", "Milch", "Brot"), names(adapter.getAllItems()));
    }

    @Test
    public void loadItemsReadsAmountSavedAsInt() {
        saveItems(new Object[]{"Milch", "", "Alle", "l", false});
        // Overwrites the amount key of item 0 with an int, where saveItems stored text, to check
        // that loadItems still reads it as amount 3.
        context.getSharedPreferences("einkaufsListe_save", Context.MODE_PRIVATE).edit().putInt("0anzahl", 3).commit();
        ListItem milk = ShoppingListAdapter.loadItems(context).get(0);
        assertEquals("Milch|3|l", milk.getName() + "|" + milk.getAmount() + "|" + milk.getUnit());
    }
}
