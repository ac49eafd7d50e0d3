// Stand-in for Google Play Billing (not served by the registries), with only the members that
// app.shopping.BillingManager calls, under the obfuscated names it uses. It answers unpaid.
package b0;

/** AcknowledgePurchaseParams */
public class a_2 {
    private a_2() {
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        /** purchase token */
        public Builder b(String purchaseToken) {
            // The token is dropped and the params carry nothing. The library's params keep the
            // token, which acknowledging a purchase needs.
            return this;
        }

        public a_2 a() {
            return new a_2();
        }
    }
}
