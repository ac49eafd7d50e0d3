// Stand-in for Google Play Billing (not served by the registries), with only the members that
// app.shopping.BillingManager calls, under the obfuscated names it uses. It answers unpaid.
package b0;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.List;

/** PurchasesUpdatedListener */
public interface f_2 {
    void a(d_2 billingResult, List<Purchase> purchases);
}
