/*
 * Checks the activity's wiring apart from a full store flow: which provider it builds for a device
 * maker, the purchase table's lookups and persistence across a restart, and how GameRenderer moves
 * named events onto the main thread. The static GameEngine.events is emptied before each test.
 */
package com.welbelia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.engine.GameEngine;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Before
    public void clearEvents() {
        GameEngine.events.clear();
    }

    @Test
    public void startsGoogleProviderAgainstPlay() throws Exception {
        GSPlayerActivity player = PlayerLauncher.start(new InAppBillingService(RuntimeEnvironment.getApplication())).get();
        assertTrue(player.getIAPProvider() instanceof GoogleInAppPurchase);
        assertTrue(player.getIAPProvider().getIsInitialized());
    }

    @Test
    public void startsAmazonProviderOnAmazonDevice() {
        ShadowBuild.setManufacturer("Amazon");
        AmazonPurchasingListener.Instance = null;
        GSPlayerActivity player = Robolectric.buildActivity(GSPlayerActivity.class).setup().get();
        assertTrue(player.getIAPProvider() instanceof AmazonInAppPurchase);
        assertTrue(player.getIAPProvider().getIsInitialized());
    }

    @Test
    public void tableFindsOnlyItsItemsAndKeepsSavedStateAcrossRestart() {
        ActivityController<GSPlayerActivity> player = Robolectric.buildActivity(GSPlayerActivity.class).setup();
        // Unknown and null ids both give -1, and setting row -1 is a no-op that must not throw.
        assertEquals(-1, GSPurchaseTable.GetRowForItemId("not.sold"));
        assertEquals(-1, GSPurchaseTable.GetRowForItemId(null));
        GSPurchaseTable.SetItemState(-1, "purchased");
        // This row number is reused after the restart; it stays valid because the reload reads the
        // saved rows in the order they were written.
        int row = GSPurchaseTable.GetRowForItemId("com.welbelia.player.fullgame");
        assertEquals("unpurchased", GSPurchaseTable.GetItemState(row));
        GSPurchaseTable.SetItemState(row, "purchased");
        // The save writes the file that the next onCreate's LoadPurchaseTable reads instead of the
        // shipped table.
        GSPurchaseTable.UpdatePurchaseTable();
        player.pause().stop().destroy();

        // The second activity reloads the table; the gems row staying unpurchased shows that only
        // the changed row differs.
        Robolectric.buildActivity(GSPlayerActivity.class).setup();
        assertEquals("purchased", GSPurchaseTable.GetItemState(row));
        assertEquals("unpurchased", GSPurchaseTable.GetItemState(GSPurchaseTable.GetRowForItemId("com.welbelia.player.gems")));
    }

    @Test
    public void namedEventsReachEngineInOrderOnMainThread() throws Exception {
        GameRenderer renderer = Robolectric.buildActivity(GSPlayerActivity.class).setup().get().getRenderer();
        Thread game = new Thread(() -> {
            // Three args with numArgs 2 checks that extra entries are dropped; null with 0 checks
            // the empty case.
            renderer.threadSafeRaiseEvent("InAppRestore", new String[] { "a", "b", "unused" }, 2);
            renderer.threadSafeRaiseEvent("InAppSuccess", null, 0);
        });
        game.start();
        game.join();
        // After join the events are posted but not yet run; idling the main looper runs them in
        // order, each recorded as its name followed by its args, joined by spaces.
        assertTrue(GameEngine.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("InAppRestore a b", "InAppSuccess"), GameEngine.events);
    }
}
