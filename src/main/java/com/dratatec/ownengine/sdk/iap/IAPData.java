/*
 * Holds the store listing for one in-app product: its id, whether it is a permanent (never
 * consumed) item, and the title, description, price and SkuDetails filled in after a store query.
 * The price reads "N/A" until setPrice runs. setPrice rebuilds the store's price text through
 * resetCurrency, which replaces the currency symbol with the given currency code and keeps it at
 * the front or the back. isFinishLoaded records that a query has filled in the listing.
 */
package com.dratatec.ownengine.sdk.iap;

import android.support.annotation.Keep;

import com.android.billingclient.api.SkuDetails;

@Keep
public class IAPData
{
    private String iapID;

    private boolean isForever;
    private String title;
    private String desc;
    private String price;
    private boolean isFinishLoaded;

    private SkuDetails skuDetails;

    public IAPData(String iapID, boolean isForever)
    {
        this.iapID = iapID;
        this.price = "N/A";
        this.isForever = isForever;
        this.title = "";
        this.desc = "";
        this.isFinishLoaded = false;

        skuDetails = null;
    }

    public String getDesc()
    {
        return desc;
    }

    public String getIapID()
    {
        return iapID;
    }

    public String getPrice()
    {
        return price;
    }

    public SkuDetails getSkuDetails()
    {
        return skuDetails;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isFinishLoaded()
    {
        return isFinishLoaded;
    }

    public boolean isForever()
    {
        return isForever;
    }

    /**
     * Splits the text into number characters and everything else, and only the first non-number
     * character decides the position of the code. For example, "Rp 15.000" with "IDR": "Rp" is
     * found at index 0, the rest is kept as " 15.000", and the result is "IDR 15.000".
     */
    public String resetCurrency(String krw, String currencyCode)
    {
        String outPrice = "";
        String currency = "";
        boolean isFound = false;
        boolean isFront = false;
        boolean isDot = true;

        for (int i = 0; i < krw.length(); i++)
        {
            if (Character.isDigit(krw.charAt(i)) || krw.charAt(i) == ' ' || krw.charAt(i) == '.' || krw.charAt(i) == ',')
            {
                // a dot right after a currency symbol is dropped
                if (!isDot && krw.charAt(i) == '.')
                    continue;

                outPrice += krw.charAt(i);
                isDot = true;
            }
            else
            {
                if (!isFound)
                {
                    isFront = i == 0;
                    isFound = true;
                }

                currency += krw.charAt(i);
                isDot = false;
            }
        }

        // With no symbol the number characters come back unchanged; an input with no number
        // characters gives "".
        if (isFound)
        {
            if (isFront)
                outPrice = currencyCode + outPrice;
            else
                outPrice = outPrice + currencyCode;
        }

        return outPrice;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public void setFinishLoaded(boolean finishLoaded)
    {
        isFinishLoaded = finishLoaded;
    }

    public void setPrice(String price, String currencyCode)
    {
        price = price.replace("\u00A0", " ");
        String price1 = resetCurrency(price, currencyCode);

        // An empty result, for example from a price made only of letters, keeps the raw price with
        // non-breaking spaces already turned into spaces.
        if (price1.compareTo("") == 0)
            this.price = price;
        else this.price = price1;
    }

    public void setSkuDetails(SkuDetails skuDetails)
    {
        this.skuDetails = skuDetails;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
