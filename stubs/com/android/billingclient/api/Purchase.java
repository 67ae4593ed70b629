// Stand-in for the Play Billing Library (2.x API), which no registry here serves. A purchase held
// by the stand-in store; its signature is a SHA-256 digest of its JSON, as there is no Play key.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    final String skuType;
    private final String sku;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final int purchaseState;
    String developerPayload = "";
    /**
     * The real Purchase exposes this through isAcknowledged(), a method this stub lacks.
     */
    boolean acknowledged;

    Purchase(String sku, String skuType, int purchaseState) {
        this.sku = sku;
        this.skuType = skuType;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * This JSON holds only these five fields, whereas the real JSON from Play also carries others,
     * such as orderId and purchaseTime.
     */
    public String getOriginalJson() {
        return "{\"productId\":" + JSONObject.quote(sku)
                + ",\"purchaseToken\":" + JSONObject.quote(purchaseToken)
                + ",\"purchaseState\":" + purchaseState
                + ",\"acknowledged\":" + acknowledged
                + ",\"developerPayload\":" + JSONObject.quote(developerPayload) + "}";
    }

    public String getSignature() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
