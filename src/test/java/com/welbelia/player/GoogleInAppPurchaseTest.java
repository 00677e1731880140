/*
 * Runs the Google provider against a local InAppBillingService bound through Robolectric, checking
 * table states and GameEngine events. Each test registers a test item and a gems pack, then starts
 * the activity through PlayerLauncher. The full game is never added, so the service does not sell
 * it. Results are posted from other threads, so tests poll with await, which idles the main looper
 * between checks, instead of idling once.
 */
package com.welbelia.player;

import static com.welbelia.player.PlayerLauncher.await;
import static com.welbelia.player.PlayerLauncher.savedTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.IGSIAPProvider;
import com.welbelia.engine.GameEngine;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppPurchaseTest {
    /**
     * android.test.purchased is Play's reserved static test product id.
     */
    private static final String TEST = "android.test.purchased", GEMS = "com.welbelia.player.gems", FULLGAME = "com.welbelia.player.fullgame";

    private InAppBillingService play;
    private ActivityController<GSPlayerActivity> player;
    private IGSIAPProvider provider;

    @Before
    public void start() throws Exception {
        // The event list is static, so it is cleared before every test.
        GameEngine.events.clear();
        play = new InAppBillingService(RuntimeEnvironment.getApplication());
        play.addProduct(TEST, "Test item", "$0.99");
        play.addProduct(GEMS, "Gems pack", "$1.99");
        player = PlayerLauncher.start(play);
        provider = player.get().getIAPProvider();
    }

    private static String state(String productId) {
        return GSPurchaseTable.GetItemState(GSPurchaseTable.GetRowForItemId(productId));
    }

    /** Buys as the game does; the host hands Play's purchase screen result back to the player. */
    private void buy(String productId) throws Exception {
        provider.buyItem(productId);
        assertEquals("pending", state(productId));
        // A one-slot array lets the lambda hand back the intent it finds, since locals captured by
        // a lambda must be effectively final.
        IntentForResult[] started = new IntentForResult[1];
        // Waits until the provider has started the purchase screen.
        await(() -> (started[0] = shadowOf(player.get()).getNextStartedActivityForResult()) != null);
        // Hands back RESULT_OK plus the service's purchase data for that intent, which reaches the
        // provider through the activity's onActivityResult.
        shadowOf(player.get()).receiveResult(started[0].intent, Activity.RESULT_OK, play.purchaseResult(started[0].intent));
    }

    @Test
    public void productDataFillsTableInChunksOfTwenty() throws Exception {
        // Twenty-one ids: twenty unknown ones, then the gems pack at index 20, past the first
        // chunk of twenty, so it is found only if a second request is made.
        String[] ids = Collections.nCopies(21, "not.sold").toArray(new String[0]);
        ids[20] = GEMS;
        provider.requestPurchaseData(ids);
        await(() -> !GameEngine.events.isEmpty());
        assertEquals(Arrays.asList("InAppPurchaseDataReceived"), GameEngine.events);
        // Filling in name and price leaves the row's state unpurchased.
        assertTrue(savedTable().contains(GEMS + "\tGems pack\t$1.99\tunpurchased"));
    }

    @Test
    public void productDataWithoutBillingServiceIsNotAvailable() throws Exception {
        // The first activity is torn down and the bind action made unbindable, so the new
        // activity's provider gets no billing service.
        player.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        IGSIAPProvider unbound = Robolectric.buildActivity(GSPlayerActivity.class).setup().get().getIAPProvider();
        unbound.requestPurchaseData(new String[] { GEMS });
        await(() -> !GameEngine.events.isEmpty());
        assertEquals(Arrays.asList("InAppPurchaseDataNotAvailable"), GameEngine.events);
    }

    @Test
    public void paidTestItemIsPurchased() throws Exception {
        play.markPaid(TEST);
        buy(TEST);
        assertEquals("purchased", state(TEST));
    }

    @Test
    public void paidRealItemWithUncheckableSignatureIsNotPurchased() throws Exception {
        play.markPaid(GEMS);
        buy(GEMS);
        // Same steps as the test item, yet this real product id is expected to end unpurchased.
        assertEquals("unpurchased", state(GEMS));
    }

    @Test
    public void itemPlayDoesNotSellEndsUnpurchased() throws Exception {
        // No screen result is fed back, so the state must leave "pending" without
        // onActivityResult.
        provider.buyItem(FULLGAME);
        await(() -> !"pending".equals(state(FULLGAME)));
        assertEquals("unpurchased", state(FULLGAME));
    }

    @Test
    public void consumeReturnsBoughtItemToUnpurchased() throws Exception {
        play.markPaid(TEST);
        buy(TEST);
        provider.consumeItem(TEST);
        await(() -> "unpurchased".equals(state(TEST)));
        assertEquals("unpurchased", state(TEST));
    }

    @Test
    public void restoreMarksOwnedTestItemPurchased() throws Exception {
        play.markPaid(TEST);
        buy(TEST);
        // Reset by hand so that only restore can set the state back to purchased.
        GSPurchaseTable.SetItemState(GSPurchaseTable.GetRowForItemId(TEST), "unpurchased");
        provider.restorePurchases();
        await(() -> "purchased".equals(state(TEST)));
        assertEquals("purchased", state(TEST));
    }

    @Test
    public void destroyUnbindsAndOldCallsDoNothing() {
        player.pause().stop().destroy();
        // Destroy must unbind the one connection made at start. Afterwards the provider reports
        // not initialized, oldPurchase returns an empty string, and oldRestorePurchases must not
        // throw.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertFalse(provider.getIsInitialized());
        assertEquals("", provider.oldPurchase(TEST));
        provider.oldRestorePurchases();
    }
}
