/* Stand-in for Google Play's billing service, which is not rebuilt here. Its catalog is set by addProduct; its answers
 * are computed from that catalog and from what was bought and consumed. It answers unpaid: the purchase screen's result
 * is "user canceled" unless a test's own markPaid call has paid for the item. It cannot sign with the publisher's key:
 * it signs with a key of its own, which no publisher key verifies. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
            RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final KeyPair mKey;
    private final Map<String, String[]> mCatalog = new LinkedHashMap<String, String[]>();
    private final Set<String> mPaid = new HashSet<String>();
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();

    public InAppBillingService(Context context) throws GeneralSecurityException {
        mContext = context;
        mKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public synchronized void addProduct(String productId, String title, String price) {
        mCatalog.put(productId, new String[] { title, price });
    }

    public synchronized void markPaid(String productId) {
        mPaid.add(productId);
    }

    /** The purchase screen's result for the buy intent that the player started. */
    public synchronized Intent purchaseResult(Intent screen) {
        String productId = screen.getStringExtra("productId");
        if (!mPaid.remove(productId)) {
            return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        String token = UUID.randomUUID().toString();
        mOwned.put(productId, token);
        String data = purchaseData(productId, token);
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only api version 3 with type inapp gives OK in this stub; Google Play also answers OK
        // for subs where subscriptions are supported.
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = mCatalog.get(productId);
            if (product != null) {
                // Each detail here holds only productId, title and price, while Google Play's also
                // carry type, description, price_amount_micros and price_currency_code.
                details.add(new JSONObject(Map.of("productId", productId, "title", product[0], "price", product[1])).toString());
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalog.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (mOwned.containsKey(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("productId", sku);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored and all owned items come in one bundle without
        // INAPP_PURCHASE_ITEM_LIST, which Google Play's answer includes.
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (Map.Entry<String, String> owned : mOwned.entrySet()) {
            data.add(purchaseData(owned.getKey(), owned.getValue()));
            signatures.add(sign(data.get(data.size() - 1)));
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.values().remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    private static String purchaseData(String productId, String token) {
        // This purchase data lacks the orderId, packageName, purchaseTime and developerPayload
        // that Google Play's carries, so the payload given to getBuyIntent never returns.
        return new JSONObject(Map.of("productId", productId, "purchaseToken", token, "purchaseState", 0)).toString();
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(mKey.getPrivate());
            signature.update(data.getBytes());
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
