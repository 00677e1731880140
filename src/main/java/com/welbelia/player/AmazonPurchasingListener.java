/*
 * Receives asynchronous callbacks from PurchasingService and keeps the game's GSPurchaseTable in
 * step with them. Static maps join it to AmazonInAppPurchase: _requests links pending request ids
 * to SKUs added by buyItem, and _receipts keeps receipt ids of consumable items until consumeItem
 * fulfils them. Table updates and game events in the product, purchase and purchase-update
 * callbacks run inside Runnables handed to threadSafeRaiseEvent rather than directly in the
 * callback. Non-consumables are fulfilled as soon as a successful purchase or restore is seen,
 * whereas consumables wait for the game to consume them. Constructing a listener sets the static
 * Instance, which other code treats as initialization.
 */
package com.welbelia.player;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;

import java.text.NumberFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AmazonPurchasingListener implements PurchasingListener {

    private static final String TAG = "AmazonPurchasingListener";
    /**
     * Set by the constructor to the most recently created listener; getIsInitialized only checks
     * it is non-null.
     */
    public static AmazonPurchasingListener Instance;

    /**
     * Products from successful product data responses that have a table row, keyed by the
     * product's own SKU.
     */
    private static Map<String, Product> _items = new ConcurrentHashMap<String, Product>();
    /**
     * Outstanding purchase requests, added by AddRequest and removed when the matching purchase
     * response arrives.
     */
    private static Map<RequestId, String> _requests = new ConcurrentHashMap<RequestId, String>();
    /**
     * Receipt ids of consumable purchases awaiting consumption, keyed by SKU; a newer receipt for
     * the same SKU replaces the older one.
     */
    private static Map<String, String> _receipts = new ConcurrentHashMap<String, String>();

    private String _currentUserId = null;
    private String _currentMarketplace = null;
    /**
     * True only after a successful user data response; any failed user or product data response
     * clears it.
     */
    private boolean _available = false;

    public AmazonPurchasingListener() {
        Instance = this;
    }

    public static void AddRequest(RequestId requestId, String sku) {
        _requests.put(requestId, sku);
    }

    public static String GetReceiptId(String sku) {
        return _receipts.get(sku);
    }

    public static void RemoveReceiptId(String sku) { _receipts.remove(sku); }

    public static boolean getIsInitialized() {
        return Instance != null;
    }

    public static boolean getIsSandboxMode() {
        return PurchasingService.IS_SANDBOX_MODE;
    }

    public boolean getIsAvailable() {
        return _available;
    }

    public void onProductDataResponse(ProductDataResponse response) {
        ProductDataResponse.RequestStatus status = response.getRequestStatus();
        final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
        switch(status) {
        case SUCCESSFUL:
            final Map<String, Product> products = response.getProductData();

            gameRenderer.threadSafeRaiseEvent(new Runnable() {
                @Override
                public void run() {
                    // The formatter is built once from the first matching product's currency and
                    // reused, so every price in one response is formatted in that currency using
                    // the default locale.
                    NumberFormat nf = null;
                    for (String sku : products.keySet()) {
                        Product product = products.get(sku);
                        // The SKU is taken from the product itself rather than from the map key.
                        sku = product.getSku();
                        int row = GSPurchaseTable.GetRowForItemId(sku);
                        // Products without a table row are neither cached nor shown.
                        if (row >= 0) {
                            _items.put(sku, product);
                            String name = product.getTitle();
                            if (nf == null) {
                                nf = NumberFormat.getCurrencyInstance();
                                nf.setCurrency(product.getPrice().getCurrency());
                            }
                            String price = nf.format(product.getPrice().getValue());
                            GSPurchaseTable.SetItemName(row, name);
                            GSPurchaseTable.SetItemPrice(row, price);
                        }
                    }
                    // The table refresh and InAppPurchaseDataReceived happen even when no product
                    // matched a row.
                    GSPurchaseTable.UpdatePurchaseTable();
                    gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);
                }
            });

            break;
        case FAILED:
        case NOT_SUPPORTED:
        default:
            _available = false;
            gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
            break;
        }
    }

    public void onPurchaseResponse(final PurchaseResponse response) {
        final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
        // Removed on the callback thread before the Runnable runs, so each request entry is used
        // once; it is null for requests never registered through AddRequest.
        final String itemId = _requests.remove(response.getRequestId());
            gameRenderer.threadSafeRaiseEvent(new Runnable() {
                @Override
                public void run() {
                int row = -1;
                String state = "unpurchased";
                switch (response.getRequestStatus()) {

                    case SUCCESSFUL:
                        // On success the row comes from the receipt's SKU, not the recorded
                        // request, so the item is found even without a request entry.
                        Receipt receipt = response.getReceipt();
                        String sku = receipt.getSku();
                        row = GSPurchaseTable.GetRowForItemId(sku);
                        if (row >= 0) {
                            state = "purchased";
                            // A non-consumable is fulfilled at once, while a consumable's receipt
                            // id is held until consumeItem fulfils it.
                            if (!GSPurchaseTable.IsConsumable(row)) {
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                            } else {
                                _receipts.put(sku, receipt.getReceiptId());
                            }
                        }
                        break;
                    // Already owned counts as purchased for the SKU recorded at request time.
                    case ALREADY_PURCHASED:
                        row = GSPurchaseTable.GetRowForItemId(itemId);
                        state = "purchased";
                        break;
                    case FAILED:
                    case INVALID_SKU:
                    case NOT_SUPPORTED:
                    default:
                        // Any failure returns the pending row to unpurchased so the item can be
                        // bought again.
                        row = GSPurchaseTable.GetRowForItemId(itemId);
                        state = "unpurchased";
                }
                // With no matching row there is no state change and no event, so the game hears
                // nothing about this response.
                if (row >= 0) {
                    GSPurchaseTable.SetItemState(row, state);
                    GSPurchaseTable.UpdatePurchaseTable();
                    if (state == "purchased") {
                        gameRenderer.threadSafeRaiseEvent("InAppSuccess", null, 0);
                    }
                    else
                        gameRenderer.threadSafeRaiseEvent("InAppFailure", null, 0);
                }
            }
        });
    }

    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        // Failed or unsupported update responses are dropped without raising any event.
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
            gameRenderer.threadSafeRaiseEvent(new Runnable() {
                @Override
                public void run() {
                    for (Receipt receipt : response.getReceipts()) {
                        //Check if receipt is canceled
                        if (!receipt.isCanceled()) {
                            String sku = receipt.getSku();
                            int row = GSPurchaseTable.GetRowForItemId(sku);
                            if (row >= 0) {
                                // Restored items are marked purchased, but no event is raised
                                // here, only the table refresh after the loop.
                                GSPurchaseTable.SetItemState(row, "purchased");
                                if (!GSPurchaseTable.IsConsumable(row)) {
                                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                } else {
                                    // A restored consumable keeps its receipt id so consumeItem
                                    // can fulfil it and reset the row.
                                    _receipts.put(sku, receipt.getReceiptId());
                                }
                            }
                        }
                    }
                    GSPurchaseTable.UpdatePurchaseTable();
                }
            });
        }
    }

    /**
     * Records the user id and marketplace and marks the service available; any other status clears
     * availability, which getIsAvailable reports.
     */
    public void onUserDataResponse(UserDataResponse response) {
        UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                _currentUserId = response.getUserData().getUserId();
                _currentMarketplace = response.getUserData().getMarketplace();
                _available = true;
                break;
            case FAILED:
            case NOT_SUPPORTED:
            default:
                _available = false;
                break;
        }
    }
}
