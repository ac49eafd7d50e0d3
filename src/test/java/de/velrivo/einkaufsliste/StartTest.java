/*
 * Starts the launcher activity over two saved items. It checks that the category spinner opens on
 * "Alle", that both rows show their labels in save order, and that billing reports unlocked.
 */
package de.velrivo.einkaufsliste;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import app.shopping.BillingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsMainListWithSavedItems() {
        saveItems(new Object[]{"Milch", "2", "Alle", "l", false}, new Object[]{"Brot", "", "Alle", "", false});

        EinkaufsListeActivity activity = start().get();

        assertEquals("Alle", ((Spinner) activity.findViewById(R.id.kategorieSpinner)).getSelectedItem());
        ListView list = mainList(activity);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are built through getView with no view to recycle. The first one shows label format
        // 1, with amount and unit before the name.
        assertEquals("2 l Milch", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_small)).getText().toString());
        assertEquals("Brot", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.list_item_small)).getText().toString());
        assertTrue(BillingManager.getInstance(context).isUnlocked());
    }
}
