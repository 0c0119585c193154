// Stand-in for Google Play Billing's ConsumeResponseListener (no registry here serves the library): the callback the client answers.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
