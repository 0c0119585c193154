// Stand-in for Google Play Billing's ProductDetailsResponseListener (no registry here serves the library): the callback the client answers.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
