// Stand-in for Google Play Billing's BillingResult (no registry here serves the library): a response code.
package com.android.billingclient.api;

public class BillingResult {
    private int responseCode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int responseCode;

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            BillingResult result = new BillingResult();
            result.responseCode = responseCode;
            return result;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Always empty here; the library's result carries the debug message it was built with.
     */
    public String getDebugMessage() {
        return "";
    }
}
