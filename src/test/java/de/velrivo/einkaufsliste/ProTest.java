package de.velrivo.einkaufsliste;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.android.billingclient.api.a_2;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog proDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(proDialog).getMessage().toString().endsWith("Preis: 1,99 €"));

        proDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Kauf abgebrochen.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isPro());

        // the check has answered once: the pro dialog now opens at once
        shadowOf(activity).clickMenuItem(R.id.action_sort1);
        assertNotSame(proDialog, ShadowAlertDialog.getLatestAlertDialog());
        a_2.deliverPurchaseOnNextLaunch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isPro());

        // the next start of the application keeps pro
        EinkaufszettelApplication next = new EinkaufszettelApplication();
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
}
