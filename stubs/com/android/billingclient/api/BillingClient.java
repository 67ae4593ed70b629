// Stand-in for the Play Billing Library (2.x API), which no registry here serves, and for the Play
// billing service behind it. Its store account is static, as it outlives any client: the products
// on sale, the owned purchases, subscription support and how the next launched purchase ends.
// Clients answer at once, on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** SKU to SkuType of each product on sale. */
    public static final Map<String, String> productsOnSale = new HashMap<>();
    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    public static boolean subscriptionsSupported = true;
    /** How the next launched purchase ends: UNSPECIFIED_STATE is unpaid (the user cancels). */
    public static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    /** Clients connected now: startConnection opens one, endConnection closes it. */
    public static int openConnections;

    public static void resetStore() {
        productsOnSale.clear();
        ownedPurchases.clear();
        subscriptionsSupported = true;
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here, whereas the real 2.x builder's build() throws
         * IllegalArgumentException if this was not called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The context is ignored here, and build() checks neither the context nor the listener. The
     * real builder throws IllegalArgumentException when either is missing.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub never calls onBillingServiceDisconnected, which the real client calls when its
     * connection to the Play service drops.
     */
    public void startConnection(BillingClientStateListener listener) {
        if (!ready) {
            openConnections++;
        }
        ready = true;
        listener.onBillingSetupFinished(answer(BillingResponseCode.OK));
    }

    public void endConnection() {
        if (ready) {
            openConnections--;
        }
        ready = false;
    }

    /**
     * Any feature name gets the subscriptions answer here, whereas the real client answers for the
     * feature asked.
     */
    public BillingResult isFeatureSupported(String feature) {
        return answer(subscriptionsSupported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            if (params.skuType.equals(productsOnSale.get(sku))) {
                details.add(new SkuDetails(sku, params.skuType));
            }
        }
        listener.onSkuDetailsResponse(answer(BillingResponseCode.OK), ready ? details : null);
    }

    /**
     * The activity is ignored and no purchase screen is shown here. The outcome comes only from
     * the static store fields.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        BillingResult billingResult;
        List<Purchase> purchases = null;
        if (findOwned(details.getSku(), null) != null) {
            billingResult = answer(BillingResponseCode.ITEM_ALREADY_OWNED);
        } else if (nextPurchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            billingResult = answer(BillingResponseCode.USER_CANCELED);
        } else {
            billingResult = answer(BillingResponseCode.OK);
        }
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            Purchase purchase = new Purchase(details.getSku(), details.getType(), nextPurchaseState);
            ownedPurchases.add(purchase);
            purchases = Collections.singletonList(purchase);
        }
        purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
        return billingResult;
    }

    /** A new, mutable list of the owned purchases of that type. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : ownedPurchases) {
            if (purchase.skuType.equals(skuType)) {
                purchases.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(answer(BillingResponseCode.OK), ready ? purchases : null);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult billingResult = answerOwned(params.purchaseToken);
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            ownedPurchases.remove(findOwned(null, params.purchaseToken));
        }
        listener.onConsumeResponse(billingResult, params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult billingResult = answerOwned(params.purchaseToken);
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            Purchase purchase = findOwned(null, params.purchaseToken);
            purchase.acknowledged = true;
            purchase.developerPayload = params.developerPayload;
        }
        listener.onAcknowledgePurchaseResponse(billingResult);
    }

    /** The owned purchase with that SKU, or with that token. */
    private static Purchase findOwned(String sku, String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private BillingResult answerOwned(String purchaseToken) {
        return answer(findOwned(null, purchaseToken) != null
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    /** A request on a client that is not connected fails with SERVICE_DISCONNECTED. */
    private BillingResult answer(int responseCode) {
        int code = ready ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED;
        return new BillingResult(code, "response code " + code);
    }
}
