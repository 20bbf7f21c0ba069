/*
 * Lazily creates a single wrapper around Firebase Remote Config. Callers register defaults with
 * putDefaults and then call startInitialize, which applies those defaults and starts an
 * asynchronous fetch. isFinish turns true when the fetch completes, whatever the outcome;
 * isSuccess turns true only when the fetch succeeded and its values were activated. The typed
 * getters read straight from Remote Config, so until activation they return defaults or values
 * activated earlier. Developer mode follows the debug build flag.
 */
package com.dratatec.ownengine.sdk.firebase;

import android.support.annotation.Keep;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dratatec.ownengine.BuildConfig;

import java.util.HashMap;

@Keep
public class RemoteConfigManager
{
    private FirebaseRemoteConfig remoteConfig;
    private static RemoteConfigManager Instance;

    /**
     * Holds String, Boolean or Long values, depending on which overload stored them. They are
     * handed to Remote Config only inside startInitialize, so defaults added afterwards are not
     * applied.
     */
    private HashMap<String, Object> defaults;
    private boolean isFinish;
    private boolean isSuccess;

    private RemoteConfigManager()
    {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        builder.setDeveloperModeEnabled(BuildConfig.DEBUG);
        remoteConfig.setConfigSettings(builder.build());

        defaults = new HashMap<>();
        isFinish = false;
        isSuccess = false;
    }

    public static RemoteConfigManager getInstance()
    {
        if (Instance == null)
            Instance = new RemoteConfigManager();

        return Instance;
    }

    public boolean getBoolean(String key)
    {
        return remoteConfig.getBoolean(key);
    }

    public long getLong(String key)
    {
        return remoteConfig.getLong(key);
    }

    public String getString(String key)
    {
        return remoteConfig.getString(key);
    }

    public boolean isFinish()
    {
        return isFinish;
    }

    public boolean isSuccess()
    {
        return isSuccess;
    }

    public void putDefaults(String key, String value)
    {
        defaults.put(key, value);
    }

    /**
     * ExpireTime is the cache expiration in seconds passed to fetch; a cached result newer than
     * that is reused instead of going to the server.
     */
    public void startInitialize(long ExpireTime)
    {
        remoteConfig.setDefaults(defaults);

        remoteConfig.fetch(ExpireTime)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                            isSuccess = true;
                        }

                        // Set after the success branch, so a caller polling isFinish already sees
                        // the final isSuccess value.
                        isFinish = true;
                    }
                });
    }

    public void putDefaults(String key, boolean value)
    {
        defaults.put(key, value);
    }

    public void putDefaults(String key, long value)
    {
        defaults.put(key, value);
    }
}
