// Stand-in for Google Play's side of billing (not served here): the console's catalogue, the
// account's purchases and the purchase flow, in memory for this process. Unpaid by default: a flow
// ends as USER_CANCELED and nothing is owned; only a test's own call (payNextFlow,
// holdNextFlowPending) makes the next flow paid or pending.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase.PurchaseState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlayStore {
    private static final List<String> FEATURES = Arrays.asList(BillingClient.FeatureType.SUBSCRIPTIONS,
            BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE, BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION);

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final Set<String> unsupportedFeatures = new HashSet<>();
    private static int setupResponseCode = BillingResponseCode.OK;
    private static int nextFlowState = PurchaseState.UNSPECIFIED_STATE;
    private static PurchasesUpdatedListener buyer;
    private static int orderCount;
    private static KeyPair signingKey;

    private PlayStore() {
    }

    /**
     * No products, no purchases, every feature supported, setup answers OK, the next flow unpaid.
     */
    public static void reset() {
        catalogue.clear();
        purchases.clear();
        unsupportedFeatures.clear();
        setupResponseCode = BillingResponseCode.OK;
        nextFlowState = PurchaseState.UNSPECIFIED_STATE;
    }

    public static void addInAppProduct(String productId, String name, String description, long priceMicros, String currencyCode) {
        catalogue.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, name, description,
                new ProductDetails.OneTimePurchaseOfferDetails(priceMicros, currencyCode), null));
    }

    /**
     * A subscription with a base plan at the given price; with a free trial, the offer that starts
     * with the free phase comes first.
     */
    public static void addSubscription(String productId, String name, String description, long priceMicros,
                                       String currencyCode, boolean freeTrial) {
        PricingPhase paid = new PricingPhase(priceMicros, currencyCode);
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        if (freeTrial) {
            offers.add(new SubscriptionOfferDetails(productId + ":trial", Arrays.asList(new PricingPhase(0, currencyCode), paid)));
        }
        offers.add(new SubscriptionOfferDetails(productId + ":base", Collections.singletonList(paid)));
        catalogue.put(productId, new ProductDetails(productId, BillingClient.ProductType.SUBS, name, description, null, offers));
    }

    public static void setSetupResponse(int responseCode) {
        setupResponseCode = responseCode;
    }

    public static void setFeatureSupported(String feature, boolean supported) {
        if (supported) {
            unsupportedFeatures.remove(feature);
        } else {
            unsupportedFeatures.add(feature);
        }
    }

    public static void payNextFlow() {
        nextFlowState = PurchaseState.PURCHASED;
    }

    public static void holdNextFlowPending() {
        nextFlowState = PurchaseState.PENDING;
    }

    /**
     * A purchase the account already owns, made before this run.
     */
    public static Purchase addPurchase(String productId, boolean acknowledged) {
        return own(productId, PurchaseState.PURCHASED, acknowledged, null, null);
    }

    /**
     * The payment of every pending purchase arrives: each becomes PURCHASED, and the client that
     * launched the last flow hears of it.
     */
    public static void completePendingPurchases() {
        List<Purchase> paid = new ArrayList<>();
        try {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                if (purchase.getPurchaseState() == PurchaseState.PENDING) {
                    purchases.set(i, signed(new JSONObject(purchase.getOriginalJson()).put("purchaseState", PurchaseState.PURCHASED)));
                    paid.add(purchases.get(i));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!paid.isEmpty()) {
            report(buyer, BillingResponseCode.OK, paid);
        }
    }

    static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "response code " + responseCode);
    }

    static BillingResult setupResult() {
        return result(setupResponseCode);
    }

    static BillingResult featureSupport(String feature) {
        if (!FEATURES.contains(feature)) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        if (unsupportedFeatures.contains(feature)) {
            return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature + " is not supported.");
        }
        return result(BillingResponseCode.OK);
    }

    static List<Purchase> owned(String productType) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (catalogue.get(purchase.getProducts().get(0)).getProductType().equals(productType)) {
                owned.add(purchase);
            }
        }
        return owned;
    }

    static List<ProductDetails> details(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        return found;
    }

    static void launch(BillingFlowParams params, PurchasesUpdatedListener listener) {
        buyer = listener;
        int state = nextFlowState;
        // The preset serves one flow only, so every later flow ends USER_CANCELED again. Google
        // Play instead waits for the user in its purchase screen.
        nextFlowState = PurchaseState.UNSPECIFIED_STATE;
        if (state == PurchaseState.UNSPECIFIED_STATE) {
            report(listener, BillingResponseCode.USER_CANCELED, null);
            return;
        }
        // An immediate replacement ends the old subscription now; a deferred one leaves it owned
        // until its period ends, which this stand-in never reaches.
        BillingFlowParams.SubscriptionUpdateParams update = params.subscriptionUpdateParams;
        if (update != null && state == PurchaseState.PURCHASED
                && update.replaceProrationMode == BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION) {
            purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(update.oldPurchaseToken));
        }
        // Google Play answers a flow for an in-app product the account still owns with
        // ITEM_ALREADY_OWNED; here every paid or pending flow adds one more purchase. The offer
        // token is never read, so a trial offer buys the same as the base plan.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase = own(productId, state, false, params.obfuscatedAccountId, params.obfuscatedProfileId);
        report(listener, BillingResponseCode.OK, Collections.singletonList(purchase));
    }

    static boolean consume(String purchaseToken) {
        return purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }

    private static void report(PurchasesUpdatedListener listener, int responseCode, List<Purchase> updated) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result(responseCode), updated));
    }

    private static Purchase own(String productId, int state, boolean acknowledged, String accountId, String profileId) {
        orderCount++;
        try {
            Purchase purchase = signed(new JSONObject()
                    .put("orderId", String.format(Locale.US, "GPA.0000-0000-0000-%05d", orderCount))
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", state)
                    .put("acknowledged", acknowledged)
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId));
            purchases.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs the purchase's JSON with the store's own RSA key, made once a process.
     */
    private static Purchase signed(JSONObject json) throws JSONException {
        try {
            // Google Play signs with the app's key from the Play Console. This key is made on
            // first use and its public half is never given out, so a check against the app's real
            // key fails.
            if (signingKey == null) {
                signingKey = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            signer.initSign(signingKey.getPrivate());
            String data = json.toString();
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return new Purchase(data, Base64.getEncoder().encodeToString(signer.sign()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
