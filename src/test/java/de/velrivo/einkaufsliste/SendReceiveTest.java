/*
 * Drives the list transfer through the main activity. Saved items are sent to the list server,
 * which answers with a numeric id. That id is offered as a dialog, a QR code and a share link, and
 * a sent list is imported by id, by scanned QR text or by an opened link into a chosen category.
 * The server comes from the base class's listServer, and the send test swaps its upload handler
 * for a while. Results of uploads and downloads show up only after the click returns, so every
 * step that needs them polls with waitFor.
 */
package de.velrivo.einkaufsliste;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.shopping.ItemStore;
import app.shopping.ListItem;
import app.shopping.ShoppingListAdapter;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendReceiveTest extends AppTestBase {

    /** Sends the saved items from the transfer screen and answers the id the server gave. */
    private String sendById(EinkaufsListeActivity activity) throws InterruptedException {
        // The menu opens the transfer screen and the id button starts the upload. The id view
        // stays empty until the answer arrives, and because its text may hold more than digits,
        // only the digits are kept.
        shadowOf(activity).clickMenuItem(R.id.action_weitergeben);
        activity.findViewById(R.id.btn_share_id).performClick();
        TextView id = activity.findViewById(R.id.sendList_id);
        waitFor(() -> id.getText().length() > 0);
        return id.getText().toString().replaceAll("\\D+", "");
    }

    /** Fills in a receive dialog's fields (id, category) and confirms it; waits for the import. */
    private void confirm(Dialog dialog, int idField, String id, int categoryField, String category, int ok) throws InterruptedException {
        ((EditText) dialog.findViewById(idField)).setText(id);
        ((EditText) dialog.findViewById(categoryField)).setText(category);
        // The latest toast and the item count are taken before the click, because an import either
        // appends items or shows a new toast. Waiting for either change covers both success and
        // refusal.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        int count = ShoppingListAdapter.getInstance(context).getAllItems().size();
        dialog.findViewById(ok).performClick();
        waitFor(() -> ShoppingListAdapter.getInstance(context).getAllItems().size() > count || ShadowToast.getTextOfLatestToast() != toast);
    }

    @Test
    public void sendShowsIdQrCodeAndShareLinkOrEmptyListToast() throws Exception {
        EinkaufsListeActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.action_weitergeben);
        activity.findViewById(R.id.btn_share_id).performClick();
        // With nothing saved, the send is refused with the empty-export toast.
        assertEquals(activity.getString(R.string.export_leer), ShadowToast.getTextOfLatestToast());

        saveItems(new Object[]{"Milch", "2", "Alle", "l", false}, new Object[]{"Brot", "", "Alle", "", true});
        // The stores are reset and the activity is started again, so the new start works from the
        // items just saved.
        resetStores();
        activity = start().get();

        // an upload answered with an empty body is a failure
        String failed = activity.getString(R.string.sendenListe_failed), selis = "/appsrc/einkaufszettel/appdata/selis.php";
        // Reaches the private static server of the listServer helper and gives the upload path a
        // handler that answers 200 with length -1, which means no response body.
        HttpServer server = ReflectionHelpers.getStaticField(listServer, "server");
        server.removeContext(selis);
        server.createContext(selis, exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            shadowOf(activity).clickMenuItem(R.id.action_weitergeben);
            activity.findViewById(R.id.btn_share_id).performClick();
            waitFor(() -> failed.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        } finally {
            server.removeContext(selis);
            server.createContext(selis, exchange -> ReflectionHelpers.callStaticMethod(listServer, "saveList", ClassParameter.from(HttpExchange.class, exchange)));
        }
        String id = sendById(activity);
        // The id also appears as the message of an alert dialog.
        assertEquals(id, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());

        activity.findViewById(R.id.btn_share_qr).performClick();
        // The QR image arrives after the click, so the test waits until the dialog holds the image
        // view before it checks for a drawable.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image) != null);
        assertNotNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image)).getDrawable());

        activity.findViewById(R.id.btn_share).performClick();
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        // The share button starts a chooser. The send intent it wraps carries the list link with
        // the id after "#".
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("www.lists.example/einkaufsliste/#" + id));
    }

    @Test
    public void receiveByIdQrCodeAndLinkAddsItemsUnderCategory() throws Exception {
        saveItems(new Object[]{"Milch", "2", "Alle", "l", false}, new Object[]{"Brot", "", "Alle", "", true});
        EinkaufsListeActivity activity = start().get();
        String id = sendById(activity);
        // items is the adapter's list that later imports append to. The two sent items land at 2
        // and 3, the QR import at 4 and 5, and the link import at 6 and 7.
        List<ListItem> items = ShoppingListAdapter.getInstance(context).getAllItems();

        activity.findViewById(R.id.btn_id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty category is refused with the no-text/no-category toast. A six-digit id the
        // server doesn't know gives the send-failed toast, and an eleven-digit id gets the
        // no-text/no-category toast again.
        confirm(dialog, R.id.et_id_id, id, R.id.et_id_kat, "", R.id.btn_id_ok);
        assertEquals(activity.getString(R.string.import_notext_nokat), ShadowToast.getTextOfLatestToast());
        confirm(dialog, R.id.et_id_id, "999999", R.id.et_id_kat, "urlaub", R.id.btn_id_ok);
        assertEquals(activity.getString(R.string.sendenListe_failed1), ShadowToast.getTextOfLatestToast());
        confirm(dialog, R.id.et_id_id, "99999999999", R.id.et_id_kat, "urlaub", R.id.btn_id_ok);
        assertEquals(activity.getString(R.string.import_notext_nokat), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_id).performClick();
        confirm(ShadowDialog.getLatestDialog(), R.id.et_id_id, id, R.id.et_id_kat, "urlaub", R.id.btn_id_ok);
        ListItem milk = items.get(2);
        // The category typed as "urlaub" is stored capitalised as "Urlaub", and each item keeps
        // its bought flag: Milch arrives unbought and Brot arrives bought.
        assertEquals("Milch|2|l|Urlaub|false", milk.getName() + "|" + milk.getAmount() + "|" + milk.getUnit() + "|" + milk.getCategory() + "|" + milk.isBought());
        assertTrue(items.get(3).isBought());
        assertTrue(ItemStore.getInstance(context).getCategories().contains("Urlaub"));

        // a scanned QR code: without '#' it is refused
        shadowOf(activity).clickMenuItem(R.id.action_weitergeben);
        // Scanning starts an activity for a result. The test feeds that result back by hand, with
        // the scanned text in the SCAN_RESULT extra.
        activity.findViewById(R.id.btn_scanqr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Milch"));
        assertEquals(activity.getString(R.string.qr_scan_error), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_weitergeben);
        activity.findViewById(R.id.btn_scanqr).performClick();
        scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "www.lists.example/einkaufsliste/#" + id));
        dialog = ShadowDialog.getLatestDialog();
        // A scanned text that contains "#" opens the QR dialog with the part after "#" already
        // filled in as the id.
        assertEquals(id, ((EditText) dialog.findViewById(R.id.et_qr_id)).getText().toString());
        // An id that is not a number gets the same toast as a missing category.
        confirm(dialog, R.id.et_qr_id, "abc", R.id.et_qr_kat, "Ferien", R.id.btn_qr_ok);
        assertEquals(activity.getString(R.string.import_notext_nokat), ShadowToast.getTextOfLatestToast());
        confirm(dialog, R.id.et_qr_id, id, R.id.et_qr_kat, "Ferien", R.id.btn_qr_ok);
        assertEquals("Ferien", items.get(4).getCategory());

        // an opened link; one whose id is no number shows the id field to put it right
        Robolectric.buildActivity(EinkaufsListeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lists.example/einkaufsliste/#abc"))).setup();
        // Opening a link builds a new activity whose start shows the receive-by-id dialog. "abc"
        // is not a number, so confirming leaves the id field visible for correction.
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_id_kat)).setText("Party");
        dialog.findViewById(R.id.btn_id_ok).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.et_id_id).getVisibility());
        EinkaufsListeActivity opened = Robolectric.buildActivity(EinkaufsListeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lists.example/einkaufsliste/#" + id))).setup().get();
        // The same link with a real id imports under Party, and the activity opened from the link
        // still shows the main list.
        confirm(ShadowDialog.getLatestDialog(), R.id.et_id_id, id, R.id.et_id_kat, "Party", R.id.btn_id_ok);
        assertEquals("Party", items.get(6).getCategory());
        assertNotNull(opened.findViewById(R.id.artikelListe));
    }
}
