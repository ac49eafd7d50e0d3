/*
 * Base for the app's Robolectric tests. Before each test it takes the application context and
 * calls start on server.ListServer. After each test it nulls the static instance fields of the
 * three stores. Helpers write saved items straight into the preference file, start the main
 * activity through its full lifecycle and click settings entries. Others drain the main looper,
 * poll until background work shows a result, and unlock pro through the pro dialog.
 */
package de.velrivo.einkaufsliste;

import android.content.Context;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.android.billingclient.api.a_2;

import org.robolectric.shadows.ShadowAlertDialog;

import app.shopping.BillingManager;
import app.shopping.ItemStore;
import app.shopping.ShoppingListAdapter;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/** Gives each test a fresh app: the stores are singletons that outlive one Robolectric test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Context context;
    /** The stand-in server, run once for all tests in the JVM's own class loader. */
    protected Class<?> listServer;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Robolectric gives each test its own class loader; asking the system loader, with
        // initialization on, yields the same Class every time, so all tests call start on one
        // shared class.
        listServer = Class.forName("server.ListServer", true, ClassLoader.getSystemClassLoader());
        ReflectionHelpers.callStaticMethod(listServer, "start");
    }

    @After
    public void resetStores() {
        // Also called in the middle of a test to act like a new process: later getInstance calls
        // cannot hand back objects from before, so the stores come back only from what was saved.
        for (Class<?> c : new Class<?>[]{ItemStore.class, ShoppingListAdapter.class, BillingManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    /** Saves items the way the app stores them: name, amount, category, unit, bought. */
    protected void saveItems(Object[]... items) {
        // Keys are the row index followed by a field name, so item 0 is stored under 0name,
        // 0anzahl and so on. Each array must hold four strings and then a Boolean, in that order,
        // or the casts throw.
        SharedPreferences.Editor edit = context.getSharedPreferences("einkaufsListe_save", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < items.length; i++) {
            edit.putString(i + "name", (String) items[i][0]);
            edit.putString(i + "anzahl", (String) items[i][1]);
            edit.putString(i + "kategorie", (String) items[i][2]);
            edit.putString(i + "einheit", (String) items[i][3]);
            edit.putBoolean(i + "gekauft", (Boolean) items[i][4]);
        }
        // commit writes synchronously, so an activity started right after reads these values.
        edit.commit();
    }

    protected ActivityController<EinkaufsListeActivity> start() {
        // setup drives the activity through create, start, resume and visible, so the returned
        // controller holds an activity on screen.
        return Robolectric.buildActivity(EinkaufsListeActivity.class).setup();
    }

    protected static ListView mainList(EinkaufsListeActivity activity) {
        return activity.findViewById(R.id.artikelListe);
    }

    /** Taps a settings entry, as the settings screen's list does. */
    protected static void click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(null, i, i);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work (server, AsyncTask) has shown its result. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 20 ms sleeps, about ten seconds, draining the main looper
        // after each sleep so that posted results get to run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checking the condition once more makes a timeout fail the test instead of returning
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Unlocks pro the way a user does: a pro-only action, the purchase check, Buy in the pro dialog. */
    protected void buyPro(EinkaufsListeActivity activity) throws InterruptedException {
        // The latest dialog is remembered first, so the wait ends only when a different dialog has
        // appeared, not on one left from earlier.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(R.id.action_sort1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        a_2.deliverPurchaseOnNextLaunch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isPro());
    }
}
