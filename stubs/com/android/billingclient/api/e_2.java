// Stand-in for Google Play Billing (not served by the registries), with only the members that
// app.shopping.BillingManager calls, under the obfuscated names it uses. It answers unpaid.
package com.android.billingclient.api;

/** ProductDetails */
public class e_2 {
    final String productId;
    private final a_2 offer;

    e_2(String productId, String price) {
        this.productId = productId;
        offer = new a_2(price);
    }

    /** one-time purchase offer */
    public a_2 a() {
        return offer;
    }

    public static class a_2 {
        private final String price;

        a_2(String price) {
            this.price = price;
        }

        /** formatted price */
        public String a() {
            return price;
        }
    }
}
