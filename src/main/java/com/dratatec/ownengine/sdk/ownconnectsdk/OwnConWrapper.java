/*
 * Bridges the SDKMethods login library to native code. Initialize creates a single wrapper that
 * starts the SDK and registers itself as both its login/register listener and its user-code
 * listener. Native code then calls openLogin, tryGetUserCode or setPlayerName. The SDK reports
 * results through the listener methods, which turn JSON payloads into strings and pass them to the
 * matching native callbacks. Login state is read from the SDK's shared idUser field, where -1
 * means no user.
 */
package com.dratatec.ownengine.sdk.ownconnectsdk;

import android.support.annotation.Keep;
import android.util.Log;

import com.dratatec.ownconnectsdk.LoginAndRegisterListener;
import com.dratatec.ownconnectsdk.SDKMethods;
import com.dratatec.ownconnectsdk.UserCodeListener;
import com.dratatec.ownengine.OwnActivity;

import org.json.JSONArray;

@Keep
public class OwnConWrapper implements LoginAndRegisterListener, UserCodeListener {
    
    /**
     * Set only by Initialize, so getInstance returns null before that. A second Initialize
     * replaces it and registers the new object with the SDK again.
     */
    static private OwnConWrapper Instance = null;
    
    static public void Initialize(OwnActivity activity)
    {
        Instance = new OwnConWrapper(activity);
    }
    
    static public OwnConWrapper getInstance()
    {
        return  Instance;
    }
    
    private OwnConWrapper(OwnActivity activity)
    {
        // SDKMethods must be initialized before its getInstance is used to register the listeners,
        // so these lines must stay in this order.
        SDKMethods.Initialize(activity);
        SDKMethods.getInstance().setUserCodeListener(this);
        SDKMethods.getInstance().setLoginAndRegisterListener(this);
    }
    
    public void openLogin(String packageName, String titleId, String email, boolean isRegister)
    {
        SDKMethods.getInstance().login(packageName, titleId, email, isRegister);
    }
    
    public void tryGetUserCode(String key)
    {
        // -1 in idUser means no logged-in user, so the code is requested by key alone; otherwise
        // the current user id is passed with it.
        if (SDKMethods.idUser == -1)
            SDKMethods.getInstance().getUserCode(key);
        else
            SDKMethods.getInstance().getUserCode(key, SDKMethods.idUser);
    }
    
    public boolean isLogin()
    {
        return SDKMethods.idUser != -1;
    }
    
    public void setPlayerName(String userId, String name, String packageName)
    {
        SDKMethods.getInstance().setPlayerName(userId, name, packageName);
    }
    
    /**
     * Implemented in native code. Each receives a single string, which is JSON text for the player
     * and set-name results.
     */
    public native void onSuccessLogin(String player);
    public native void onFailedLogin(String error);
    public native void onSuccessUserCode(String userCode);
    public native void onFailedUserCode(String error);
    public native void onSuccessSetName(String player);
    public native void onFailedSetName(String error);
    
    @Override
    public void isLoginSuccess(JSONArray player) {
        Log.d("LOGIN", "SUCCESS");
        onSuccessLogin(player.toString());
    }
    
    public void print() {}
    
    
    @Override public void isRegisterFailed(String error) {}
    @Override public void isRegisterSuccess(JSONArray player) {}
    @Override public void isLoginNotActivated(JSONArray player) {}
    @Override public void isLoginBanned(JSONArray player) {}
    
    @Override public void isLoginFailed(String error) {
        onFailedLogin(error);
    }
    
    public void isGetUserCodeFailed(String error) {
        onFailedUserCode(error);
    }
    
    @Override
    public void getUserCodeSuccess(String userCode) {
        onSuccessUserCode(userCode);
    }
    
    @Override
    public void isCheckUserCodeFailed(String error) {
        // A failed user-code check is reported through the login-failure callback, not the
        // user-code one.
        onFailedLogin(error);
    }
    
    public void isupdateUserCodeSuccess(JSONArray param0) {}
    
    public void isupdateUserCodeFailed(String param0, String param1) {
        
    }
    
    @Override
    public void isSetPlayerNameFailed(String error1,String error2) {
        // Both error strings are packed into one JSON array, so error1 "a" and error2 "b" reach
        // native code as ["a","b"].
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(error1);
        jsonArray.put(error2);
        onFailedSetName(jsonArray.toString());
    }
    
    @Override
    public void isSetPlayerNameSuccess(JSONArray player) {
        onSuccessSetName(player.toString());
    }
    
}
