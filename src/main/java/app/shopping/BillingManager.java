/*
 * Keeps one shared billing helper that tracks an unlock flag, a price string and a list of
 * ProStateListener objects, and acts as both callback targets for the client it builds. connect()
 * must run before launchPurchase, because billingClient stays null until then, and launchPurchase
 * also needs productDetails, which only handleProductDetails fills. When the b callback runs, it
 * issues two requests whose results go to handlePurchases and handleProductDetails. Every purchase
 * in state 1 that reaches handlePurchases or the a callback notifies all listeners with true and
 * is handed to acknowledgePurchase.
 */
package app.shopping;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import b0.c_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements b0.f_2, c_2 {

    /**
     * Created on the first getInstance call and reused afterwards, so the Context passed first is
     * the one kept for toasts and for building the client.
     */
    private static BillingManager instance;
    private final Context context;

    /**
     * Reported by isUnlocked; b() sets it to true and c() sets it to false, and no purchase
     * handler here changes it.
     */
    private boolean unlocked;
    /**
     * Stays null until handleProductDetails receives a non-empty list whose first entry yields
     * non-null pricing details.
     */
    private String price;
    /**
     * Each listener is called with true once per purchase in state 1; a listener added twice is
     * called twice.
     */
    private final ArrayList<ProStateListener> listeners;
    private a_2 billingClient;
    /**
     * First entry of the details query; launchPurchase builds its request from it, so it has to be
     * set before a purchase is launched.
     */
    private e_2 productDetails;

    private BillingManager(Context context) {
        this.context = context;
        listeners = new ArrayList<>();
        unlocked = false;
    }

    /**
     * Later calls ignore their context argument and return the existing instance.
     */
    public static BillingManager getInstance(Context context) {
        if(instance == null)
            instance = new BillingManager(context);
        return instance;
    }

    public void addListener(ProStateListener listener) {
        listeners.add(listener);
    }
    public String getPrice() {
        return price;
    }
    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Builds a new client from the stored context, passing this object to the builder's c and then
     * to f on the result; calling it again replaces billingClient.
     */
    public void connect() {
        billingClient = a_2.c(context)
                .c(this)
                .b().a();
        billingClient.f(this);
    }

    /**
     * The result argument is not looked at. For each purchase in state 1, listeners hear true
     * before acknowledgePurchase runs, and that method checks the state again and skips purchases
     * whose e() is true.
     */
    private void handlePurchases(d_2 billingResult, List list) {
        // Handle purchases; state 1 means purchased
        for(Object purchase : list) {
            if(((Purchase)purchase).b() == 1) {
                for(ProStateListener listener : listeners)
                    listener.onProStateChanged(true);
                acknowledgePurchase((Purchase) purchase);
            }
        }
    }
    /**
     * An empty list leaves productDetails and price unchanged, and price is replaced only when a()
     * returns non-null details.
     */
    private void handleProductDetails(d_2 billingParams, List list) {
        // Handle product details
        if(((List<?>)list).size() > 0) {
            // only first product relevant
            productDetails= (e_2) ((List<?>) list).get(0);
            // get price
            e_2.a_2 pricingDetails = productDetails.a();
            if(pricingDetails != null)
                price = pricingDetails.a();
        }
    }

    /**
     * Wraps productDetails in a one-entry parameter list, builds the request from it and passes it
     * with the activity to the client's b.
     */
    public void launchPurchase(Activity activity) {
        List<com.android.billingclient.api.c_2.b_2> productParameters = new ArrayList<>();
        productParameters.add(com.android.billingclient.api.c_2.b_2.a()
                .b(productDetails)
                .a());
        com.android.billingclient.api.c_2 queryParams =
                com.android.billingclient.api.c_2.a()
                        .b(productParameters)
                        .a();
        billingClient.b(activity, queryParams);
    }

    /**
     * Only purchases in state 1 with e() false are sent, using purchase.c() in the params; the
     * outcome goes to ignoreResult and is dropped.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.b() == 1 && !purchase.e()) {
            b0.a_2 acknowledgePurchaseParams =
                    b0.a_2.b()
                            .b(purchase.c())
                            .a();
            billingClient.a(acknowledgePurchaseParams, billingResult -> ignoreResult(billingResult));
        }
    }
    private static void ignoreResult(d_2 billingResult) {
        // ignore result
    }

    /*
    SETUP AND CONNECT
     */
    @Override
    public void a(d_2 billingResult, List<Purchase> list) {
        // response code 0: ok, 1: canceled by user
        if(billingResult.a() == 0 && list!=null) {
            // when purchase etc
            for (Object purchase : list) {
                // Reached only when the result code is 0 and the list is non-null; any other code,
                // or code 0 with a null list, goes to the else branch, which shows the cancel
                // toast for code 1 and the generic error toast for everything else.
                if(((Purchase) purchase).b() == 1) {
                    for(ProStateListener listener : listeners)
                        listener.onProStateChanged(true);
                    // handle initial purchase
                    if(!((Purchase) purchase).e())
                        acknowledgePurchase((Purchase) purchase);
                    // Shown once per matching purchase, so a list holding two purchases in state 1
                    // shows this toast twice.
                    Toast.makeText(context, "Vielen Dank für Ihren Kauf! Alle Funktionen sind jetzt freigeschaltet.", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // when canceled etc
            Toast.makeText(context, billingResult.a() == 1?
                    "Kauf abgebrochen." :
                    "Es ist ein unerwarteter Fehler aufgetreten. Bitte versuchen Sie es später erneut.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void b(d_2 billingResult) {
        // Set before either request is issued and regardless of what the purchase request returns.
        unlocked = true;

        // requesting old purchase items
        billingClient.e(b0.g_2.a()
                .b("inapp")
                .a(), this::handlePurchases);

        // requesting product data / price
        List<com.android.billingclient.api.f_2.b_2> productParameters = new ArrayList<>();
        productParameters.add(com.android.billingclient.api.f_2.b_2.a()
                .b("de.velrivo.einkaufsliste_pro")
                .c("inapp")
                .a());
        com.android.billingclient.api.f_2 queryParams =
                com.android.billingclient.api.f_2.a()
                        .b(productParameters)
                        .a();
        // Results go to handleProductDetails, which keeps only the first entry and its price.
        billingClient.d(queryParams, this::handleProductDetails);
    }


    /**
     * Clears unlocked without notifying any listener.
     */
    @Override
    public void c() {
        unlocked = false;
    }
}
