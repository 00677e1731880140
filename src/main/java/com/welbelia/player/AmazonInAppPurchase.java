/*
 * Implements the game's in-app purchase provider on top of PurchasingService, reporting results to
 * the game as named events raised through the renderer. The constructor registers an
 * AmazonPurchasingListener, and that listener's static Instance is what getIsInitialized checks,
 * so purchase, consume and restore calls do nothing or report failure until registration has
 * happened. buyItem marks the GSPurchaseTable row pending and records the request id so the
 * listener can map the later response back to a SKU. consumeItem relies on the receipt id the
 * listener stored for a consumable item, fulfils it, and resets the row.
 */
package com.welbelia.player;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSIAPProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AmazonInAppPurchase implements IGSIAPProvider {
    protected static final String _LogTag = "GSInAppPurchase";

    /**
     * Registration is skipped when GameCircleSupported is false, which leaves
     * AmazonPurchasingListener.Instance unset, so getIsInitialized stays false.
     */
    public AmazonInAppPurchase() {
        if (GSPlayerActivity.Instance.GameCircleSupported()) {
            PurchasingService.registerListener(GSPlayerActivity.Instance.getApplicationContext(), new AmazonPurchasingListener());
        }
    }

    public static void onAmazonInAppPurchaseFinished(PurchaseResult result) {
        onAmazonInAppPurchaseFinished(result, null);
    }

    /**
     * Each PurchaseResult maps to one renderer event; only RESTORED passes item ids, with the
     * array length as the count, so that case needs a non-null array.
     */
    public static void onAmazonInAppPurchaseFinished(PurchaseResult result, String[] itemId) {
        GameRenderer renderer = GSPlayerActivity.Instance.getRenderer();
        switch(result){
            case SUCCESS:
                renderer.threadSafeRaiseEvent("InAppSuccess", null, 0);
                break;
            case RESTORED:
                renderer.threadSafeRaiseEvent("InAppRestore", itemId, itemId.length);
                break;
            case FAIL:
                renderer.threadSafeRaiseEvent("InAppFailure", null, 0);
                break;
            case CANCEL:
                renderer.threadSafeRaiseEvent("InAppCancelled", null, 0);
                break;
        }
    }

    public void buyItem(String itemId) {
        if (this.getIsInitialized()) {
            // A negative row is treated as an item absent from the table, and no request is sent.
            int row = GSPurchaseTable.GetRowForItemId(itemId);
            //Check if row already contains itemId
            if (row >= 0) {
                // Only an unpurchased item is bought; any other state, such as pending or
                // purchased, is ignored, so repeated calls send no duplicate request.
                if ("unpurchased".equals(GSPurchaseTable.GetItemState(row))) {
                    //Mark content as pending
                    GSPurchaseTable.SetItemState(row, "pending");
                    GSPurchaseTable.UpdatePurchaseTable();

                    //Initiate purchase request
                    RequestId requestId = PurchasingService.purchase(itemId);
                    // onPurchaseResponse removes this entry and uses the SKU for statuses whose
                    // response carries no receipt.
                    AmazonPurchasingListener.AddRequest(requestId, itemId);
                }
            }
        }
    }

    public void consumeItem(String itemId) {
        if (this.getIsInitialized()) {
            int row = GSPurchaseTable.GetRowForItemId(itemId);
            // A receipt id exists only for a consumable bought or restored through the listener
            // and not yet consumed.
            String receiptid = AmazonPurchasingListener.GetReceiptId(itemId);
            //Check if row already contains itemId and if receiptId has been set
            if (receiptid != null && row >= 0 && GSPurchaseTable.IsConsumable(row)) {
                //Remove receiptid so we don't consume again
                AmazonPurchasingListener.RemoveReceiptId(itemId);

                //Consume purchase
                PurchasingService.notifyFulfillment(receiptid, FulfillmentResult.FULFILLED);

                //Update purchase table
                GSPurchaseTable.SetItemState(row, "unpurchased");
                GSPurchaseTable.UpdatePurchaseTable();
            }
        }
    }

    public boolean getIsInitialized() {
        return AmazonPurchasingListener.getIsInitialized();
    }

    /**
     * Returns the request id as text, or null when not initialized, in which case InAppFailure is
     * also raised; unlike buyItem it neither marks the table nor registers the request.
     */
    public String oldPurchase(String itemId) {
        String requestId = null;
        if (getIsInitialized()) {
            Log.i(_LogTag, "initiating purchase of " + itemId);
            RequestId req = PurchasingService.purchase(itemId);
            requestId = req.toString();
        } else {
            Log.e(_LogTag, "purchase failed: itemID=" + itemId + ", reason=not initialized");
            AmazonInAppPurchase.onAmazonInAppPurchaseFinished(PurchaseResult.FAIL);
        }
        return requestId;
    }

    public void oldRestorePurchases() {
        if (getIsInitialized()) {
            Log.i(_LogTag, "initiating restore purchases");
            // Passing true asks for the full purchase history rather than only changes since the
            // last call, which restorePurchases requests with false.
            PurchasingService.getPurchaseUpdates(true);
        } else {
            Log.e(_LogTag, "restore purchases failed: reason=not initialized");
            AmazonInAppPurchase.onAmazonInAppPurchaseFinished(PurchaseResult.FAIL);
        }
    }

    public boolean onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        return false;
    }

    public void onDestroy() {
    }

    public void onResume() {
        // Runs on every resume, even before initialization, so the listener's user data and
        // availability are refreshed.
        PurchasingService.getUserData();
    }

    public void requestPurchaseData(String[] productIds) {
        if (getIsInitialized()) {
            // Duplicate ids collapse into one entry in the set.
            Set<String> productIdSet = new HashSet<String>(Arrays.asList(productIds));
            PurchasingService.getProductData(productIdSet);
        } else {
            GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
        }
    }

    public void restorePurchases() {
        if (getIsInitialized()) {
            PurchasingService.getPurchaseUpdates(false);
        }
    }
}
