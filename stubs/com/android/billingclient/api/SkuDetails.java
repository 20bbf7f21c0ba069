// Stand-in for Google Play Billing's SkuDetails (see BillingClient): a product the store lists.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, price, currencyCode, title, description;

    /**
     * Play Billing builds SkuDetails from a JSON string; this stub takes the five fields directly.
     */
    public SkuDetails(String sku, String price, String currencyCode, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.currencyCode = currencyCode;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return currencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
