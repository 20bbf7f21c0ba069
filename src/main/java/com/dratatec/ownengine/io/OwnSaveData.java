package com.dratatec.ownengine.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;

import com.dratatec.ownengine.OwnActivity;

/**
 * One save string per facebook id and google id, kept in the app's private preferences.
 */
@Keep
public class OwnSaveData {
    private SharedPreferences preferences;
    private String key;

    public OwnSaveData(OwnActivity activity, String facebookId, String googleId) {
        preferences = activity.getSharedPreferences("OwnSaveData", Context.MODE_PRIVATE);
        // The ids are joined as given: facebook id "f1" and google id "g2" give the key
        // "save_f1_g2".
        key = "save_" + facebookId + "_" + googleId;
    }

    /**
     * Returns the last string saved under the same ids, or an empty string when there is none.
     */
    public String load() {
        return preferences.getString(key, "");
    }

    public void save(String data) {
        // commit writes synchronously, so the data is stored when save returns.
        preferences.edit().putString(key, data).commit();
    }
}
