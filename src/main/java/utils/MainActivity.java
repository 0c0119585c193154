/*
 * Starts the plug-in's parts once Unity's activity is created, and ties the shake listener and
 * billing teardown to the activity lifecycle.
 */
package utils;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import iap.BillingManager;
import iap.BillingUtils;
import platform.Appsflyer.AppsflyerManager;

/**
 * The activity the game launches in place of Unity's: it creates the plug-in's parts and sets them
 * going. It lives in utils beside ShakeListener, whose onResume and onPause follow its own.
 */
public class MainActivity extends UnityPlayerActivity {
    ShakeListener shakeListener = new ShakeListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingUtils.getInstance(this);
        ViewUtils.init();
        AppsflyerManager.init();
        shakeListener.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        shakeListener.onResume();
    }

    @Override
    protected void onPause() {
        // The listener stops before the activity pauses; on pause it leaves the sensor manager,
        // and resume adds it back.
        shakeListener.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Billing is torn down for the one shared manager; until init runs again, its consumeAsync
        // throws IllegalArgumentException.
        BillingManager.getInstance().destroy();
        super.onDestroy();
    }
}
