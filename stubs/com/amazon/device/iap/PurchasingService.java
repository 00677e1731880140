/* Stand-in for the entry point of Amazon's In-App Purchasing SDK, which needs Amazon's Appstore on the device.
 * Its catalog is set by addProduct; its answers are computed from that catalog and from what was bought and
 * fulfilled, and reach the listener later, on the main thread, with the request's id. It answers unpaid: a
 * purchase FAILS unless a test's own markPaid call has paid for the item. reset empties it. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class PurchasingService {
    /**
     * Always true here; in the SDK the value depends on whether the app runs in Amazon's sandbox.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final String USER_ID = UUID.randomUUID().toString();
    private static final Map<String, Product> catalog = new HashMap<String, Product>();
    private static final Set<String> consumables = new HashSet<String>();
    private static final Set<String> paid = new HashSet<String>();
    private static final Map<String, Receipt> owned = new LinkedHashMap<String, Receipt>();
    private static PurchasingListener listener;

    /**
     * addProduct, markPaid and reset have no counterpart in the SDK; they set what the stub sells
     * and what counts as paid.
     */
    public static synchronized void addProduct(String sku, String title, String price, String currency, boolean consumable) {
        catalog.put(sku, new Product(sku, title, new Price(new BigDecimal(price), Currency.getInstance(currency))));
        if (consumable) {
            consumables.add(sku);
        }
    }

    public static synchronized void markPaid(String sku) {
        paid.add(sku);
    }

    public static synchronized void reset() {
        catalog.clear();
        consumables.clear();
        paid.clear();
        owned.clear();
        listener = null;
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized RequestId getUserData() {
        RequestId requestId = new RequestId();
        UserDataResponse response = new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL,
                new UserData(USER_ID, Locale.getDefault().getCountry()));
        return answer(requestId, l -> l.onUserDataResponse(response));
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        Map<String, Product> products = new HashMap<String, Product>(catalog);
        products.keySet().retainAll(skus);
        ProductDataResponse response = new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, products);
        return answer(requestId, l -> l.onProductDataResponse(response));
    }

    /**
     * Unlike the SDK, no purchase screen is shown; the outcome is decided at once from the
     * catalog, ownership and markPaid.
     */
    public static synchronized RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        Receipt receipt = null;
        if (!catalog.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (!consumables.contains(sku) && owns(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (!paid.remove(sku)) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            receipt = new Receipt(sku, UUID.randomUUID().toString(), false);
            owned.put(receipt.getReceiptId(), receipt);
        }
        PurchaseResponse response = new PurchaseResponse(requestId, status, receipt);
        return answer(requestId, l -> l.onPurchaseResponse(response));
    }

    /**
     * The reset flag is ignored and every owned receipt is returned each time, whereas the SDK
     * returns only changes since the last call unless reset is true.
     */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(owned.values()));
        return answer(requestId, l -> l.onPurchaseUpdatesResponse(response));
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Receipt receipt = owned.get(receiptId);
        if (receipt != null && result == FulfillmentResult.FULFILLED && consumables.contains(receipt.getSku())) {
            owned.remove(receiptId);
        }
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : owned.values()) {
            if (receipt.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /** Hands the answer to the listener later, on the main thread, as the SDK does. */
    private static RequestId answer(RequestId requestId, Consumer<PurchasingListener> send) {
        PurchasingListener to = listener;
        if (to != null) {
            new Handler(Looper.getMainLooper()).post(() -> send.accept(to));
        }
        return requestId;
    }
}
