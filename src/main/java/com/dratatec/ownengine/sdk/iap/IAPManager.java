/*
 * Connects Google Play Billing with native game code through one shared instance. Initialzie
 * creates the instance, opens the billing connection and registers it as the SDK's IAP listener.
 * queryItem records an IAPData per product and loads its listing, reporting each loaded product to
 * native IAPDataFinish. buyIAP either reuses an owned purchase or starts the Play purchase flow.
 * onPurchasesUpdated acknowledges a purchase, then, depending on the remote flag "cek_iap_cpp",
 * either sends it to the SDK, which continues in isSendIAPSuccess, or settles it directly.
 * Settling consumes a non-permanent item and signals IAPDataBought after the consume succeeds; a
 * permanent item signals it at once.
 */
package com.dratatec.ownengine.sdk.iap;

import android.content.Intent;
import android.support.annotation.Keep;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dratatec.ownconnectsdk.IAPListener;
import com.dratatec.ownconnectsdk.SDKMethods;
import com.dratatec.ownengine.OwnActivity;
import com.dratatec.ownengine.sdk.firebase.RemoteConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

@Keep
public class IAPManager implements IAPListener, PurchasesUpdatedListener
{
    private OwnActivity activity;
    /**
     * Text removed from every store title in queryItem.
     */
    private String clearName;
    private String packageName;

    private static IAPManager Instance;
    /**
     * Keyed by product id. queryItem adds the entry before the listing arrives, so a lookup can
     * find an entry that is not loaded yet.
     */
    private HashMap<String, IAPData> dataIAP = new HashMap<>();

    private BillingClient mBillingClient;
    /**
     * While this is false, queryItem queues new ids in pendingIapId instead of querying the store.
     */
    private boolean billingServiceIsConnected;
    /**
     * Queued ids are sent only together with the next new id that queryItem handles after the
     * connection is up.
     */
    private ArrayList<String> pendingIapId;

    /**
     * Set by onPurchasesUpdated and read by isSendIAPSuccess. A second purchase made before the
     * SDK answers overwrites them.
     */
    private String lastSKU;
    private String lastToken;
    private String lastPayload;

    private IAPManager(OwnActivity activity, String packageName, String clearName)
    {
        this.activity = activity;
        this.packageName = packageName;
        this.clearName = clearName;
        this.pendingIapId = new ArrayList<>();
        this.billingServiceIsConnected = false;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.enablePendingPurchases();
        builder.setListener(this);
        mBillingClient = builder.build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected()
            {
                billingServiceIsConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                billingServiceIsConnected = true;
            }
        });
    }

    public static void Initialzie(OwnActivity activity, String packageName, String clearName)
    {
        // Registering with the SDK routes the isSendIAP callbacks to this instance.
        Instance = new IAPManager(activity, packageName, clearName);
        SDKMethods.Instance.setIapListener(Instance);
    }

    public static IAPManager getInstance()
    {
        return Instance;
    }

    public void loadIAPData(JSONArray array)
    {

    }

    /**
     * Scans the cached INAPP purchases and returns {token, payload} from the last PURCHASED entry
     * whose sku matches, or null when there is none. buyIAP and recekBoughtItem read ownership
     * from this result.
     */
    private String[] getTokenAndPayLoad(String iapID, boolean isEntitlement)
    {
        String[] params = null;
        Purchase.PurchasesResult queryPurchase = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> items = queryPurchase.getPurchasesList();
        if (items != null)
        {
            for (Purchase item : items)
            {
                if (item.getSku().compareTo(iapID) == 0 && item.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    String token = item.getPurchaseToken();
                    String payload = item.getDeveloperPayload();

                    params = new String[] { token, payload };
                }
            }
        }

        return params;
    }

    private boolean tryConsume(String token, String payload)
    {
        try
        {
            ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
            consumeBuilder.setPurchaseToken(token);
            consumeBuilder.setDeveloperPayload(payload);

            ConsumeParams consumeParams = consumeBuilder.build();
            // Consumption is asynchronous. Native code hears IAPDataBought only when consume
            // answers OK; otherwise the purchase stays owned and the next buyIAP finds it again.
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        IAPDataBought();
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Three cases: an owned permanent item signals IAPDataBought at once; an owned consumable
     * consumes the existing purchase and completes on its callback; an item that is not owned
     * opens the Play purchase flow, whose result arrives in onPurchasesUpdated.
     */
    public void buyIAP(String iapID)
    {
        try
        {
            IAPData data = dataIAP.get(iapID);

            String[] params = getTokenAndPayLoad(iapID, false);
            boolean isOwn = params != null;

            if (data != null && isOwn)
            {
                if (data.isForever())
                    IAPDataBought();
                else tryConsume(params[0], params[1]);
            }

            if (!isOwn)
            {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                // SkuDetails is present only after queryItem's listing for this id has loaded.
                builder.setSkuDetails(data.getSkuDetails());

                BillingFlowParams flowParams = builder.build();
                mBillingClient.launchBillingFlow(activity, flowParams);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getIAPDataDesc(String iapID)
    {
        String desc = "";
        IAPData data = dataIAP.get(iapID);
        // The description is returned only once the listing has loaded; before that the result is
        // "".
        if (data != null && data.isFinishLoaded())
            desc = data.getDesc();

        return desc;
    }

    /**
     * Returns the cached price right away. While it is still "N/A", a background store query
     * starts and updates the IAPData later. This call therefore returns "N/A", and a later call
     * returns the rebuilt price once the query has answered.
     */
    public String getIAPDataPrice(final String iapID)
    {
        String price = "N/A";
        if (iapID == null)
            return price;

        final IAPData data = dataIAP.get(iapID);
        if (data != null)
        {
            if (data.getPrice().compareTo("N/A") == 0)
            {
                new Thread(
                        new Runnable() {
                            public void run() {

                                List<String> skuList = new ArrayList<String> ();
                                skuList.add(iapID);

                                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                                builder.setSkusList(skuList);
                                builder.setType(BillingClient.SkuType.INAPP);

                                mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList)
                                    {
                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                                        {
                                            for (SkuDetails details : skuDetailsList)
                                            {
                                                String price1 = details.getPrice();
                                                data.setPrice(price1, details.getPriceCurrencyCode());
                                            }
                                        }
                                    }
                                });
                            }
                        }
                ).start();
            }

            price = data.getPrice();
        }

        return price;
    }

    public String getIAPDataTitle(String iapID)
    {
        String title = "";
        IAPData data = dataIAP.get(iapID);
        if (data != null && data.isFinishLoaded())
            title = data.getTitle();

        return title;
    }

    public void isGetIAPDataFailed(String message)
    {

    }

    @Override
    public void isSendIAPFailed(String message)
    {
        Log.d("IAP SENDING", "FAILED: " + message);
    }

    /**
     * Runs when the SDK accepted sendIAP. It settles the purchase held in lastSKU by the same
     * consume-or-bought rule as the path without sending.
     */
    @Override
    public void isSendIAPSuccess(JSONArray data)
    {
        try
        {
            IAPData _data = dataIAP.get(lastSKU);
            if (_data != null)
            {
                if (!_data.isForever())
                    tryConsume(lastToken, lastPayload);
                else IAPDataBought();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Only OK results that carry a list are handled, so cancelled or failed purchases never
        // reach native code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;

                String nonce = purchase.getOriginalJson();
                String signedData = purchase.getSignature();
                String marketItemID = purchase.getSku();
                String token = purchase.getPurchaseToken();
                String payload = purchase.getDeveloperPayload();

                String price = "0";
                String currency = "";

                // Purchases not yet acknowledged are acknowledged here, and the response is
                // ignored.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
                    params.setPurchaseToken(token);

                    AcknowledgePurchaseParams acknowledgePurchaseParams = params.build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
                    });
                }

                // The amount is derived from the cached listing price, not from the purchase.
                // Digits are joined, spaces, commas and dots are dropped, and other characters
                // form the currency. For example, "IDR 15.000" gives 15000 and "IDR", and
                // "USD1.99" gives 199 and "USD". When the id has no entry, the price has no digits
                // or the number overflows an int, value stays 0 and currency becomes "FAILED "
                // plus the price ("FAILED 0" when there is no entry).
                int value = 0;
                try
                {
                    price = dataIAP.get(marketItemID).getPrice();

                    String krw1 = "";
                    currency = "";

                    for (int i = 0; i < price.length(); i++)
                    {
                        if (Character.isDigit(price.charAt(i)))
                            krw1 += price.charAt(i);
                        else if (price.charAt(i) != ' ' && price.charAt(i) != ',' && price.charAt(i) != '.')
                            currency += price.charAt(i);
                    }

                    value = Integer.parseInt(krw1);
                }
                catch (Exception ex)
                {
                    currency = "FAILED " + price;
                }

                // Saved before sending, so isSendIAPSuccess can settle this purchase.
                lastSKU = marketItemID;
                lastToken = token;
                lastPayload = payload;

                RemoteConfigManager firebaseRemote = RemoteConfigManager.getInstance();
                // When the flag is true, the original JSON, signature, parsed amount, currency and
                // token go to the SDK, and settling waits for isSendIAPSuccess; isSendIAPFailed
                // only logs.
                if (firebaseRemote.getBoolean("cek_iap_cpp"))
                {
                    SDKMethods.Instance.sendIAP(
                            nonce,
                            signedData,
                            "IAP_SECRET_PLACEHOLDER",
                            "-1",
                            marketItemID,
                            value,
                            currency,
                            token
                    );
                }
                else
                {
                    // Without the flag the purchase is settled immediately; an id with no entry is
                    // left unconsumed.
                    IAPData data = dataIAP.get(marketItemID);
                    if (data != null)
                    {
                        if (!data.isForever())
                            tryConsume(token, payload);
                        else IAPDataBought();
                    }
                }
            }
        }

    }

    /**
     * Only the first call per id does anything; later calls, even with a different isForever,
     * return without effect.
     */
    public void queryItem(String iapID, boolean isForever)
    {
        IAPData data = dataIAP.get(iapID);
        if (data == null)
        {
            final IAPData _data = new IAPData(iapID, isForever);
            dataIAP.put(iapID, _data);

            // The entry already exists, so asking again for this id does nothing. It is queried
            // only when another new id is queried after the connection is up.
            if (!billingServiceIsConnected)
            {
                pendingIapId.add(iapID);
                return;
            }

            final List<String> gridIapId = new ArrayList<>();
            gridIapId.add(iapID);

            // Queued ids join this request so that one store query covers them all.
            if (pendingIapId.size() > 0)
            {
                for (String iap : pendingIapId)
                    gridIapId.add(iap);

                pendingIapId.clear();
            }

            new Thread(
                new Runnable() {
                    public void run() {
                        try
                        {
                            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                            builder.setSkusList(gridIapId);
                            builder.setType(BillingClient.SkuType.INAPP);

                            mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList)
                                {
                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                                    {
                                        for (SkuDetails details : skuDetailsList)
                                        {
                                            String IAPID = details.getSku();
                                            String price = details.getPrice();
                                            // Results are matched by sku, and products the store
                                            // does not return stay unloaded.
                                            IAPData _data = dataIAP.get(IAPID);

                                            if (_data != null)
                                            {
                                                _data.setPrice(price, details.getPriceCurrencyCode());
                                                String title = details.getTitle();
                                                String desc = details.getDescription();

                                                // With clearName " (Game)", the title "Gems (Game)"
                                                // is stored as "Gems".
                                                _data.setTitle(title.replace(clearName, ""));
                                                _data.setDesc(desc);
                                                _data.setSkuDetails(details);

                                                _data.setFinishLoaded(true);
                                                // Passes the store's raw price text, not the rebuilt
                                                // one stored by setPrice.
                                                IAPDataFinish(IAPID, price);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                        catch (Exception ex) {}
                    }
                }
            ).start();
        }
    }

    public void onResultIAP(int requestCode, int resultCode, Intent data)
    {

    }

    public boolean recekBoughtIAP(String iapID)
    {
        return recekBoughtItem(iapID, false);
    }

    /**
     * True when the cached purchases hold a PURCHASED entry for this id.
     */
    public boolean recekBoughtItem(String iapID, boolean isEntitlement)
    {
        String[] params = getTokenAndPayLoad(iapID, isEntitlement);
        return params != null;
    }

    /**
     * Implemented in native code and called from the consume, buy and SDK callbacks above.
     */
    public native void IAPDataBought();
    public native void IAPDataFinish(String id, String price);
}
