/*
 * The common face of the store providers the activity chooses between: buying, consuming, product
 * data, restoring, and the lifecycle calls the activity forwards.
 */
package com.welbelia.common;

import android.content.Intent;

public interface IGSIAPProvider {
    enum PurchaseResult { SUCCESS, RESTORED, FAIL, CANCEL }

    void buyItem(String itemId);

    void consumeItem(String itemId);

    void requestPurchaseData(String[] productIds);

    void restorePurchases();

    String oldPurchase(String itemId);

    void oldRestorePurchases();

    boolean getIsInitialized();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onDestroy();
}
