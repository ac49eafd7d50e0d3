/*
 * Covers the pro features and how they are bought. The first test triggers a pro-only action and
 * waits for the purchase check to show the pro dialog with its price. A first Buy is cancelled.
 * After a purchase is prepared, Buy unlocks pro, a newly created application also reports pro, and
 * the colour choice for a new category opens. The other tests unlock pro through buyPro. One then
 * checks the own sort order, whose arrow moves are kept after the activity is torn down. The other
 * checks voice input, whose recogniser result becomes an item.
 */
package de.velrivo.einkaufsliste;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;
import android.content.Context;
import android.content.ContextWrapper;

import com.android.billingclient.api.a_2;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.shopping.ItemStore;
import app.shopping.ListItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProTest extends AppTestBase {

    @Test
    public void proActionRunsCheckShowsPriceCancelsThenUnlocksAfterPurchase() throws Exception {
        EinkaufsListeActivity activity = start().get();

        shadowOf(activity).clickMenuItem(R.id.action_sort1);
        // The first time, the dialog appears only after the background purchase check answers, so
        // the test polls for it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog proDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(proDialog).getMessage().toString().endsWith("Preis: 1,99 €"));

        proDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With no purchase prepared, Buy ends in the cancel toast and pro stays off.
        assertEquals("Kauf abgebrochen.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isPro());

        // the check has answered once: the pro dialog now opens at once
        shadowOf(activity).clickMenuItem(R.id.action_sort1);
        // No waiting is needed on this second try; a dialog object other than the first one shows
        // that a new one opened.
        assertNotSame(proDialog, ShadowAlertDialog.getLatestAlertDialog());
        a_2.deliverPurchaseOnNextLaunch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isPro());

        // the next start of the application keeps pro
        EinkaufszettelApplication next = new EinkaufszettelApplication();
        // attachBaseContext is protected, so reflection attaches the existing base context to the
        // new application. Its onCreate can then only report pro from what was stored.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
                ClassParameter.from(Context.class, context.getApplicationContext()));
        next.onCreate();
        assertTrue(next.getProUnlocked());

        // the colour choice of a new category opens
        shadowOf(activity).clickMenuItem(R.id.action_kategorien1);
        activity.findViewById(R.id.kategorie_neu).performClick();
        activity.findViewById(R.id.kategorie_neu_farbe_btn).performClick();
        assertEquals(12, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void ownSortOrderMovesItemsWithArrowsAndKeepsOrder() throws Exception {
        saveItems(new Object[]{"Milch", "", "Alle", "", false}, new Object[]{"Brot", "", "Alle", "", false});
        ActivityController<EinkaufsListeActivity> controller = start();
        EinkaufsListeActivity activity = controller.get();
        buyPro(activity);

        ListView list = mainList(activity);
        // Before the sort menu item is chosen, the move arrows are hidden; with pro unlocked,
        // choosing it shows them.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.sort_down).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_sort1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sort_down).getVisibility());
        // Moving Milch down swaps it with Brot.
        row.findViewById(R.id.sort_down).performClick();
        assertEquals("Brot", ((ListItem) list.getAdapter().getItem(0)).getName());

        controller.pause().stop().destroy();
        // The teardown saved the new order: index 0 of the save file is now Brot.
        assertEquals("Brot", context.getSharedPreferences("einkaufsListe_save", Context.MODE_PRIVATE).getString("0name", ""));
    }

    @Test
    public void voiceInputStartsRecogniserAndItsResultBecomesItem() throws Exception {
        EinkaufsListeActivity activity = start().get();
        buyPro(activity);

        shadowOf(activity).clickMenuItem(R.id.action_speech1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        assertEquals(552, request.requestCode);

        // Two candidates are returned, and only the first, Milch, is expected to become an item.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Milch", "Mich")));
        // receiveResult hands the result to the activity's onActivityResult as though the
        // recogniser had finished.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        ListView list = mainList(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Milch", ((ListItem) list.getAdapter().getItem(0)).getName());
        assertTrue(ItemStore.getInstance(context).getItemNames().contains("Milch"));
    }
}
