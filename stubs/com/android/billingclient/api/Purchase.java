// Stand-in for Google Play Billing (not served by the registries), with only the members that
// app.shopping.BillingManager calls, under the obfuscated names it uses. It answers unpaid.
package com.android.billingclient.api;

public class Purchase {
    private final int state;
    private final String token;
    private final boolean acknowledged;

    /**
     * Takes state, token and acknowledged flag directly. The library builds a Purchase from the
     * purchase JSON and its signature and reads these values from that JSON.
     */
    public Purchase(int state, String token, boolean acknowledged) {
        this.state = state;
        this.token = token;
        this.acknowledged = acknowledged;
    }

    /** purchase state, 1 = purchased */
    public int b() {
        return state;
    }

    /** purchase token */
    public String c() {
        return token;
    }

    /** acknowledged */
    public boolean e() {
        return acknowledged;
    }
}
