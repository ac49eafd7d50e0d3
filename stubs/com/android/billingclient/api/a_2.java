// Stand-in for Google Play Billing (not served by the registries), with only the members that
// app.shopping.BillingManager calls, under the obfuscated names it uses. It answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The billing client: connects at once and never takes money. */
public class a_2 {

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(d_2 billingResult, List<Purchase> purchases);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(d_2 billingResult, List<e_2> productDetails);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(d_2 billingResult);
    }

    /**
     * A test-only switch the library lacks. It is static, so every client shares it, and it stays
     * set until the next launch uses it.
     */
    private static boolean purchaseOnNextLaunch = false;

    /** Test-only: the next launchBillingFlow delivers a purchased Purchase instead of cancelling. */
    public static void deliverPurchaseOnNextLaunch() {
        purchaseOnNextLaunch = true;
    }

    private final b0.f_2 purchasesListener;

    private a_2(b0.f_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored and no service is bound.
     */
    public static Builder c(Context context) {
        return new Builder();
    }

    /** startConnection */
    public void f(b0.c_2 listener) {
        // Calls the listener with a result built from 0 before returning, on the caller's thread.
        // The library binds to the Play service and reports later.
        listener.b(new d_2(0));
    }

    /** queryPurchasesAsync: nothing has been bought. */
    public void e(b0.g_2 params, PurchasesResponseListener listener) {
        // The params are ignored and the answer is always an empty list, given at once. The
        // library returns the account's purchases of the requested type.
        listener.onQueryPurchasesResponse(new d_2(0), Collections.emptyList());
    }

    /** queryProductDetailsAsync */
    public void d(f_2 params, ProductDetailsResponseListener listener) {
        List<e_2> details = new ArrayList<>();
        for (f_2.b_2 product : params.products)
            details.add(new e_2(product.productId, "1,99 €"));
        listener.onProductDetailsResponse(new d_2(0), details);
    }

    /** launchBillingFlow: the user cancels, unless a test asked for a purchase. */
    public d_2 b(Activity activity, c_2 params) {
        // No purchase screen is shown, and the outcome reaches the purchases listener before this
        // method returns. The library returns as soon as the flow starts and reports later. The
        // delivered purchase is unacknowledged, so the caller's acknowledge step runs.
        if (purchaseOnNextLaunch) {
            purchaseOnNextLaunch = false;
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(new Purchase(1, "token-" + params.products.get(0).productDetails.productId, false));
            purchasesListener.a(new d_2(0), purchases);
            return new d_2(0);
        }
        purchasesListener.a(new d_2(1), null);
        return new d_2(1);
    }

    /** acknowledgePurchase */
    public void a(b0.a_2 params, AcknowledgePurchaseResponseListener listener) {
        // Always succeeds at once, without looking at the params.
        listener.onAcknowledgePurchaseResponse(new d_2(0));
    }

    public static class Builder {
        private b0.f_2 purchasesListener;

        /** setListener */
        public Builder c(b0.f_2 listener) {
            purchasesListener = listener;
            return this;
        }

        /** enablePendingPurchases */
        public Builder b() {
            return this;
        }

        public a_2 a() {
            return new a_2(purchasesListener);
        }
    }
}
