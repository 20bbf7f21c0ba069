// Stand-in for Google Play Billing's Purchase (see BillingClient): a purchase the store holds.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String sku;
    private final String token;
    boolean acknowledged;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    /**
     * This stub always gives PURCHASED, whereas Play Billing also reports pending purchases.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return "";
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    /**
     * Play Billing returns the store's signature of the JSON; this stub gives its hash code in
     * hex.
     */
    public String getSignature() {
        return Integer.toHexString(getOriginalJson().hashCode());
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
