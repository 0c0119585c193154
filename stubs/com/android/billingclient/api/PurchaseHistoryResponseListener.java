// Stand-in for Google Play Billing's PurchaseHistoryResponseListener (no registry here serves the library): the callback the client answers.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
