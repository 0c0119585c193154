// Stand-in for Google Play Billing's Purchase (no registry here serves the library): a purchase read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    /** Reads productId, purchaseToken, purchaseState (a PurchaseState value) and acknowledged. */
    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        productId = json.optString("productId");
        purchaseToken = json.optString("purchaseToken");
        // Kept raw here, unlike the library, whose getPurchaseState maps the store's value to
        // PURCHASED or PENDING.
        purchaseState = json.optInt("purchaseState");
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
