// Stand-in for Google Play Billing's BillingClientStateListener (no registry here serves the library): the callback the client answers.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
