// Stand-in for the connect SDK's receipt listener (see SDKMethods).
package com.dratatec.ownconnectsdk;

import org.json.JSONArray;

public interface IAPListener {
    void isSendIAPSuccess(JSONArray data);
    void isSendIAPFailed(String message);
}
