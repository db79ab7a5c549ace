/*
 * Forwards in-app-purchase events to a Unity scene object through UnityPlayer.UnitySendMessage.
 * setRecieverClass stores the target object name and one method name per event, then marks the
 * instance ready. Each on* method sends its payload string to its stored method, or an empty
 * string for events without data. Every send uses these stored names, which are unset until
 * setRecieverClass runs, so callers should check isReady before dispatching.
 */
package com.calvotor.sgn.appmodulekit.iap;

import com.calvotor.sgn.sgnfw.common.DebugLog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPCallbackUnity {

    private static String TAG = "Unity:IAP";

    /**
     * Becomes true only in setRecieverClass and is never reset here, so calling it again just
     * overwrites the stored names.
     */
    private boolean mReady = false;
    private String mUnityObserver;
    private String mCbInitialized;
    private String mCbSetupFinished;
    private String mCbSetupFailed;
    private String mCbPurchaseSuccess;
    private String mCbPurchaseFailure;
    private String mCbPurchaseRestore;
    private String mCbPurchaseDeferred;
    private String mCbRequestRestoreFinished;
    private String mCbRequestRestoreFailure;

    /**
     * The arguments map in order to the callbacks for initialized, setup finished, setup failed,
     * purchase success, purchase failure, restore, deferred, restore-request finished and
     * restore-request failure.
     */
    public void setRecieverClass(String _unity_observer,
                                 String cb_init,
                                 String cb_setup_fin,
                                 String cb_setup_fail,
                                 String cb_pur_success,
                                 String cb_pur_fail,
                                 String cb_pur_restore,
                                 String cb_pur_defer,
                                 String cb_resfin,
                                 String cb_resfail) {
        mUnityObserver = _unity_observer;
        mCbInitialized = cb_init;
        mCbSetupFinished = cb_setup_fin;
        mCbSetupFailed = cb_setup_fail;
        mCbPurchaseSuccess = cb_pur_success;
        mCbPurchaseFailure = cb_pur_fail;
        mCbPurchaseRestore = cb_pur_restore;
        mCbPurchaseDeferred = cb_pur_defer;
        mCbRequestRestoreFinished = cb_resfin;
        mCbRequestRestoreFailure = cb_resfail;
        DebugLog.d(TAG, "Observer name = " + mUnityObserver);
        mReady = true;
    }

    public boolean isReady() {
        return mReady;
    }

    public void onInitialized() {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbInitialized, "");
    }

    public void onSetupFinished(String payload) {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbSetupFinished, payload);
    }

    /**
     * Only the message text reaches Unity; the numeric code is not included in the message.
     */
    public void onSetupFailed(int err_code, String err_message) {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbSetupFailed, err_message);
    }

    public void onPurchaseSuccess(String sku) {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseSuccess, sku);
    }

    public void onPurchaseFailure(String sku) {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseFailure, sku);
    }

    public void onPurchaseDeferred(String sku) {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseDeferred, sku);
    }

    public void onPurchaseRestore(String sku) {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseRestore, sku);
    }

    public void onRequestRestoreFinished() {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbRequestRestoreFinished, "");
    }

    public void onRequestRestoreFailure() {
        UnityPlayer.UnitySendMessage(mUnityObserver, mCbRequestRestoreFailure, "");
    }

    /**
     * Builds an object with product_id and transaction_id keys. For example, sku "gem_100" and id
     * "T1" give {"product_id":"gem_100","transaction_id":"T1"}. A JSONException is only printed,
     * and the method still returns whatever was added.
     */
    String toJson(String sku, String trans_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("product_id", sku);
            jsonObject.put("transaction_id", trans_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
