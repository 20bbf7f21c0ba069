// Stand-in for Google Play Billing's client (a store service that cannot be had here). It answers
// unpaid: the store holds only the products and purchases that a test's own call lists with
// addProduct / buy, and launchBillingFlow takes no payment.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** What the store holds. */
    public static final List<SkuDetails> products = new ArrayList<>();
    public static final List<Purchase> purchases = new ArrayList<>();
    private static PurchasesUpdatedListener listener;

    public static void addProduct(SkuDetails details) {
        products.add(details);
    }

    /** A test's own call: the user pays for sku, and the store tells the client's listener. */
    public static void buy(String sku) {
        Purchase purchase = new Purchase(sku, "token-" + sku + "-" + purchases.size());
        purchases.add(purchase);
        List<Purchase> bought = new ArrayList<>();
        bought.add(purchase);
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
    }

    public static Purchase held(String token) {
        for (Purchase purchase : purchases)
            if (purchase.getPurchaseToken().equals(token)) return purchase;
        return null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // The listener is static here, so each build replaces the one that buy reports to,
            // whereas in Play Billing each client keeps its own.
            BillingClient.listener = listener;
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // This stub reports OK at once on the caller's thread; Play Billing connects to the store
        // service and reports later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products)
            if (params.skus.contains(details.getSku())) found.add(details);
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /** Shows the store's purchase screen for the product; nothing is paid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        activity.startActivity(new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", params.skuDetails.getSku()));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = held(params.purchaseToken);
        purchases.remove(purchase);
        responseListener.onConsumeResponse(new BillingResult(purchase != null ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = held(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(purchase != null ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED));
    }
}
