// Stand-in for the connect SDK's login listener (see SDKMethods).
package com.dratatec.ownconnectsdk;

import org.json.JSONArray;

public interface LoginAndRegisterListener {
    void isLoginSuccess(JSONArray player);
    void isLoginFailed(String error);
    void isLoginNotActivated(JSONArray player);
    void isLoginBanned(JSONArray player);
    void isRegisterSuccess(JSONArray player);
    void isRegisterFailed(String error);
    void isSetPlayerNameSuccess(JSONArray player);
    void isSetPlayerNameFailed(String error1, String error2);
}
