/*
 * Connects Google Play Billing to the game's Lua scripts through one shared instance. Lua calls
 * the static entry points, which store the current order id and SKU in static fields and then
 * forward to instance methods. Each instance method wraps its billing request in a Runnable and
 * hands it to executeServiceRequest, which connects first when no connection is marked live.
 * Purchase results come from onPurchasesUpdated or from local purchase queries, pass through
 * processPurchases, and go back to Lua on the GL thread as '/skyline'-joined strings. init must
 * run before the purchase and query calls, because they use the billing client it creates.
 */
package com.lorravel.fishing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Registered as the client's PurchasesUpdatedListener in init, so results of launchBillingFlow
 * arrive in onPurchasesUpdated.
 */
public class PSGooglePlayUtil implements PurchasesUpdatedListener {
    private static final String TAG = PSGooglePlayUtil.class.getName();
    /**
     * getSKUTypeByID treats any product not in subscriptionSkuList as in-app, whether or not it
     * appears here.
     */
    private final List<String> inAppSkuList = new ArrayList<>();
    /**
     * Filled by init. Membership decides the query type in getSKUTypeByID and whether
     * consumeAsyncInApp acknowledges or consumes. A second init call adds each id again, and
     * contains() is unaffected by that.
     */
    private final List<String> subscriptionSkuList = new ArrayList<>();
    /**
     * Created eagerly, and also used as the lock object in init.
     */
    private static final PSGooglePlayUtil mInstance = new PSGooglePlayUtil();
    /**
     * Static so that the static Lua entry points can pass it to initiatePurchaseFlow; set by init.
     */
    static Activity mActivityContext;

    /**
     * Order id of the purchase Lua started most recently. It replaces an empty developer payload
     * and is echoed in every Error or Failure callback. It starts as empty, so those
     * concatenations never see null.
     */
    static String mOrderId = "";
    /**
     * Holds the SKU id Lua last passed to onLaunchPurchaseFlow or onQueryInventory.
     */
    static String mSKU_GAS = "";

    /**
     * Set to true by onQueryInventory and onQueryInventoryAsync.
     */
    static boolean isQueryInventory;


    /**
     * Gates printLog; while it is false, only the direct Log.d calls produce output.
     */
    private boolean isDebug = false;
    /**
     * Purchase tokens with a consume request under way, created on first use. A token is removed
     * only on an OK consume response, so after a failure, later calls with that token are skipped.
     */
    private Set<String> tokensToBeConsumed;

    /**
     * Created in init; destroy sets it to null, but only when it was ready.
     */
    private BillingClient myBillingClient;

    public static PSGooglePlayUtil getInstance() {
        return mInstance;
    }

    /**
     * Private, so mInstance is the only instance.
     */
    private PSGooglePlayUtil() {
    }


    private void printLog(String tag, String message){
        if(isDebug){
            Log.d(tag, message);
        }
    }

    /**
     * Set by the listener in startServiceConnection: true after an OK setup, false after a
     * disconnect. executeServiceRequest reads it to choose between running a request now and
     * connecting first.
     */
    private boolean isServiceConnected;

    /**
     * Stores the activity, registers the subscription ids, then builds a client with pending
     * purchases enabled and starts connecting. The connect callback only logs, so no query runs at
     * startup.
     */
    public void init(Activity activity) {
        mActivityContext = activity;
        Log.d(TAG, "Creating Billing client.");

        subscriptionSkuList.add("1000_298");
        subscriptionSkuList.add("1000_88");

        // Building and connecting happen while holding the singleton's monitor, so init calls on
        // two threads cannot interleave these two steps.
        synchronized (mInstance) {
            myBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
                    .setListener(this).build();
            connectToPlayBillingService();
        }
    }

    /**
     * Connects only when the client is not ready; logErrorType also calls it on
     * SERVICE_DISCONNECTED to reconnect. Passing false means a failed setup is logged but not
     * reported to Lua.
     */
    private void connectToPlayBillingService() {
        Log.d(TAG, "connectToPlayBillingService");
        if (!myBillingClient.isReady()) {
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Setup successful. Querying inventory.");
                }
            }, false);
        }
    }

    /**
     * Collects owned in-app purchases and, where supported, subscription purchases, and reports
     * each PURCHASED one to Lua through onV3QueryInventoryCallBack. The work runs now when
     * connected, otherwise after a successful setup.
     */
    private void queryPurchasesAsync() {
        final Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                List<Purchase> allPurchases = null;
                // In this billing library, queryPurchases reads the Play Store's local cache
                // synchronously, so the result is usable inside this Runnable.
                Purchase.PurchasesResult inAppResult = myBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (inAppResult != null && inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    printLog(TAG,"Querying purchases result code: " + inAppResult.getResponseCode());
                    if (inAppResult.getPurchasesList() != null) {
                        printLog(TAG, "Querying purchases res: " + inAppResult.getPurchasesList().size());
                        allPurchases = inAppResult.getPurchasesList();
                    }
                }

                // Subscriptions are queried only when the feature check passes. Their list is
                // appended to the in-app list, or used alone when the in-app query gave none.
                // Example: 2 in-app purchases and 1 subscription give a list of 3.
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = myBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    printLog(TAG, "Querying subscriptions result code: "+ subscriptionResult.getResponseCode());

                    if (subscriptionResult != null && subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (subscriptionResult.getPurchasesList() != null) {
                            printLog(TAG, "Querying subscriptions res: " + subscriptionResult.getPurchasesList().size());
                            if (allPurchases!=null)
                                allPurchases.addAll(subscriptionResult.getPurchasesList());
                            else
                                allPurchases = subscriptionResult.getPurchasesList();
                        }
                        else {
                            printLog(TAG, "Querying subscriptions  list is empty! ");
                        }
                    } else {
                        printLog(TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    printLog(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    printLog(TAG, "queryPurchases() got an error response code: " + inAppResult.getResponseCode());
                }

                // When neither query produced a list, nothing is reported to Lua.
                if(allPurchases!=null){
                    printLog(TAG, "Local Query Purchase List Size: " + allPurchases.size());
                    // Passing true sends PURCHASED items to the inventory callback instead of the
                    // purchase callback.
                    processPurchases(allPurchases, true);
                }
            }
        };

        executeServiceRequest(queryToExecute,false);
    }

    /**
     * Dispatches by purchase state. PURCHASED goes to onQueryCallBackLua when isQuery is true and
     * to handlePurchase otherwise; PENDING is only logged; other states are ignored. Nothing here
     * consumes or acknowledges a purchase; that happens later when Lua calls onConsumeAsync.
     */
    private  void processPurchases(List<Purchase> purchasesList, boolean isQuery){
        if (purchasesList == null) {
            return;
        }
        if(purchasesList.size()>0){
            printLog(TAG, "purchase list size: " + purchasesList.size());
        }
        for (final Purchase purchase : purchasesList) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (isQuery){
                    onQueryCallBackLua(purchase);
                }
                else{
                    handlePurchase(purchase);
                }

            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                printLog(TAG, "Received a pending purchase of SKU: " + purchase.getSku());
            }
        }
    }


    /**
     * Acknowledges a purchase without consuming it; consumeAsyncInApp does this for subscription
     * ids. The developer payload falls back to mOrderId when the purchase's own payload is empty,
     * and the response is only logged.
     */
    private void acknowledgeNonConsumablePurchasesAsync(Purchase purchase){
        Runnable ackPurchase = new Runnable() {
            @Override
            public void run() {
                String orderId = purchase.getDeveloperPayload();
                if(orderId.isEmpty()){
                    orderId = mOrderId;
                }
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .setDeveloperPayload(orderId).build();
                myBillingClient.acknowledgePurchase(acknowledgeParams, ackPurchaseResult -> {
                    if(ackPurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        printLog(TAG, "onAcknowledgePurchaseResponse: " + ackPurchaseResult.getResponseCode());
                    } else{
                        printLog(TAG, "onAcknowledgePurchaseResponse: " + ackPurchaseResult.getDebugMessage());
                    }
                });
            }
        };
        executeServiceRequest(ackPurchase, false);
    }


    /**
     * Called by the billing client after launchBillingFlow. OK with a list reports the items to
     * Lua as new purchases. Anything else goes to logErrorType with Lua reporting on: a cancel
     * sends Failure, other non-OK codes send Error, and OK with a null list sends nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        printLog(TAG, "onPurchasesUpdate() responseCode: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases, false);
        } else {
            logErrorType(billingResult, true);
        }
    }



    /**
     * Reports a completed new purchase to onV3PurchaseCallBack. Values are copied into final
     * locals first because the Runnable runs later on the GL thread, where the Cocos2d-x Lua
     * bridge is called.
     */
    private void handlePurchase(final Purchase purchase) {
        printLog(TAG, "Got a purchase: " + purchase);
        final String purchaseData  = purchase.getOriginalJson();
        final String dataSignature = purchase.getSignature();
        final String sku = purchase.getSku();
        String orderId = purchase.getDeveloperPayload();
        // An empty payload is replaced by the order id Lua passed to onLaunchPurchaseFlow.
        // Example: payload '' and mOrderId 'A1' give 'A1'; a payload 'B2' stays 'B2'.
        if(orderId.isEmpty()){
            orderId = mOrderId;
        }
        final String developerPayloadFinal = orderId;
        printLog(TAG,"purchaseData: " + purchaseData);
        printLog(TAG,"dataSignature: " + dataSignature);
        printLog(TAG,"sku: " + sku);
        printLog(TAG,"developerPayload: " + orderId);
        AppActivity.m_sAppActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // With sku 'x', this sends 'success/skylinex/skyline' followed by the JSON,
                // signature and order id, each separated by '/skyline'. The Lua side has to split
                // on that marker.
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onV3PurchaseCallBack", "success" + "/skyline" + sku  + "/skyline" + purchaseData + "/skyline" + dataSignature + "/skyline" + developerPayloadFinal);
            }
        });
    }


    /**
     * Same message format as handlePurchase, but sent to onV3QueryInventoryCallBack, so Lua can
     * tell restored purchases from new ones.
     */
    private void onQueryCallBackLua(final Purchase purchase) {

        printLog(TAG, "Query a completed purchase: " + purchase);
        final String purchaseData    = purchase.getOriginalJson();
        final String dataSignature = purchase.getSignature();
        final String sku = purchase.getSku();
        String orderId = purchase.getDeveloperPayload();
        if(orderId.isEmpty()){
            orderId = mOrderId;
        }
        final String developerPayloadFinal = orderId;
        printLog(TAG,"purchaseData: " + purchaseData);
        printLog(TAG,"dataSignature: " + dataSignature);
        printLog(TAG,"sku: " + sku);
        printLog(TAG,"developerPayload: " + orderId);
        AppActivity.m_sAppActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onV3QueryInventoryCallBack", "success" + "/skyline" + sku  + "/skyline" + purchaseData + "/skyline" + dataSignature + "/skyline" + developerPayloadFinal);
            }
        });
    }

    /**
     * Consumes a purchase so it can be bought again, skipping tokens already scheduled. The set
     * check and insert run before any connection work, so a second call with the same token
     * returns early even while the first consume is still waiting for a connection.
     */
    private void handleConsumablePurchasesAsync(Purchase purchase){
        if (tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashSet<>();
        } else if (tokensToBeConsumed.contains(purchase.getPurchaseToken())) {
            printLog(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        tokensToBeConsumed.add(purchase.getPurchaseToken());

        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Only a successful consume clears the token; a failure is logged through
                // logErrorType without a Lua callback.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    printLog(TAG,"onConsumeResponse, Purchase Token: " + purchaseToken);
                    tokensToBeConsumed.remove(purchaseToken);
                }else {
                    printLog(TAG,"onConsumeResponse: " + billingResult.getDebugMessage());
                    logErrorType(billingResult, false);
                }
            }
        };
        Runnable consumePurchase = new Runnable() {
            @Override
            public void run() {
                String orderId = purchase.getDeveloperPayload();
                if(orderId.isEmpty()){
                    orderId = mOrderId;
                }

                ConsumeParams consumeParams = ConsumeParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .setDeveloperPayload(orderId).build();
                myBillingClient.consumeAsync(consumeParams,onConsumeListener);
            }
        };
        executeServiceRequest(consumePurchase ,false);
    }


    /**
     * Logs one message per response code and triggers recovery for two of them.
     * SERVICE_DISCONNECTED reconnects, and ITEM_ALREADY_OWNED reruns the full purchase query, so
     * Lua receives the owned item through the inventory callback. With showDefaultMsg true, any
     * code other than OK or USER_CANCELED sends 'Error/skyline' plus mOrderId to
     * onV3PurchaseCallBack.
     */
    private void logErrorType(BillingResult billingResult, boolean showDefaultMsg) {
        switch (billingResult.getResponseCode()) {
            // OK arrives here from startServiceConnection, which calls this method after every
            // setup, hence the setup message.
            case BillingClient.BillingResponseCode.OK:
                printLog(TAG, "Setup successful!");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                printLog(TAG, "User has cancelled Purchase!");
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                printLog(TAG,"Billing service timeout occurred");
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                printLog(TAG,"Billing feature is not supported on your device");
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                printLog(TAG,"Billing service_disconnected. Try again.");
                connectToPlayBillingService();
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                printLog(TAG,"Billing no_internet. Make sure your Google Play app can connect to internet.");
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                printLog(TAG,"Billing unavailable. Make sure your Google Play app is setup correctly");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                printLog(TAG,"Product is not available for purchase");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                printLog(TAG,"Billing unavailable. Make sure your Google Play app is setup correctly");
                break;
            case BillingClient.BillingResponseCode.ERROR:
                printLog(TAG,"fatal error during API action");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                printLog(TAG,"Failure to purchase since item is already owned");
                queryPurchasesAsync();
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                printLog(TAG,"Failure to consume since item is not owned");
                break;
            default:
                printLog(TAG,"Billing unavailable. Please check your device");
                break;
        }
        if(showDefaultMsg){
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK  && billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {

                AppActivity.m_sAppActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onV3PurchaseCallBack", "Error" + "/skyline" + mOrderId);
                    }
                });
            }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                // Example: with mOrderId 'A1', a cancelled purchase sends 'Failure/skylineA1'.
                AppActivity.m_sAppActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onV3PurchaseCallBack", "Failure" + "/skyline" + mOrderId);
                    }
                });
            }
        }

    }


    /**
     * Runs the request immediately when a connection is marked live; otherwise the request becomes
     * the success action of a new connection attempt. isCallLua decides whether a failed setup is
     * reported to Lua, and only the purchase flow passes true.
     */
    private void executeServiceRequest(Runnable runnable, boolean isCallLua) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable, isCallLua);
        }
    }


    /**
     * Each call registers a new listener. On an OK setup it marks the connection live and runs the
     * pending request before logging. A failed setup drops the request. A disconnect only clears
     * the flag, so the next request reconnects.
     */
    private void startServiceConnection(final Runnable executeOnSuccess, boolean bCallLua) {
        myBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                printLog(TAG, "Setup finished");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Also called for OK, which only logs a message.
                logErrorType(billingResult, bCallLua);
            }
            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }


    /**
     * Queries details for the in-app list and then, if supported, the subscription list, merging
     * both into one map keyed by SKU. The subscription query starts only from the in-app query's
     * completion Runnable, so the two run one after the other.
     */
    private void querySkuDetails() {
        final Map<String, SkuDetails> skuResultMap = new HashMap<>();
        List<String> skuList = getSkuList(BillingClient.SkuType.INAPP);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        querySkuDetailsAsync(skuResultMap, params, BillingClient.SkuType.INAPP, new Runnable() {
            @Override
            public void run() {
                if (areSubscriptionsSupported()) {
                    List<String> subsList = getSkuList(BillingClient.SkuType.SUBS);
                    SkuDetailsParams.Builder subsParams = SkuDetailsParams.newBuilder();
                    subsParams.setSkusList(subsList).setType(BillingClient.SkuType.SUBS);
                    querySkuDetailsAsync(skuResultMap, subsParams, BillingClient.SkuType.SUBS, null);
                }
            }
        });
    }

    /**
     * Runs one details query and adds its results to skuResultMap. When a follow-up Runnable is
     * given, it runs and the map is not stored yet; the last query in the chain, which has no
     * follow-up, stores or logs the combined map. An error response still runs the follow-up, so a
     * failed in-app query does not stop the subscription query.
     */
    private void querySkuDetailsAsync(final Map<String, SkuDetails> skuResultMap, final SkuDetailsParams.Builder params,
                                      final String billingType, final Runnable executeWhenFinished) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                myBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            printLog(TAG, "Unsuccessful query for type: " + billingType + ". Error code: " + billingResult.getResponseCode());
                        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            for (SkuDetails details : skuDetailsList) {
                                skuResultMap.put(details.getSku(), details);
                            }
                        }

                        if (executeWhenFinished != null) {
                            executeWhenFinished.run();
                            return;
                        }

                        if (skuResultMap.size() == 0) {
                            printLog(TAG, "sku error: " + mActivityContext.getString(R.string.err_no_sku));
                        } else {
                            printLog(TAG, "storing sku list locally");
                            storeSkuDetailsLocally(skuResultMap);
                        }
                    }
                });
            }
        };
        executeServiceRequest(queryRequest, false);
    }

    /**
     * Synchronous cache lookup. It returns null when the client is missing or the response is not
     * OK, and callers treat null as nothing to do.
     */
    private List<Purchase> queryPurchases(String skuType) {
        if (myBillingClient == null) {
            return null;
        }
        Purchase.PurchasesResult result = myBillingClient.queryPurchases(skuType);
        if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return result.getPurchasesList();
        }
        return null;
    }

    /**
     * Starts a purchase for one SKU. The type comes from subscriptionSkuList, details for that
     * single SKU are fetched, and the first returned detail goes to launchBillingFlow. The outcome
     * arrives later in onPurchasesUpdated. Unsupported subscriptions, a non-OK details query or an
     * empty details list each send an Error callback to Lua instead.
     */
    public void initiatePurchaseFlow(final Activity activity, final String skuId) {
        final String skuType = getSKUTypeByID(skuId);
        // Checked before any connection attempt, so Lua gets the Error callback without a request
        // being queued.
        if (skuType.equals(BillingClient.SkuType.SUBS) && !areSubscriptionsSupported()) {
            AppActivity.m_sAppActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onV3PurchaseCallBack", "Error" + "/skyline" + mOrderId);
                }
            });
            return;
        }

        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                printLog(TAG, "Launching in-app purchase flow.");
                printLog(TAG, "skuId:" + skuId);
                printLog(TAG, "skuType:" + skuType);
                List<String> skuList = new ArrayList<>();
                skuList.add(skuId);
                SkuDetailsParams skuParams = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList).setType(skuType).build();
                myBillingClient.querySkuDetailsAsync(skuParams, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        printLog(TAG, "onSkuDetailsResponse.");
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            printLog(TAG, "Unsuccessful query for type: " + skuType + ". Error code: " + billingResult.getResponseCode());
                            // Passing true makes the failure reach Lua through
                            // onV3PurchaseCallBack: USER_CANCELED arrives as Failure, other codes
                            // as Error.
                            logErrorType(billingResult, true);
                            return;
                        }
                        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0)).build();
                            myBillingClient.launchBillingFlow(activity, flowParams);
                        } else {
                            printLog(TAG, "skuDetailsList empty!.");
                            AppActivity.m_sAppActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onV3PurchaseCallBack", "Error" + "/skyline" + mOrderId);
                                }
                            });
                        }
                    }
                });
            }
        };
        // Passing true means a failed connection also reaches Lua as an Error or Failure callback.
        executeServiceRequest(purchaseFlowRequest, true);
    }

    /**
     * Finds the first owned purchase whose SKU matches and acknowledges or consumes it. Nothing
     * happens when the query returns null or no purchase matches. The lookup runs synchronously on
     * the calling thread without checking the connection flag, so any non-OK result simply ends
     * the call.
     */
    private void consumeAsyncInApp(String skuId) {
        if (mInstance == null) {
            return;
        }

        List<Purchase> purchaseList = queryPurchases(getSKUTypeByID(skuId));
        if (purchaseList == null) {
            return;
        }
        printLog(TAG, "purchaseList size:  " + purchaseList.size());
        printLog(TAG, "strSu:" + skuId);

        for (Purchase purchase : purchaseList) {
            if (skuId.equals(purchase.getSku())) {
                printLog(TAG, "start consume!");
                // Subscriptions are acknowledged, everything else is consumed
                if (subscriptionSkuList.contains(skuId)) {
                    acknowledgeNonConsumablePurchasesAsync(purchase);
                } else {
                    handleConsumablePurchasesAsync(purchase);
                }
                return;
            }
        }
    }

    /**
     * Reports at most one owned purchase, the first with this SKU, to Lua's inventory callback.
     * When the client is not ready, it only starts a connection and returns, so Lua gets no answer
     * for that call and has to ask again.
     */
    private void onQueryPurchasesBySkuId(String skuId) {

        if (myBillingClient.isReady() == false) {
            connectToPlayBillingService();
            return;
        }

        List<Purchase> purchaseList = queryPurchases(getSKUTypeByID(skuId));
        if(purchaseList==null){
            return;
        }
        printLog(TAG,"onQueryPurchasesBySkuId purchaseList size:  "+ purchaseList.size());

        for (Purchase purchase : purchaseList) {
            if(skuId.equals(purchase.getSku())){
                onQueryCallBackLua(purchase);
                break;
            }
        }
    }

    /**
     * Lua entry point for buying. It records the order id before starting the flow, because every
     * later callback for this purchase reads mOrderId, including errors and empty-payload
     * fallbacks. Calling it again before the first purchase finishes overwrites the order id those
     * callbacks use.
     */
    public static void onLaunchPurchaseFlow(String strOrderId, String strItemId) {
        mSKU_GAS = strItemId;
        mOrderId = strOrderId;
        PSGooglePlayUtil.getInstance().initiatePurchaseFlow(mActivityContext, strItemId);
    }


    /**
     * Lua entry point that finishes a purchase once Lua has handled it, by acknowledging a
     * subscription or consuming anything else.
     */
    public static void onConsumeAsync(String skuId){
        PSGooglePlayUtil.getInstance().consumeAsyncInApp(skuId);
    }


    /**
     * Single-SKU inventory check. The result comes back through onV3QueryInventoryCallBack, or not
     * at all if the client was not ready.
     */
    public static void onQueryInventory(String skuId){
        mSKU_GAS = skuId;
        isQueryInventory = true;
        PSGooglePlayUtil.getInstance().onQueryPurchasesBySkuId(skuId);
    }

    /**
     * Full inventory check that reports every PURCHASED item through onV3QueryInventoryCallBack.
     */
    public static void onQueryInventoryAsync(){
        isQueryInventory = true;
        PSGooglePlayUtil.getInstance().queryPurchasesAsync();
    }

    /**
     * Any type other than INAPP, including SUBS, maps to subscriptionSkuList.
     */
    private List<String> getSkuList(String itemType) {
        return itemType.equals(BillingClient.SkuType.INAPP)
                ? inAppSkuList : subscriptionSkuList;
    }

    /**
     * Ids not in subscriptionSkuList default to INAPP. Example: '1000_88' gives SUBS, and any
     * unlisted id gives INAPP.
     */
    private String getSKUTypeByID(String strSkuID) {
        if(subscriptionSkuList.contains(strSkuID)){
            return BillingClient.SkuType.SUBS;
        }else{
            return BillingClient.SkuType.INAPP;
        }
    }

    /**
     * Asks the client for subscription support on every call; a missing client counts as
     * unsupported.
     */
    private boolean areSubscriptionsSupported() {
        if(myBillingClient==null){
            printLog(TAG,"Billing client was null and quitting");
            return false;
        }
        BillingResult billingResult =myBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            printLog(TAG,"areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
            printLog(TAG,mActivityContext.getString(R.string.err_subscription_not_supported));
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Walks the merged details map, skipping null entries and in-app details whose SKU is not in
     * inAppSkuList.
     */
    private void storeSkuDetailsLocally(Map<String, SkuDetails> skusDetails) {
        for (String skuId :  skusDetails.keySet()) {
            SkuDetails details = skusDetails.get(skuId);

            if (details == null) {
                continue;
            }
            if (details.getType().equals(BillingClient.SkuType.INAPP) && !inAppSkuList.contains(details.getSku())) {
                continue;
            }

            if (details.getType().equals(BillingClient.SkuType.SUBS)) {
                // The lookup result is not used; nothing is stored here
                subscriptionSkuList.contains(details.getSku());
            }
        }
    }


    /**
     * Closes the connection and clears the client only when it is ready; otherwise the client
     * reference stays set. A later init builds a fresh client.
     */
    public void destroy() {
        printLog(TAG, "Destroying the manager.");
        if(myBillingClient != null && myBillingClient.isReady()){
            myBillingClient.endConnection();
            myBillingClient = null;
        }
    }
}
