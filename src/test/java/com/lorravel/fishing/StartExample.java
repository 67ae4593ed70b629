package com.lorravel.fishing;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: starts AppActivity under Robolectric and does the Lua scripts' part with
 * a few products on sale in the stand-in store. Android's log, with the Lua calls, goes to stdout.
 * Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        BillingClient.productsOnSale.put("gem_10", BillingClient.SkuType.INAPP);
        BillingClient.productsOnSale.put("1000_88", BillingClient.SkuType.SUBS);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();

        PSGooglePlayUtil.onLaunchPurchaseFlow("order-1", "gem_10");
        PSGooglePlayUtil.onLaunchPurchaseFlow("order-2", "no_such_sku");
        PSGooglePlayUtil.onQueryInventory("gem_10");
        PSGooglePlayUtil.onConsumeAsync("gem_10");
        PSGooglePlayUtil.onQueryInventoryAsync();

        controller.destroy();
    }
}
