package com.dratatec.ownengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.dratatec.ownengine.io.AssetsLoader;
import com.dratatec.ownengine.sdk.analytics.AnalyticsManager;
import com.dratatec.ownengine.sdk.iap.IAPManager;
import com.dratatec.ownengine.sdk.ownconnectsdk.OwnConWrapper;
import com.dratatec.ownengine.sdk.playservice.PlayServiceManager;
import com.dratatec.ownengine.sound.OwnBGMPlayer;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * The engine's start. A game extends this activity and builds its OwnGameController subclass in
 * onCreate, after calling super.onCreate, which starts the engine's parts.
 */
@Keep
public class OwnActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AssetsLoader also starts OwnBGMPlayer. OwnConWrapper starts the connect SDK, with which
        // IAPManager registers.
        AssetsLoader.Initialize(this);
        AnalyticsManager.Initialize(this);
        // Keep this before IAPManager.Initialzie, which registers with the SDK that OwnConWrapper
        // starts.
        OwnConWrapper.Initialize(this);
        // The store adds " (app label)" to product titles; IAPManager strips it.
        IAPManager.Initialzie(this, getPackageName(), " (" + getApplicationInfo().loadLabel(getPackageManager()) + ")");
        PlayServiceManager.Initialize(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // OwnGameController.Instance must be set by now, so the game has to build its controller
        // in onCreate.
        OwnGameController.Instance.pause();
        OwnBGMPlayer.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs at start, right after onCreate, so the game gets glResume before any
        // pause.
        OwnGameController.Instance.resume();
        OwnBGMPlayer.getInstance().onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both managers; sign-in results carry PlayServiceManager.RC_SIGN_IN.
        PlayServiceManager.getInstance().handleOnActivityResult(requestCode, resultCode, data);
        IAPManager.getInstance().onResultIAP(requestCode, resultCode, data);
    }
}
