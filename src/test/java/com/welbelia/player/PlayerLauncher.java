package com.welbelia.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.IGSIAPProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the player as the README says: mvn -B -ntp test -Dtest=PlayerLauncher */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    /** The host's part: Play's billing stand-in answers the player's bind; then the player is created, started and resumed. */
    static ActivityController<GSPlayerActivity> start(InAppBillingService play) {
        // Registered before the activity is created, since onCreate makes the store provider that
        // binds to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), play);
        ActivityController<GSPlayerActivity> player = Robolectric.buildActivity(GSPlayerActivity.class).create().start().resume();
        // Delivers the posted service connection, so the provider is initialized when start
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** The table as UpdatePurchaseTable saves it. */
    static String savedTable() throws Exception {
        // Saves first, so the file shows the table in memory; the file then also feeds later
        // activity starts in the same test.
        GSPurchaseTable.UpdatePurchaseTable();
        return Files.readString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "purchasetable.txt").toPath());
    }

    /** Lets the main thread run what other threads post until done, for five seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, five seconds; on timeout it just returns, so callers assert
        // afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launch() throws Exception {
        ActivityController<GSPlayerActivity> player = start(new InAppBillingService(RuntimeEnvironment.getApplication()));
        IGSIAPProvider provider = player.get().getIAPProvider();
        System.out.println("Store provider: " + provider.getClass().getSimpleName() + ", initialized: " + provider.getIsInitialized());
        player.pause().stop().destroy();
    }
}
