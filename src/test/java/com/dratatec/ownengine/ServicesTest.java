/*
 * Checks the analytics, remote config and in-app purchase managers in a started game. It reads
 * what each service recorded through static fields on its client classes, and what reached the
 * game's side through await and got.
 */
package com.dratatec.ownengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dratatec.ownengine.sdk.analytics.AnalyticsManager;
import com.dratatec.ownengine.sdk.firebase.RemoteConfigManager;
import com.dratatec.ownengine.sdk.iap.IAPData;
import com.dratatec.ownengine.sdk.iap.IAPManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

public class ServicesTest extends EngineTest {
    @Test
    public void eventsAndScreensReachBothAnalyticsServices() {
        FirebaseAnalytics.logged.clear();
        AppEventsLogger.logged.clear();
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        // Spaces and ':' become underscores: "level up" is sent as "level_up" and "world 1:2" as
        // "world_1_2".
        analytics.sendEvent("level up", "world 1:2");
        analytics.setScreen("menu");
        // Firebase logs every screen when it is set. AppEventsLogger logs a screen only once it is
        // left, with the seconds spent: "menu 3.0" after three idled seconds, while "game" is
        // still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        analytics.setScreen("game");
        String params = "Bundle[{event=level_up, value=world_1_2}]";
        assertEquals(java.util.Arrays.asList("level_up " + params, "screen menu", "screen game"), FirebaseAnalytics.logged);
        assertEquals(java.util.Arrays.asList("level_up " + params, "menu 3.0"), AppEventsLogger.logged);
    }

    private static void fetchConfig(boolean checkReceipts) {
        // Puts cek_iap_cpp on the server, then starts a fetch and runs the looper so it completes.
        FirebaseRemoteConfig.server.put("cek_iap_cpp", checkReceipts);
        RemoteConfigManager.getInstance().startInitialize(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteConfigFetchesAndActivatesOverTheDefaults() {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        config.putDefaults("greeting", "hello");
        config.putDefaults("lives", 3L);
        config.putDefaults("sale", false);
        // Fetched values replace the defaults, and "greeting", which the server lacks, keeps its
        // default. The string "true" reads as boolean true.
        FirebaseRemoteConfig.server.put("lives", 5L);
        FirebaseRemoteConfig.server.put("sale", "true");
        fetchConfig(false);
        assertTrue(config.isFinish());
        assertTrue(config.isSuccess());
        assertEquals("hello", config.getString("greeting"));
        assertEquals(5L, config.getLong("lives"));
        assertTrue(config.getBoolean("sale"));
    }

    private static IAPManager store() {
        // gems is queried with false and noads with true. The tests below show false items
        // consumed after purchase and true items acknowledged and kept.
        BillingClient.addProduct(new SkuDetails("gems", "$1.99", "USD", "Gems (OwnEngine)", "100 gems"));
        BillingClient.addProduct(new SkuDetails("noads", "Rp 15.000", "IDR", "No ads (OwnEngine)", "Forever"));
        IAPManager iap = IAPManager.getInstance();
        iap.queryItem("gems", false);
        await("IAPDataFinish");
        iap.queryItem("noads", true);
        await("IAPDataFinish");
        return iap;
    }

    @Test
    public void queryItemLoadsTheCatalogue() {
        IAPManager iap = IAPManager.getInstance();
        BillingClient.addProduct(new SkuDetails("gems", "$1.99", "USD", "Gems (OwnEngine)", "100 gems"));
        iap.queryItem("gems", false);
        // The game gets the id and the store's raw price. getIAPDataPrice puts the currency code
        // where the symbol was, so "$1.99" becomes "USD1.99".
        assertArrayEquals(new Object[] {"IAPDataFinish", "gems", "$1.99"}, await("IAPDataFinish"));
        assertEquals("USD1.99", iap.getIAPDataPrice("gems"));
        // The " (OwnEngine)" suffix, the app label in parentheses, is stripped from the title.
        assertEquals("Gems", iap.getIAPDataTitle("gems"));
        assertEquals("100 gems", iap.getIAPDataDesc("gems"));
    }

    @Test
    public void priceFormattingPutsTheCurrencyCodeWhereTheSymbolWas() {
        IAPData data = new IAPData("x", false);
        // "Rp." is replaced, giving "IDR15.000". The trailing "€" after a non-breaking space
        // becomes " EUR". "250" has no symbol and stays as it is.
        data.setPrice("Rp.15.000", "IDR");
        assertEquals("IDR15.000", data.getPrice());
        data.setPrice("1,99\u00A0€", "EUR");
        assertEquals("1,99 EUR", data.getPrice());
        data.setPrice("250", "JPY");
        assertEquals("250", data.getPrice());
    }

    @Test
    public void boughtItemsAreConsumedOrKept() {
        IAPManager iap = store();
        // buyIAP starts the store screen with the sku as an extra. Nothing is reported to the game
        // until the purchase completes.
        iap.buyIAP("gems");
        assertEquals("gems", shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));
        assertFalse(got("IAPDataBought"));

        BillingClient.buy("gems");
        await("IAPDataBought");
        assertTrue(BillingClient.purchases.isEmpty());

        BillingClient.buy("noads");
        await("IAPDataBought");
        assertTrue(BillingClient.purchases.get(0).isAcknowledged());
        assertTrue(iap.recekBoughtIAP("noads"));
        assertFalse(iap.recekBoughtIAP("gems"));
    }

    @Test
    public void anOwnedItemIsConsumedOrReportedBought() {
        IAPManager iap = store();
        // Items already owned are handled without a screen: gems is consumed and reported, and
        // noads is reported bought and stays owned.
        BillingClient.purchases.add(new Purchase("gems", "t1"));
        BillingClient.purchases.add(new Purchase("noads", "t2"));
        iap.buyIAP("gems");
        await("IAPDataBought");
        assertFalse(iap.recekBoughtIAP("gems"));
        iap.buyIAP("noads");
        await("IAPDataBought");
        assertTrue(iap.recekBoughtIAP("noads"));
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void receiptsAreCheckedWhenRemoteConfigSaysSo() {
        IAPManager iap = store();
        // With receipt checks on, the forged purchase is dropped without a report, while a real
        // buy is still reported and consumed.
        Purchase forged = new Purchase("noads", "forged");
        fetchConfig(true);
        iap.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(forged));
        assertFalse(got("IAPDataBought"));
        BillingClient.buy("gems");
        await("IAPDataBought");
        assertTrue(BillingClient.purchases.isEmpty());

        // With checks off, the same forged purchase is reported bought.
        fetchConfig(false);
        iap.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(forged));
        await("IAPDataBought");
    }
}
