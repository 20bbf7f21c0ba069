// Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig). The stand-in server
// has no fetch throttling, so developer mode changes nothing and is not stored.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
