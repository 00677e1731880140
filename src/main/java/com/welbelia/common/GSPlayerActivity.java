/*
 * Hosts the game on Android. At creation it loads the purchase table, makes the renderer and picks
 * a store provider: the Amazon one when the device maker is "Amazon", otherwise the Google one.
 * Later resume, destroy and activity-result callbacks are passed on to that provider. The static
 * Instance points at the most recently created activity.
 */
package com.welbelia.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.welbelia.player.AmazonInAppPurchase;
import com.welbelia.player.GoogleInAppPurchase;

public class GSPlayerActivity extends Activity {
    public static GSPlayerActivity Instance;

    private GameRenderer mRenderer;
    private IGSIAPProvider mIAPProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        GSPurchaseTable.LoadPurchaseTable(this);
        mRenderer = new GameRenderer();
        mIAPProvider = GameCircleSupported() ? new AmazonInAppPurchase() : new GoogleInAppPurchase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIAPProvider.onResume();
    }

    @Override
    protected void onDestroy() {
        mIAPProvider.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mIAPProvider.onActivityResult(requestCode, resultCode, data);
    }

    public boolean GameCircleSupported() {
        // The comparison is exact and case-sensitive, so a maker string of "amazon" still picks
        // the Google provider.
        return "Amazon".equals(Build.MANUFACTURER);
    }

    public GameRenderer getRenderer() {
        return mRenderer;
    }

    public IGSIAPProvider getIAPProvider() {
        return mIAPProvider;
    }
}
