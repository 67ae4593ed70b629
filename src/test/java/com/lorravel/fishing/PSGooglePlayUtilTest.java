/*
 * Every test begins with an emptied static store that has two in-app items and two subscriptions
 * on sale, and with a started AppActivity. Before a launch, BillingClient.nextPurchaseState picks
 * whether it ends paid, pending or cancelled, and the store keeps that value for later launches.
 * Each logged Lua call reads "function: value", with its fields joined by "/skyline".
 * ShadowLog.clear() between steps leaves only the calls of the step being checked.
 */
package com.lorravel.fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job as the game runs it: AppActivity starts the bridge, the test calls the static entry
 * points as the Lua scripts do, and reads what reaches Lua from the bridge stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class PSGooglePlayUtilTest {
    private ActivityController<AppActivity> controller;

    @Before
    public void startWithAStoreOfItsOwn() {
        // The store is static and outlives each test, so it is emptied first. resetStore does not
        // touch openConnections.
        BillingClient.resetStore();
        BillingClient.productsOnSale.put("gem_10", BillingClient.SkuType.INAPP);
        BillingClient.productsOnSale.put("gem_20", BillingClient.SkuType.INAPP);
        BillingClient.productsOnSale.put("1000_88", BillingClient.SkuType.SUBS);
        BillingClient.productsOnSale.put("1000_298", BillingClient.SkuType.SUBS);
        // setup() runs the activity through onCreate, so the bridge is initialised before any test
        // body calls it.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static List<String> luaCalls() {
        return ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * PURCHASED makes the next launch end paid and owned. After resetStore the state is
     * UNSPECIFIED_STATE, which the store answers as USER_CANCELED.
     */
    private static void buyPaid(String orderId, String sku) {
        BillingClient.nextPurchaseState = Purchase.PurchaseState.PURCHASED;
        PSGooglePlayUtil.onLaunchPurchaseFlow(orderId, sku);
    }

    private static void assertOneCall(String prefix) {
        List<String> calls = luaCalls();
        assertEquals(calls.toString(), 1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith(prefix));
    }

    @Test
    public void startConnectsBillingForTheFirstLuaCall() {
        // Shuts down the bridge that setup started and clears the saved activity, so only the new
        // activity's onCreate can connect billing before the call below.
        PSGooglePlayUtil.getInstance().destroy();
        AppActivity.m_sAppActivity = null;
        Robolectric.buildActivity(AppActivity.class).setup();

        // nextPurchaseState is still UNSPECIFIED_STATE, and the store answers USER_CANCELED only
        // on a connected client that found the SKU. Lua is expected to get that as "Failure", not
        // "Error".
        PSGooglePlayUtil.onLaunchPurchaseFlow("order-1", "gem_10");

        assertEquals(List.of("onV3PurchaseCallBack: Failure/skylineorder-1"), luaCalls());
    }

    @Test
    public void paidPurchaseReachesLuaWithTheOrderIdForItsEmptyPayload() {
        buyPaid("order-7", "gem_10");

        Purchase purchase = BillingClient.ownedPurchases.get(0);
        // The fields in order are status, SKU, purchase JSON, signature and the order id given to
        // the launch. JSON and signature are read from the owned purchase after the call.
        assertEquals(List.of("onV3PurchaseCallBack: success/skylinegem_10/skyline" + purchase.getOriginalJson()
                + "/skyline" + purchase.getSignature() + "/skylineorder-7"), luaCalls());
    }

    @Test
    public void consumedItemIsNoLongerOwnedAndCanBeBoughtAgain() {
        buyPaid("order-1", "gem_10");
        // The store removes a consumed purchase from ownedPurchases, so the query below is
        // expected to make no Lua call.
        PSGooglePlayUtil.onConsumeAsync("gem_10");
        ShadowLog.clear();

        PSGooglePlayUtil.onQueryInventory("gem_10");
        assertEquals(List.of(), luaCalls());

        // The store answers ITEM_ALREADY_OWNED while an owned purchase has this SKU, so this
        // second paid launch succeeds only because the consume went through.
        buyPaid("order-2", "gem_10");
        assertOneCall("onV3PurchaseCallBack: success/skylinegem_10/");
    }

    @Test
    public void consumedSubscriptionIsAcknowledgedAndStaysWithItsOrderId() {
        buyPaid("order-1", "1000_88");
        PSGooglePlayUtil.onConsumeAsync("1000_88");
        // A failing launch with another order id comes in between, yet the reported order id must
        // stay order-1.
        PSGooglePlayUtil.onLaunchPurchaseFlow("order-2", "no_such_sku");
        ShadowLog.clear();

        PSGooglePlayUtil.onQueryInventory("1000_88");

        assertOneCall("onV3QueryInventoryCallBack: success/skyline1000_88/");
        assertTrue(luaCalls().get(0).endsWith("/skylineorder-1"));
    }

    @Test
    public void queryInventoryReportsOnlyTheAskedSku() {
        buyPaid("order-1", "gem_10");
        buyPaid("order-2", "gem_20");
        ShadowLog.clear();

        PSGooglePlayUtil.onQueryInventory("gem_20");

        assertOneCall("onV3QueryInventoryCallBack: success/skylinegem_20/");
    }

    @Test
    public void restoreReportsEveryOwnedItemAndSubscription() {
        buyPaid("order-1", "gem_10");
        buyPaid("order-2", "1000_298");
        ShadowLog.clear();

        PSGooglePlayUtil.onQueryInventoryAsync();

        List<String> calls = luaCalls();
        assertEquals(calls.toString(), 2, calls.size());
        assertTrue(calls.get(0).startsWith("onV3QueryInventoryCallBack: success/skylinegem_10/"));
        assertTrue(calls.get(1).startsWith("onV3QueryInventoryCallBack: success/skyline1000_298/"));
    }

    @Test
    public void shutDownEndsTheConnectionAndANewStartRestoresPurchases() {
        buyPaid("order-1", "gem_10");
        // resetStore leaves openConnections as it was, so the check compares with the count read
        // here, not with a fixed number.
        int openConnections = BillingClient.openConnections;

        controller.destroy();
        assertEquals(openConnections - 1, BillingClient.openConnections);

        // ownedPurchases is static and survives the shutdown, so the new bridge's restore must
        // report gem_10 again.
        Robolectric.buildActivity(AppActivity.class).setup();
        ShadowLog.clear();
        PSGooglePlayUtil.onQueryInventoryAsync();
        assertOneCall("onV3QueryInventoryCallBack: success/skylinegem_10/");
    }

    @Test
    public void failedPurchasesReachLuaAsErrorWithTheOrderId() {
        PSGooglePlayUtil.onLaunchPurchaseFlow("order-1", "no_such_sku");
        assertEquals(List.of("onV3PurchaseCallBack: Error/skylineorder-1"), luaCalls());

        // an item already owned is also re-reported through the inventory callback
        buyPaid("order-2", "gem_10");
        ShadowLog.clear();
        // gem_10 is owned from order-2, so the store answers ITEM_ALREADY_OWNED. The owned
        // purchase is expected first, then the error with the new order id.
        PSGooglePlayUtil.onLaunchPurchaseFlow("order-3", "gem_10");
        List<String> calls = luaCalls();
        assertEquals(calls.toString(), 2, calls.size());
        assertTrue(calls.get(0).startsWith("onV3QueryInventoryCallBack: success/skylinegem_10/"));
        assertEquals("onV3PurchaseCallBack: Error/skylineorder-3", calls.get(1));

        // a subscription fails at once where subscriptions are unsupported, though it is on sale
        BillingClient.subscriptionsSupported = false;
        ShadowLog.clear();
        // nextPurchaseState is still PURCHASED from buyPaid, so the store would complete this
        // launch. The Error follows from isFeatureSupported answering FEATURE_NOT_SUPPORTED.
        PSGooglePlayUtil.onLaunchPurchaseFlow("order-4", "1000_88");
        assertEquals(List.of("onV3PurchaseCallBack: Error/skylineorder-4"), luaCalls());
    }

    @Test
    public void pendingPurchaseNeverReachesLua() {
        BillingClient.nextPurchaseState = Purchase.PurchaseState.PENDING;
        // The store adds this purchase to ownedPurchases in PENDING state, yet neither the launch
        // nor the restore below may pass it to Lua.
        PSGooglePlayUtil.onLaunchPurchaseFlow("order-1", "gem_10");
        PSGooglePlayUtil.onQueryInventoryAsync();

        assertEquals(List.of(), luaCalls());
    }

    @Test
    public void consumingAnUnownedSkuLeavesOtherPurchasesOwned() {
        buyPaid("order-1", "gem_20");
        PSGooglePlayUtil.onConsumeAsync("gem_10");
        ShadowLog.clear();

        PSGooglePlayUtil.onQueryInventory("gem_20");

        assertOneCall("onV3QueryInventoryCallBack: success/skylinegem_20/");
    }
}
