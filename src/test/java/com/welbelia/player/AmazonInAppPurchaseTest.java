/*
 * Runs the Amazon provider against the PurchasingService stub under Robolectric, checking purchase
 * table states and the event names GameEngine records. Each test starts from an emptied store
 * holding a consumable gems pack and a non-consumable full game. The maker is set to "Amazon" so
 * the activity picks the Amazon provider. Because the stub answers by posting to the main looper,
 * tests idle it before checking results. A purchase succeeds only after markPaid.
 */
package com.welbelia.player;

import static com.welbelia.player.PlayerLauncher.savedTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.IGSIAPProvider;
import com.welbelia.common.IGSIAPProvider.PurchaseResult;
import com.welbelia.engine.GameEngine;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AmazonInAppPurchaseTest {
    private static final String GEMS = "com.welbelia.player.gems", FULLGAME = "com.welbelia.player.fullgame";

    private IGSIAPProvider provider;

    @Before
    public void start() {
        // GameEngine.events is static and outlives a test, so it is emptied before each one.
        GameEngine.events.clear();
        PurchasingService.reset();
        PurchasingService.addProduct(GEMS, "Gems pack", "1.99", "EUR", true);
        PurchasingService.addProduct(FULLGAME, "Full game", "4.99", "EUR", false);
        ShadowBuild.setManufacturer("Amazon");
        // setup() creates, starts and resumes the activity, so onResume has already reached the
        // provider.
        provider = Robolectric.buildActivity(GSPlayerActivity.class).setup().get().getIAPProvider();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String state(String sku) {
        return GSPurchaseTable.GetItemState(GSPurchaseTable.GetRowForItemId(sku));
    }

    private void buy(String sku) {
        provider.buyItem(sku);
        // Checked before idling: the store's answer is still queued on the main looper, so only
        // the provider's own change to "pending" is visible.
        assertEquals("pending", state(sku));
        idle();
    }

    @Test
    public void resumeMakesListenerAvailable() {
        assertTrue(AmazonPurchasingListener.Instance.getIsAvailable());
    }

    @Test
    public void productDataFillsTableInProductCurrency() throws Exception {
        provider.requestPurchaseData(new String[] { GEMS, FULLGAME });
        idle();
        assertEquals(Arrays.asList("InAppPurchaseDataReceived"), GameEngine.events);
        // 1.99 in EUR is expected as €1.99, formatted in the product's currency, not the device
        // locale's.
        assertTrue(savedTable().contains(GEMS + "\tGems pack\t€1.99\t"));
    }

    @Test
    public void unpaidBuyFails() {
        buy(GEMS);
        assertEquals("unpurchased", state(GEMS));
        assertEquals(Arrays.asList("InAppFailure"), GameEngine.events);
    }

    @Test
    public void paidBuySucceedsFulfillingEntitlementAndKeepingConsumableReceipt() {
        // The stub's purchase removes the paid mark, so each markPaid pays for exactly one
        // purchase.
        PurchasingService.markPaid(FULLGAME);
        PurchasingService.markPaid(GEMS);
        buy(FULLGAME);
        buy(GEMS);
        assertEquals("purchased", state(FULLGAME));
        assertEquals("purchased", state(GEMS));
        assertEquals(Arrays.asList("InAppSuccess", "InAppSuccess"), GameEngine.events);
        // After both successes, the test expects no receipt kept for the full game but one kept
        // for the gems pack.
        assertNull(AmazonPurchasingListener.GetReceiptId(FULLGAME));
        assertNotNull(AmazonPurchasingListener.GetReceiptId(GEMS));
    }

    @Test
    public void buyStartsOnlyForUnpurchasedItem() {
        // The item is already purchased in the table and paid at the store, yet no purchase must
        // start: the state stays and no event is raised.
        GSPurchaseTable.SetItemState(GSPurchaseTable.GetRowForItemId(FULLGAME), "purchased");
        PurchasingService.markPaid(FULLGAME);
        provider.buyItem(FULLGAME);
        idle();
        assertEquals("purchased", state(FULLGAME));
        assertTrue(GameEngine.events.isEmpty());
    }

    @Test
    public void consumeFulfilsConsumableAndReturnsItToUnpurchased() {
        PurchasingService.markPaid(GEMS);
        buy(GEMS);
        // consumeItem is expected to reset the state at once, without idling. The restore that
        // follows checks that the store no longer reports the consumed receipt.
        provider.consumeItem(GEMS);
        assertEquals("unpurchased", state(GEMS));
        provider.restorePurchases();
        idle();
        assertEquals("unpurchased", state(GEMS));
    }

    @Test
    public void restoreMarksOwnedItemsPurchased() {
        PurchasingService.markPaid(FULLGAME);
        buy(FULLGAME);
        // The state is reset by hand to show that restore takes it from the store's receipts, not
        // from the table.
        GSPurchaseTable.SetItemState(GSPurchaseTable.GetRowForItemId(FULLGAME), "unpurchased");
        provider.restorePurchases();
        idle();
        assertEquals("purchased", state(FULLGAME));
    }

    @Test
    public void oldCallsAskTheStoreOrFailWithoutListener() {
        // While a listener exists, oldPurchase is expected to return something non-empty and raise
        // no event.
        assertFalse(provider.oldPurchase(GEMS).isEmpty());
        idle();
        assertTrue(GameEngine.events.isEmpty());
        // With the listener instance gone, the old calls are expected to fail: oldPurchase returns
        // null and raises InAppFailure, oldRestorePurchases raises another, and product data
        // reports not available.
        AmazonPurchasingListener.Instance = null;
        assertNull(provider.oldPurchase(GEMS));
        provider.oldRestorePurchases();
        provider.requestPurchaseData(new String[] { GEMS });
        idle();
        assertEquals(Arrays.asList("InAppFailure", "InAppFailure", "InAppPurchaseDataNotAvailable"), GameEngine.events);
    }

    @Test
    public void finishedPurchaseResultsReachTheGame() {
        // The static finish callback is fed each result by hand; with the two-argument form, the
        // ids are expected after "InAppRestore", joined by spaces.
        AmazonInAppPurchase.onAmazonInAppPurchaseFinished(PurchaseResult.SUCCESS);
        AmazonInAppPurchase.onAmazonInAppPurchaseFinished(PurchaseResult.RESTORED, new String[] { GEMS, FULLGAME });
        AmazonInAppPurchase.onAmazonInAppPurchaseFinished(PurchaseResult.FAIL);
        AmazonInAppPurchase.onAmazonInAppPurchaseFinished(PurchaseResult.CANCEL);
        idle();
        assertEquals(Arrays.asList("InAppSuccess", "InAppRestore " + GEMS + " " + FULLGAME, "InAppFailure", "InAppCancelled"),
                GameEngine.events);
    }
}
