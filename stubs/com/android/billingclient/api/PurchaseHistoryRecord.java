// Stand-in for Google Play Billing's PurchaseHistoryRecord (no registry here serves the library): a consumed purchase, as its JSON.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String originalJson;

    /**
     * Takes no signature and parses nothing, unlike the library.
     */
    PurchaseHistoryRecord(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
