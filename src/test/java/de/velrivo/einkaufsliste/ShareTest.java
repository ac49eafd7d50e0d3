/*
 * Checks sharing the list as text and printing it. Printing loads HTML into a WebView the app
 * creates and calls print only once the page has finished. Two Robolectric shadows, installed only
 * for the print test, catch that WebView and the job name so the test can drive and inspect both.
 */
package de.velrivo.einkaufsliste;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestBase {

    /** Keeps the WebView that printList makes, which the app holds nowhere. */
    @Implements(WebView.class)
    public static class KeptWebView extends ShadowWebView {
        /**
         * Static, so that the test can reach the view after the menu click has returned.
         */
        static WebView last;
        @RealObject WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Stores the real view first, then delegates, so loading behaves as it does in the
            // stock shadow.
            last = real;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /** Keeps the name of the job handed to the print manager. */
    @Implements(PrintManager.class)
    public static class KeptPrintJob {
        /**
         * Stays null until print is called, which is how the test tells that printing waited for
         * the page.
         */
        static String name;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            name = printJobName;
            // No print job is created; the test needs only the name.
            return null;
        }
    }

    @Test
    public void shareSendsItemLabelsOrToastsOnEmptyList() {
        EinkaufsListeActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.action_share1);
        // With no items, share shows a toast and starts no activity.
        assertEquals(activity.getString(R.string.error_share_keineArtikel), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        saveItems(new Object[]{"Milch", "2", "Alle", "l", false}, new Object[]{"Brot", "", "Alle", "", true});
        resetStores();
        activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.action_share1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text starts with a heading and a blank line, then has one "- " line per item in
        // label format 1. Brot is bought and still listed.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Einkaufszettel:\n\n- 2 l Milch\n- Brot\n"));
    }

    @Test
    @Config(shadows = {KeptWebView.class, KeptPrintJob.class})
    public void printLoadsHtmlOfUnboughtItemsAndPrintsWhenLoaded() {
        saveItems(new Object[]{"Milch", "2", "Alle", "l", false}, new Object[]{"Brot", "", "Alle", "", true});
        EinkaufsListeActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.action_print1);

        ShadowWebView web = shadowOf(KeptWebView.last);
        String html = web.getLastLoadDataWithBaseURL().data;
        // The HTML holds only unbought items, each line ending with "<br>".
        assertTrue(html.contains("- 2 l Milch<br>"));
        assertFalse(html.contains("Brot"));
        assertEquals(null, KeptPrintJob.name);
        // the page has loaded
        web.getWebViewClient().onPageFinished(KeptWebView.last, null);
        assertEquals("Einkaufsliste Document", KeptPrintJob.name);
    }
}
