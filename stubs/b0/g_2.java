// Stand-in for Google Play Billing (not served by the registries), with only the members that
// app.shopping.BillingManager calls, under the obfuscated names it uses. It answers unpaid.
package b0;

/** QueryPurchasesParams */
public class g_2 {
    private g_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /** product type */
        public Builder b(String productType) {
            // The product type is ignored, so the params carry none. In the library they keep it,
            // and the query returns only purchases of that type.
            return this;
        }

        public g_2 a() {
            return new g_2();
        }
    }
}
