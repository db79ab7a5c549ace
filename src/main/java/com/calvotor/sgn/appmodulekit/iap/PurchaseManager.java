/*
 * Wraps the Android billing client for a host app. It keeps a service connection, loads existing
 * purchases into three maps, fetches details for registered product IDs, launches purchase flows
 * and consumes purchases. Results are reported through mCallback and through status enums that
 * callers poll as integers. Each query, purchase flow and consume call runs in an RxJava
 * Completable chain that first runs startConnectionIfNeeded, runs on the main thread, and records
 * failures in a status field and mLastErrorCode. Products must be registered with the addRequest
 * methods and fetched with requestProductInfo before the price, title and buy calls can find them.
 */
package com.calvotor.sgn.appmodulekit.iap;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPlugin;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnCreate;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnDestroy;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnResume;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnStart;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity plugin that is also the purchase-update listener. startConnectionIfNeeded registers
 * getInstance() as the listener, so updates go to the most recently constructed instance.
 */
public class PurchaseManager extends ActivityPlugin implements PurchasesUpdatedListener, IPurchaseManager, CallbackOnCreate, CallbackOnStart, CallbackOnResume, CallbackOnDestroy{
    private static final String TAG = "Purchase";
    /**
     * Set by the constructor, so the last instance built wins; it is null until the first
     * construction.
     */
    static PurchaseManager instance = null;
    /**
     * Static hook that supplies the Activity, used both to build the billing client and to launch
     * purchase flows.
     */
    static ActivityPluginHook mPluginHook = null;

    /**
     * Each entry is passed to isFeatureSupported by checkAllFeatureSupported. Any
     * FEATURE_NOT_SUPPORTED answer stops requestProductInfo before it queries anything.
     */
    private static final String[] CheckSupportedFeature = {
            BillingClient.FeatureType.SUBSCRIPTIONS,
            BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE,
            BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION,
            "bbb",
            "fff"
    };

    /**
     * Ends the current instance's connection but leaves the static instance set, so getInstance
     * still returns it and the next connection-needing call builds a new client.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.dispose();
        }
    }
    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * Does nothing, because the billing client is built lazily on the first connection attempt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Subscription grouping data. buy uses group to find an owned subscription to replace, and
     * compares grade to pick the proration mode.
     */
    private class SubsParam {
        public int group;
        public int grade;
    }

    /**
     * Null until the first connection; set back to null by dispose and when
     * startConnectionIfNeeded finds it not ready.
     */
    private BillingClient mBillingClient;
    /**
     * In-app IDs to query. Being a List it keeps duplicates, and each duplicate becomes a separate
     * entry in the product query.
     */
    private List<String> mProductInAppList = new ArrayList<>();
    /**
     * Subscription IDs with their params. getPrice, getPriceCurrencyCode, getPriceAmount, buy and
     * consumePurchase treat a product as a subscription only if its ID is a key here; adding an ID
     * again overwrites its params.
     */
    private Map<String, SubsParam> mProductSubsMap = new LinkedHashMap<>();
    /**
     * Filled by product queries and guarded by its own monitor. Only clearRequestProductInfo
     * empties it, so details from earlier requests stay.
     */
    private Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    /**
     * Holds the in-app query result between the two queries in setupBillingClient, so the purchase
     * maps are rebuilt only after both queries succeed.
     */
    private List<Purchase> mInAppPurchasesTemp;

    /**
     * Exposed as ordinals: None 0, Success 1, Failed 2. Reordering the constants changes the
     * integers callers receive.
     */
    public enum Status {
        None,
        Success,
        Failed
    }

    /**
     * Exposed as ordinals: None 0, Success 1, Canceled 2, Failed 3.
     */
    public enum PurchaseStatus {
        None,
        Success,
        Canceled,
        Failed
    }

    /**
     * Each status is reset to None when its operation starts and set later by async callbacks, so
     * a caller polls until it leaves None.
     */
    private Status mInitializeStatus = Status.None;
    private Status mDownloadStatus = Status.None;
    private PurchaseStatus mPurchaseStatus = PurchaseStatus.None;
    private Status mConsumeStatus = Status.None;

    /**
     * Last non-OK response code. Later successes do not reset it; only clearError does. Its
     * default of 0 equals BillingResponseCode.OK, so isError starts false.
     */
    int mLastErrorCode;

    /**
     * Purchased items waiting for consumePurchase, keyed by transaction ID in insertion order.
     * Holds in-app purchases and subscriptions not yet acknowledged.
     */
    private Map<String, Purchase> mPurchases = new LinkedHashMap<>();
    /**
     * Purchases in PENDING state, keyed by transaction ID; an entry is removed when an update
     * reports the same transaction as PURCHASED.
     */
    private Map<String, Purchase> mPendingPurchases = new LinkedHashMap<>();
    /**
     * Acknowledged subscriptions keyed by product ID, so a later purchase of the same product
     * replaces the earlier one.
     */
    private Map<String, Purchase> mPurchasedSubs = new LinkedHashMap<>();
    /**
     * Guards only mInAppPurchasesTemp; each map is locked on itself.
     */
    private Object mLockObject = new Object();

    /**
     * Outbound notifications to the host. Every call site except restore checks isReady first.
     */
    IAPCallbackUnity mCallback;

    /**
     * Registers this object as the static instance and stores the hook; no connection is made
     * until setup runs.
     */
    public PurchaseManager(ActivityPluginHook pluginHook){
        super(pluginHook);
        mPluginHook = pluginHook;
        DebugUtil.Log.d(TAG, "===========PurchaseManager()");
        PurchaseManager.instance = this;
        mCallback = new IAPCallbackUnity();
    }

    /**
     * Starts connection and purchase loading without configuring callbacks; Initialize configures
     * callbacks first.
     */
    public void initialize() {
        setupBillingClient();
    }
    /**
     * Ends the connection so the next startConnectionIfNeeded builds a fresh client; the purchase
     * and product maps keep their contents.
     */
    private void dispose(){
        if(mBillingClient != null)
        {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Returns the Status ordinal, which stays 0 while setup is in progress.
     */
    public int getInitializeStatus() {
        return mInitializeStatus.ordinal();
    }

    public int getRequestProductInfoStatus() {
        return mDownloadStatus.ordinal();
    }

    public int getPurchaseStatus() {
        return mPurchaseStatus.ordinal();
    }

    public int getConsumeStatus() {
        return mConsumeStatus.ordinal();
    }

    /**
     * True while any purchase is still in PENDING state.
     */
    public boolean hasPendingPurchase() {
        synchronized (mPendingPurchases) { return mPendingPurchases.size() > 0; }
    }

    /**
     * Runs three steps in order: connect, query in-app purchases, then query subscriptions. An
     * error in any step skips the remaining steps and marks setup Failed. The maps are cleared and
     * refilled only inside the subscription callback, so a failed run leaves the previous purchase
     * data in place.
     */
    private void setupBillingClient() {
        DebugUtil.Log.d(TAG, "setupBillingClient");
        // Reset before the async chain runs; onStart and onResume rely on this value to decide
        // whether to set up again.
        mInitializeStatus = Status.None;

        // 課金サービスと接続されているかチェックし、、
        // もし接続されていなければ接続を試みる。
        startConnectionIfNeeded().andThen(Completable.create(emitter -> {
            // 課金サービスに接続できたらインアップの購入履歴を取得
            PurchasesResponseListener listener = (billingResult, purchasesList) -> {
                // A non-OK code here ends the chain, so the subscription query never runs and no
                // maps change.
                int responseCode = billingResult.getResponseCode();

                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    mLastErrorCode = responseCode;
                    emitter.tryOnError(new RuntimeException("query inapp failed. responseCode = " + responseCode));
                } else {
                    synchronized (mLockObject) {
                        // Copied into a new list so the step below can read it from another
                        // callback.
                        mInAppPurchasesTemp = new ArrayList<>(purchasesList);
                    }
                    emitter.onComplete();
                }
            };

            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    listener);
        }).andThen(Completable.create(emitter -> {
            // 続いてサブスクの購入履歴を取得
            PurchasesResponseListener listener = (billingResult, purchasesList) -> {
                int responseCode = billingResult.getResponseCode();

                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    mLastErrorCode = responseCode;
                    emitter.tryOnError(new RuntimeException("query subs failed. responseCode = " + responseCode));
                } else {
                    // Clearing before refilling removes purchases the service no longer returns.
                    synchronized (mPurchases) { mPurchases.clear(); }
                    synchronized (mPendingPurchases) { mPendingPurchases.clear(); }
                    synchronized (mPurchasedSubs) { mPurchasedSubs.clear(); }
                    synchronized (mLockObject) {
                        if (mInAppPurchasesTemp != null && !mInAppPurchasesTemp.isEmpty()) {
                            // In-app results go in first with isQuerySubs false, so all of them
                            // land in mPurchases or mPendingPurchases.
                            handleQueryPurchases(mInAppPurchasesTemp, false);
                        }
                    }
                    if (purchasesList != null && !purchasesList.isEmpty()) {
                        handleQueryPurchases(purchasesList, true);
                    }

                    // 課金初期化完了
                    mInitializeStatus = Status.Success;
                    // Fires after every successful setup, including reruns triggered by onStart
                    // and onResume.
                    if(mCallback != null && mCallback.isReady()) {
                        mCallback.onInitialized();
                    }
                    emitter.onComplete();
                }
            };

            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    listener);
        })).subscribeOn(AndroidSchedulers.mainThread())).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // onStart and onResume retry setup after this, because the status is no longer
                // None.
                mInitializeStatus = Status.Failed;
            }
        });
    }

    /**
     * Routes queried purchases by state. For example, an acknowledged subscription goes to
     * mPurchasedSubs under its product ID. An unacknowledged subscription or any in-app purchase
     * goes to mPurchases under its transaction ID. A PENDING purchase of either type goes to
     * mPendingPurchases. Purchases in other states and purchases with no usable ID are dropped.
     */
    private void handleQueryPurchases(List<Purchase> purchases, boolean isQuerySubs) {
        for (Purchase purchase : purchases) {
            String txnId = getTransactionId(purchase);
            if (txnId == null || txnId.isEmpty()) {
                continue;
            }

            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Only the first product of a purchase is used, both here and in the other
                // lookups.
                String productId = purchase.getProducts().get(0);
                if (!isQuerySubs || !purchase.isAcknowledged()) { // 承認済みサブスク以外は全部ここに集める
                    synchronized (mPurchases) {
                        mPurchases.put(txnId, purchase);
                    }
                } else {
                    synchronized (mPurchasedSubs) {
                        mPurchasedSubs.put(productId, purchase);
                    }
                }
            }
            else if (purchaseState == Purchase.PurchaseState.PENDING) {
                synchronized (mPendingPurchases) {
                    mPendingPurchases.put(txnId, purchase);
                }
            }
        }
    }

    /**
     * Reuses a ready client and completes at once. A client that exists but is not ready is ended
     * and replaced. A new client reports setup failure through onSetupFailed and an error. A
     * disconnect after setup succeeded reaches an already completed emitter, where tryOnError does
     * nothing.
     */
    private Completable startConnectionIfNeeded() {
        return Completable.create(emitter -> {
            if (mBillingClient != null && !mBillingClient.isReady()) {
                mBillingClient.endConnection();
                mBillingClient = null;
            }

            if (mBillingClient == null) {
                // Needs the hook's Activity to be available when a new client is built.
                mBillingClient = BillingClient.newBuilder(mPluginHook.getActivity())
                        .setListener(PurchaseManager.getInstance())
                        .enablePendingPurchases()
                        .build();

                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        DebugUtil.Log.d(TAG, "onBillingSetupFinished.");

                        int responseCode = billingResult.getResponseCode();

                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            mLastErrorCode = responseCode;

                            if(mCallback != null && mCallback.isReady()) {
                                mCallback.onSetupFailed(responseCode, billingResult.getDebugMessage());
                            }
                            
                            emitter.tryOnError(new RuntimeException("billing setup failed. responseCode = " + responseCode));
                        } else {
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        DebugUtil.Log.d(TAG, "onBillingServiceDisconnected.");
                        emitter.tryOnError(new RuntimeException("billing service disconnected"));
                    }
                });
            } else {
                emitter.onComplete();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Clears registrations and fetched details together, so the lookups return null until products
     * are registered and fetched again.
     */
    @Override
    public void clearRequestProductInfo() {
        DebugUtil.Log.d(TAG, "clearRequestProductInfo.");
        mProductInAppList.clear();
        mProductSubsMap.clear();
        synchronized (mProductDetailsMap) {
            mProductDetailsMap.clear();
        }
    }
    @Override
    public void addRequestInAppProductInfo(String productId) {
        mProductInAppList.add(productId);
    }
    @Override
    public void addRequestSubsProductInfo(String productId, int group, int grade) {
        SubsParam p = new SubsParam();
        p.group = group;
        p.grade = grade;
        mProductSubsMap.put(productId, p);
    }

    @Override
    public void requestProductInfo(){
        DebugUtil.Log.d(TAG, "requestProductInfo");

        if(!checkAllFeatureSupported()) return;

        startConnectionIfNeeded()
                .andThen(requestProductInfo(BillingClient.ProductType.INAPP))
                .andThen(requestProductInfo(BillingClient.ProductType.SUBS))
                .andThen(completeRequestProductInfo())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        DebugUtil.Log.d(TAG, e.toString());
                    }
                });

    }

    /**
     * Checks every listed feature instead of stopping at the first failure. For example, two
     * unsupported features produce one onSetupFailed call whose message is both debug messages
     * joined with no separator.
     */
    public Boolean checkAllFeatureSupported(){
        Boolean suported = true;
        String err_message = "";
        for(String feature:CheckSupportedFeature){
            BillingResult br = mBillingClient.isFeatureSupported(feature);
            if(br.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED){
                suported = false;
                err_message += br.getDebugMessage();
            }
        }

        if(!suported && mCallback != null && mCallback.isReady()){
            mCallback.onSetupFailed(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,err_message);
        }

        return suported;
    }

    public void requestInAppProductInfo(){requestProductInfo(BillingClient.ProductType.INAPP);}

    public void requestSubsProductInfo(){requestProductInfo(BillingClient.ProductType.SUBS);}

    /**
     * The product list is snapshotted here from the current registrations. An empty list completes
     * without a query and leaves mDownloadStatus unchanged. For example, a successful in-app query
     * followed by an empty subscription list ends with Success, while a failed subscription query
     * ends with Failed.
     */
    private Completable requestProductInfo(final String productType) {
        DebugUtil.Log.d(TAG, "requestInAppProductInfo");

        mDownloadStatus = Status.None;

        // クエリパラメータ用のリストを作る。
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        if(productType.equals(BillingClient.ProductType.INAPP))
        {
            for (String id : mProductInAppList) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
            }
        }
        else{
            for (String id : mProductSubsMap.keySet()) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                );
            }
        }

        return Completable.create(emitter -> {
            if (productList.isEmpty()) {
                emitter.onComplete();
                return;
            }

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        int responseCode = billingResult.getResponseCode();

                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            mDownloadStatus = Status.Failed;
                            mLastErrorCode = responseCode;
                            if(mCallback != null && mCallback.isReady()) {
                                mCallback.onSetupFailed(responseCode, billingResult.getDebugMessage());
                            }
                            emitter.tryOnError(new RuntimeException("requestInAppProductInfo failed. responseCode = " + responseCode));
                        } else {
                            synchronized (mProductDetailsMap) {
                                for (ProductDetails details : productDetailsList) {
                                    // Keyed by product ID, so fetching a product again replaces
                                    // its earlier details.
                                    mProductDetailsMap.put(details.getProductId(), details);
                                }
                            }
                            mDownloadStatus = Status.Success;
                            emitter.onComplete();
                        }

                    }

            );
        });
    }

    /**
     * Reads under the map's monitor, because query callbacks write the map from another context.
     */
    private ProductDetails getProductDetails(String productId) {
        if (productId == null || productId.isEmpty()) {
            return null;
        }

        synchronized (mProductDetailsMap) {
            return mProductDetailsMap.get(productId);
        }
    }

    /**
     * A subscription is priced from the first pricing phase of the non-trial offer; for example, a
     * free trial offer followed by a paid base offer yields the base offer's formatted price. A
     * one-time product uses its one-time offer, and an unknown ID returns null.
     */
    public String getPrice(String productId) {
        if (productId == null || productId.isEmpty()) {
            return null;
        }

        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            if (mProductSubsMap.containsKey(productId)) {
                SubscriptionOfferDetails sod = getSubsOfferDetailsOriginal(productDetails);
                return sod.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            }
            else {
                return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        }

        return null;
    }
    public String getTitle(String productId) {
        if (productId == null || productId.isEmpty()) {
            return null;
        }

        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            return productDetails.getTitle();
        }

        return null;
    }
    public String getContent(String productId) {
        if (productId == null || productId.isEmpty()) {
            return null;
        }

        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            return productDetails.getDescription();
        }

        return null;
    }
    /**
     * Chooses the offer the same way as getPrice, so the currency always matches the price
     * returned there.
     */
    public String getPriceCurrencyCode(String productId) {
        if (productId == null || productId.isEmpty()) {
            return null;
        }

        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            if (mProductSubsMap.containsKey(productId)) {
                SubscriptionOfferDetails sod = getSubsOfferDetailsOriginal(productDetails);
                return sod.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
            }
            else {
                return productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
        }

        return null;
    }
    /**
     * If offer 0 starts with a zero-price phase it is treated as a trial and offer 1 is returned;
     * otherwise offer 0 is returned. A product with a trial therefore needs at least two offers.
     */
    public ProductDetails.SubscriptionOfferDetails getSubsOfferDetailsOriginal(ProductDetails productDetails) {
        int index = (getSubsOfferDetailsTrial(productDetails) != null) ? 1 : 0;
        return productDetails.getSubscriptionOfferDetails().get(index);
    }

    /**
     * Only offer 0 is examined, and it counts as a trial when its first pricing phase costs 0
     * micros.
     */
    public ProductDetails.SubscriptionOfferDetails getSubsOfferDetailsTrial(ProductDetails productDetails) {
        ProductDetails.SubscriptionOfferDetails sod = productDetails.getSubscriptionOfferDetails().get(0);
        if (sod.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() == 0){
            return sod;
        }
        return null;
    }

    /**
     * Builds a JSON object whose detail array has one entry per fetched product that is still
     * registered. The object is URL-encoded as UTF-8 and sent to onSetupFinished. If building or
     * encoding throws, the literal {} is sent unencoded.
     */
    private Completable completeRequestProductInfo() {
        return Completable.create(emitter -> {
            String productJson = "{}";
            synchronized (mProductDetailsMap) {
                try
                {
                    JSONArray productArray = new JSONArray();
                    for (Map.Entry<String, ProductDetails> entry : mProductDetailsMap.entrySet()) {
                        if (entry == null) { continue; }

                        String productId = entry.getKey();
                        // Details left over from IDs that are no longer registered are logged and
                        // left out of the JSON.
                        if (mProductInAppList.contains(productId) || mProductSubsMap.containsKey(productId)) {

                            ProductDetails productDetails = entry.getValue();
                            if (productDetails == null) { continue; }

                            // getPrice locks mProductDetailsMap again inside this block; Java
                            // monitors are reentrant, so this does not block.
                            DebugUtil.Log.d(TAG, String.format("%s:%s:%s", productDetails.getProductId(), productDetails.getName(), getPrice(productDetails.getProductId())));

                            JSONObject productInfo = new JSONObject();
                            productInfo.put("product_id", productDetails.getProductId());
                            productInfo.put("name", productDetails.getName());
                            productInfo.put("price", getPrice(productDetails.getProductId()));
                            productInfo.put("amount", getPriceAmount(productDetails.getProductId()));
                            productInfo.put("currency_code", getPriceCurrencyCode(productDetails.getProductId()));
                            productArray.put(productInfo);
                        }
                        else {
                            DebugUtil.Log.d(TAG, "Not in list" + productId + "\n" + entry.getValue());
                        }
                    }

                    JSONObject productsJson = new JSONObject();
                    productsJson.put("detail", productArray);
                    // URL encoding turns spaces into + and quotes into %22, so the receiver has to
                    // decode before parsing the JSON.
                    productJson = URLEncoder.encode(productsJson.toString(), "UTF-8");
                }
                catch (Exception e) {
                    DebugUtil.Log.d(TAG, "", e);
                }
            }

            if(mCallback != null && mCallback.isReady()) {
                mCallback.onSetupFinished(productJson);
            }
        });

    }

    /**
     * Returns the product type string from the fetched details, or null for an unknown or empty
     * ID.
     */
    public String getProductType(String productId) {
        if (productId == null || productId.isEmpty()) {
            return null;
        }

        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            return productDetails.getProductType();
        }

        return null;
    }

    /**
     * Converts micros to currency units; for example, 1990000 micros becomes 1.99. A subscription
     * uses the same offer and phase as getPrice, and an unknown ID returns 0.
     */
    public double getPriceAmount(String productId) {
        if (productId == null || productId.isEmpty()) {
            return 0;
        }

        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            long value = 0;
            if (mProductSubsMap.containsKey(productId)) {
                SubscriptionOfferDetails sod = getSubsOfferDetailsOriginal(productDetails);
                value = sod.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            }
            else {
                value = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            }
            return ((double)value) / 1000000.0;
        }

        return 0;
    }

    /**
     * Returns false only when no details are loaded for the ID. Otherwise it returns true at once,
     * and the outcome arrives later in mPurchaseStatus and the onPurchasesUpdated callbacks.
     */
    @Override
    public boolean buy(final String productId, final String accountId, final String profileId) {
        mPurchaseStatus = PurchaseStatus.None;

        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails == null) {
            mPurchaseStatus = PurchaseStatus.Failed;
            return false;
        }

        List<BillingFlowParams.ProductDetailsParams> detailsParams = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder detail = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

        SubsParam subsParam = mProductSubsMap.get(productId);
        if (subsParam != null) {
            // A subscription buys the free trial offer when offer 0 is one, and otherwise the base
            // offer.
            SubscriptionOfferDetails trialOffer = getSubsOfferDetailsTrial(productDetails);
            if (trialOffer == null) {
                trialOffer = getSubsOfferDetailsOriginal(productDetails);
            }
            detail.setOfferToken(trialOffer.getOfferToken());
        }
        detailsParams.add(detail.build());

        startConnectionIfNeeded().andThen(Completable.create(emitter -> {
            Activity activity = mPluginHook.getActivity();
            BillingFlowParams.Builder billingParamsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(detailsParams);

            // Null or empty account and profile IDs are left off the flow params.
            if (accountId != null && !accountId.isEmpty()) {
                billingParamsBuilder.setObfuscatedAccountId(accountId);
            }
            if (profileId != null && !profileId.isEmpty()) {
                billingParamsBuilder.setObfuscatedProfileId(profileId);
            }

            // サブスク購入切り替えの処理
            if (subsParam != null) {
                // Picks the first owned subscription, in insertion order, that is in the same
                // group as the product being bought but has a different ID. For example, owning
                // grade 1 and buying grade 2 in the same group uses IMMEDIATE_WITH_TIME_PRORATION.
                // Buying an equal or lower grade uses DEFERRED.
                String upgradeProductId = null;
                for (Map.Entry<String, Purchase> entry : mPurchasedSubs.entrySet()) {
                    String pid = entry.getKey();
                    SubsParam p = mProductSubsMap.get(pid);
                    if (!pid.equals(productId) && subsParam.group == p.group) {
                        upgradeProductId = pid;
                        break;
                    }
                }
                if (upgradeProductId != null) {
                    int replaceProrationMode = (subsParam.grade > mProductSubsMap.get(upgradeProductId).grade) ? BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION : BillingFlowParams.ProrationMode.DEFERRED;
                    billingParamsBuilder.setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(mPurchasedSubs.get(upgradeProductId).getPurchaseToken())
                                    .setReplaceProrationMode(replaceProrationMode)
                                    .build());
                }
            }

            BillingFlowParams billingParams = billingParamsBuilder.build();
            BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingParams);
            int responseCode = billingResult.getResponseCode();
            // On OK the status stays None until onPurchasesUpdated reports the result.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                mPurchaseStatus = PurchaseStatus.Failed;
                mLastErrorCode = responseCode;
            }
        }).subscribeOn(AndroidSchedulers.mainThread())).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Reached when the connection fails, so the flow never opens.
                mPurchaseStatus = PurchaseStatus.Failed;
            }
        });

        return true;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            mPurchaseStatus = PurchaseStatus.Success;
            if (purchases != null && !purchases.isEmpty()) {
                handleUpdatePurchase(purchases);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            mPurchaseStatus = PurchaseStatus.Canceled;
            if(mCallback != null && mCallback.isReady()) {
                mCallback.onPurchaseFailure("");
            }
        } else {
            mPurchaseStatus = PurchaseStatus.Failed;
            mLastErrorCode = responseCode;
            if(mCallback != null && mCallback.isReady()) {
                mCallback.onPurchaseFailure("");
            }
        }
    }

    /**
     * Purchased items go to mPurchases even when they are subscriptions, and consumePurchase later
     * moves them to mPurchasedSubs. A completed purchase also clears its PENDING entry. PENDING
     * reports deferred, UNSPECIFIED_STATE reports failure, and purchases with no usable ID are
     * skipped.
     */
    private void handleUpdatePurchase(@NonNull List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            String txnId = getTransactionId(purchase);
            if (txnId == null || txnId.isEmpty()) {
                continue;
            }

            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                synchronized (mPurchases) {
                    mPurchases.put(txnId, purchase);
                }
                synchronized (mPendingPurchases) {
                    mPendingPurchases.remove(txnId);
                }

                if(mCallback != null && mCallback.isReady()) {
                    mCallback.onPurchaseSuccess(txnId);
                }
            }
            else if (purchaseState == Purchase.PurchaseState.PENDING) {
                synchronized (mPendingPurchases) {
                    mPendingPurchases.put(txnId, purchase);
                }

                if(mCallback != null && mCallback.isReady()) {
                    mCallback.onPurchaseDeferred(txnId);
                }
            }
            else if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                if(mCallback != null && mCallback.isReady()) {
                    mCallback.onPurchaseFailure(txnId);
                }
            }
        }
    }

    /**
     * Prefers the order ID and falls back to the purchase token; returns null when both are null
     * or empty. Purchases without an order ID are therefore keyed by their token.
     */
    private String getTransactionId(Purchase purchase) {
        String txnId = purchase.getOrderId();
        if (txnId != null && !txnId.isEmpty()) {
            return txnId;
        }
        txnId = purchase.getPurchaseToken();
        if (txnId != null && !txnId.isEmpty()) {
            return txnId;
        }
        return null;
    }

    @Override
    public int getTransactionNum() {
        int size = 0;
        synchronized (mPurchases) { size = mPurchases.size(); }
        return size;
    }
    @Override
    public String getTransactionId(int index) {
        synchronized (mPurchases) {
            List<Purchase> values = new ArrayList<>(mPurchases.values());
            if (index < values.size()) {
                return getTransactionId(values.get(index));
            }
        }
        return null;
    }

    public int getPurchasedSubsTransactionNum() {
        int size = 0;
        synchronized (mPurchasedSubs) { size = mPurchasedSubs.size(); }
        return size;
    }
    /**
     * Order follows the first insertion of each product ID, because putting an existing key into a
     * LinkedHashMap keeps its position.
     */
    public String getPurchasedSubsTransactionId(int index) {
        synchronized (mPurchasedSubs) {
            List<Purchase> values = new ArrayList<>(mPurchasedSubs.values());
            if (index < values.size()) {
                return getTransactionId(values.get(index));
            }
        }
        return null;
    }

    /**
     * Looks only in mPurchases, so an acknowledged subscription held in mPurchasedSubs returns
     * null here and in the getters below.
     */
    public String getProductId(String txnId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(txnId);
            if (purchase != null) {
                return purchase.getProducts().get(0);
            }
        }
        return null;
    }
    public String getReceipt(String txnId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(txnId);
            if (purchase != null) {
                return purchase.getOriginalJson();
            }
        }
        return null;
    }
    /**
     * Returns an empty string, not null, when the transaction is unknown.
     */
    public String getSignature(String txnId) {
        String result = "";
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(txnId);
            if (purchase != null) {
                result = purchase.getSignature();
            }
        }
        return result;
    }
    public String getObfuscatedAccountId(String txnId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(txnId);
            if (purchase != null) {
                AccountIdentifiers ai = purchase.getAccountIdentifiers();
                if (ai != null) {
                    return ai.getObfuscatedAccountId();
                }
            }
        }

        return null;
    }
    public String getObfuscatedProfileId(String txnId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(txnId);
            if (purchase != null) {
                AccountIdentifiers ai = purchase.getAccountIdentifiers();
                if (ai != null) {
                    return ai.getObfuscatedProfileId();
                }
            }
        }

        return null;
    }
    /**
     * True only for a stored purchase with no order ID; an unknown transaction returns false.
     */
    public Boolean isPromotionCode(String txnId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(txnId);
            if (purchase != null) {
                String txnId2 = purchase.getOrderId();
                if (txnId2 == null || txnId2.isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A registered subscription is not sent to the service. It is moved from mPurchases to
     * mPurchasedSubs under its product ID, and the method returns with Success right away. An
     * in-app purchase is consumed asynchronously, so true only means the request started and
     * mConsumeStatus gives the result.
     */
    @Override
    public boolean consumePurchase(final String txnId) {
        mConsumeStatus = Status.None;

        Purchase purchase;
        String purchaseToken;
        String productId;
        synchronized (mPurchases) {
            purchase = mPurchases.get(txnId);
            if (purchase == null) {
                mConsumeStatus = Status.Failed;
                return false;
            }
            purchaseToken = purchase.getPurchaseToken();
            productId = purchase.getProducts().get(0);
        }
        // A purchase with no token cannot be consumed, so the call fails without contacting the
        // service.
        if (purchaseToken == null) {
            mConsumeStatus = Status.Failed;
            return false;
        }

        if (mProductSubsMap.containsKey(productId)) {
            synchronized (mPurchases) {
                mPurchases.remove(txnId);
            }
            synchronized (mPurchasedSubs) {
                mPurchasedSubs.put(productId, purchase);
            }
            mConsumeStatus = Status.Success;
            return true;
        }

        startConnectionIfNeeded().andThen(Completable.create(emitter -> {
            ConsumeResponseListener listener = (billingResult, outToken) -> {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    mLastErrorCode = responseCode;
                    mConsumeStatus = Status.Failed;
                } else {
                    // Removed only on OK, so after a failed consume the purchase stays and
                    // consumePurchase can be called again for it.
                    synchronized (mPurchases) {
                        mPurchases.remove(txnId);
                    }
                    mConsumeStatus = Status.Success;
                }
            };

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            mBillingClient.consumeAsync(consumeParams, listener);
        }).subscribeOn(AndroidSchedulers.mainThread())).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                mConsumeStatus = Status.Failed;
            }
        });

        return true;
    }

    @Override
    public void restore(){
        DebugUtil.Log.d(TAG, "restore");
        Iterator<Map.Entry<String,Purchase>> itr;
        synchronized (mPurchasedSubs) {
            itr = mPurchasedSubs.entrySet().iterator();
            while(itr.hasNext())
            {
                Map.Entry<String,Purchase> item = itr.next();
                String id = getTransactionId(item.getValue());
                mCallback.onPurchaseRestore(id);
            }
        }

        mCallback.onRequestRestoreFinished();
    }

    /**
     * Compares with BillingResponseCode.OK, so any recorded non-OK code counts until clearError
     * runs.
     */
    public boolean isError() {
        return mLastErrorCode != BillingClient.BillingResponseCode.OK;
    }
    public int getErrorCode() {
        return mLastErrorCode;
    }
    public void clearError() {
        mLastErrorCode = BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void onDestroy() {
        destroyInstance();
    }

    @Override
    public void onStart() {
        if(this.mInitializeStatus != Status.None) {
            setupBillingClient();
        }
    }

    @Override
    public void onResume() {
        if(this.mInitializeStatus != Status.None) {
            setupBillingClient();
        }
    }

    @Override
    public void Initialize(
            String observer_class,
            String cbInitialized,
            String cbSetupFinished,
            String cbSetupFailed,
            String cbPurchaseSuccess,
            String cbPurchaseFailure,
            String cbPurchaseRestore,
            String cbPurchaseDeferred,
            String cbRequestRestoreFinished,
            String cbRequestRestoreFailure) {
        dispose();
        mCallback.setRecieverClass(observer_class,
                cbInitialized,cbSetupFinished,cbSetupFailed,cbPurchaseSuccess,cbPurchaseFailure,
                cbPurchaseRestore,cbPurchaseDeferred,cbRequestRestoreFinished,cbRequestRestoreFailure);
        setupBillingClient();
    }

    @Override
    public String getTransactionString(final String txnId){
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(txnId);
            if (purchase != null) {
                return PurchaseToJson(txnId, purchase);
            }
        }
        synchronized (mPurchasedSubs) {
            // 購入済みサブスクからも検索する
            Iterator<Map.Entry<String, Purchase>> entries = mPurchasedSubs.entrySet().iterator();
            while(entries.hasNext()) {
                Map.Entry<String, Purchase> entry = entries.next();
                Purchase purchase = entry.getValue();
                String id = getTransactionId(purchase);
                if(id.equals(txnId)) {
                    return PurchaseToJson(id, purchase);
                }
            }
        }
        return null;
    }

    /**
     * Any exception while building the JSON is logged and null is returned, including one from a
     * purchase whose account identifiers are null.
     */
    public String PurchaseToJson(final String txnId, final Purchase purchase){
        if(purchase == null){
            return null;
        }

        JSONObject json_object = new JSONObject();
        try{
            String data = purchase.getOriginalJson();
            String signature = purchase.getSignature();

            // The raw purchase JSON and the signature are each Base64-encoded from their
            // getBytes() form, which on Android is UTF-8.
            String encode_data = com.calvotor.sgn.appmodulekit.iap.billing.util.Base64.encode(data.getBytes());
            String encode_signature = com.calvotor.sgn.appmodulekit.iap.billing.util.Base64.encode(signature.getBytes());

            // uniq_id carries the account ID attached at purchase time; the purchase needs account
            // identifiers for this line to succeed.
            json_object.put( "uniq_id", purchase.getAccountIdentifiers().getObfuscatedAccountId());
            json_object.put( "data", encode_data );
            json_object.put( "signature", encode_signature );
            json_object.put( "product_id", purchase.getProducts().get(0));
            json_object.put( "transaction_id", txnId );
            return json_object.toString();
        }
        catch (Exception e) {
            DebugUtil.Log.w(TAG, "", e);
        }
       return null;
    }
}
