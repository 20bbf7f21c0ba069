// Stand-in for the connect SDK's user-code listener (see SDKMethods).
package com.dratatec.ownconnectsdk;

public interface UserCodeListener {
    void getUserCodeSuccess(String userCode);
    void isGetUserCodeFailed(String error);
    void isCheckUserCodeFailed(String error);
}
