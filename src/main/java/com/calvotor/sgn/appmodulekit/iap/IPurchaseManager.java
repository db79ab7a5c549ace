/*
 * The calls Unity's scripts make on the purchase module, in this order: Initialize first, then a
 * product request built with clear, add and requestProductInfo, then buy, then reading or closing
 * the resulting transactions by id. Results come back later as messages to the named callbacks.
 */
package com.calvotor.sgn.appmodulekit.iap;

/**
 * The in-app purchase calls that Unity's scripts make.
 */
public interface IPurchaseManager {
    /**
     * Each cb name is a method on the Unity object observer_class; the tests see messages such as
     * IAP.OnInit().
     */
    void Initialize(String observer_class,
                    String cbInitialized,
                    String cbSetupFinished,
                    String cbSetupFailed,
                    String cbPurchaseSuccess,
                    String cbPurchaseFailure,
                    String cbPurchaseRestore,
                    String cbPurchaseDeferred,
                    String cbRequestRestoreFinished,
                    String cbRequestRestoreFailure);

    void clearRequestProductInfo();

    void addRequestInAppProductInfo(String productId);

    void addRequestSubsProductInfo(String productId, int group, int grade);

    void requestProductInfo();

    boolean buy(String productId, String accountId, String profileId);

    int getTransactionNum();

    String getTransactionId(int index);

    String getTransactionString(String txnId);

    boolean consumePurchase(String txnId);

    void restore();
}
