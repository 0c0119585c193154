// Stand-in for Google Play Billing's ProductDetails (no registry here serves the library): a product the store knows, with no subscription offers.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    /** In-app products have no subscription offers. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Always null here, unlike the library, which lists offers for subscription products.
        return null;
    }

    public static class SubscriptionOfferDetails {
    }

    @Override
    public String toString() {
        return productType + ":" + productId;
    }
}
