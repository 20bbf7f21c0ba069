// Stand-in for the connect SDK: the maker's account and receipt server, which cannot be had here.
// It answers through the listeners from its input: a login with an email succeeds, a user code
// comes from its key, a player name is set, and a receipt passes when the billing stand-in holds
// that purchase.
package com.dratatec.ownconnectsdk;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKMethods {
    public static SDKMethods Instance;
    /** The logged-in user's id, -1 when logged out. */
    public static int idUser = -1;

    private LoginAndRegisterListener loginListener;
    private UserCodeListener userCodeListener;
    private IAPListener iapListener;

    /** A new start is logged out. */
    public static void Initialize(Activity activity) {
        Instance = new SDKMethods();
        idUser = -1;
    }

    public static SDKMethods getInstance() {
        return Instance;
    }

    public void setLoginAndRegisterListener(LoginAndRegisterListener listener) {
        loginListener = listener;
    }

    public void setUserCodeListener(UserCodeListener listener) {
        userCodeListener = listener;
    }

    public void setIapListener(IAPListener listener) {
        iapListener = listener;
    }

    private static JSONArray player(Object... keysAndValues) {
        JSONObject player = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                player.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new JSONArray().put(player);
    }

    public void login(String packageName, String titleId, String email, boolean isRegister) {
        if (email == null || email.isEmpty()) {
            if (isRegister) loginListener.isRegisterFailed("email is empty");
            else loginListener.isLoginFailed("email is empty");
            return;
        }
        idUser = email.hashCode() & 0x7fffffff;
        JSONArray player = player("idUser", idUser, "email", email, "titleId", titleId);
        if (isRegister) loginListener.isRegisterSuccess(player);
        else loginListener.isLoginSuccess(player);
    }

    public void getUserCode(String key) {
        getUserCode(key, -1);
    }

    public void getUserCode(String key, int idUser) {
        if (key == null || key.isEmpty())
            userCodeListener.isGetUserCodeFailed("key is empty");
        else
            userCodeListener.getUserCodeSuccess(Integer.toHexString((key + idUser).hashCode()).toUpperCase());
    }

    public void setPlayerName(String userId, String name, String packageName) {
        if (name == null || name.isEmpty())
            loginListener.isSetPlayerNameFailed("name is empty", "player " + userId + " keeps the old name");
        else
            loginListener.isSetPlayerNameSuccess(player("idUser", userId, "name", name));
    }

    public void sendIAP(String nonce, String signedData, String secret, String idUser, String sku, int value,
                        String currency, String token) {
        if (BillingClient.held(token) != null)
            iapListener.isSendIAPSuccess(player("sku", sku, "value", value, "currency", currency));
        else
            iapListener.isSendIAPFailed("no purchase of " + sku + " with that token");
    }
}
