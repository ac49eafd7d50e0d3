// Stand-in for Google Play Billing (not served by the registries), with only the members that
// app.shopping.BillingManager calls, under the obfuscated names it uses. It answers unpaid.
package b0;

import com.android.billingclient.api.d_2;

/** BillingClientStateListener */
public interface c_2 {
    /** setup finished */
    void b(d_2 billingResult);

    /** service disconnected */
    void c();
}
