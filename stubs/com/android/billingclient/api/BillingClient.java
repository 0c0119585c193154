// Stand-in for Google Play Billing's BillingClient (no registry here serves the library): no store behind it, and it
// answers unpaid: nobody pays here. Its account, shared by every client as the user's store account is,
// starts empty; only a test's own call to addPurchase puts a purchase into it. Callbacks answer at once,
// on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> unconsumed = new ArrayList<>();
    private static final List<Purchase> consumed = new ArrayList<>();

    /** For tests only: puts a purchase, unconsumed, into the account. */
    public static void addPurchase(Purchase purchase) {
        unconsumed.add(purchase);
    }

    /** For tests only: empties the account. */
    public static void clearAccount() {
        unconsumed.clear();
        consumed.clear();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no listener or pending-purchase support set, unlike the library, whose build
         * throws IllegalArgumentException then.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike the library, which needs it to bind to the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature is unsupported here, whatever is asked; the library answers by what the
        // device's Play Store supports.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /** Any non-blank id is a product of the asked type; a blank one is unknown and left out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (!product.productId.trim().isEmpty()) {
                details.add(new ProductDetails(product.productId, product.productType));
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), details);
    }

    /** Nobody pays here: the flow ends cancelled, or already owned when the account holds the product unconsumed. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int responseCode = BillingResponseCode.USER_CANCELED;
        for (Purchase purchase : unconsumed) {
            if (purchase.productId.equals(productId)) {
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        listener.onPurchasesUpdated(result(responseCode), null);
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(unconsumed));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        // Only consumed purchases, and every one of them, are listed here; the library's history
        // gives the latest purchase per product, consumed or not.
        for (Purchase purchase : consumed) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
        }
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        for (Purchase purchase : unconsumed) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                unconsumed.remove(purchase);
                consumed.add(purchase);
                listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
                return;
            }
        }
        listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }
}
