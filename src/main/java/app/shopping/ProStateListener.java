/*
 * Callback that BillingManager calls with true for each purchase it finds in state 1.
 */
package app.shopping;

public interface ProStateListener {
    public void onProStateChanged(boolean unlocked);
}
