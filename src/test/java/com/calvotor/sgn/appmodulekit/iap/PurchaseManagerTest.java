/*
 * Tests PurchaseManager against PlayStore's billing emulation. Each test resets the store, builds
 * a three-product catalogue and starts GameActivity. It then drives Initialize, product requests,
 * buys, consumes and restores, running the main looper where results are posted. Messages to Unity
 * are read back from the UnityPlayer log in order, so an index such as get(2) counts past OnInit
 * and OnSetupFinished to the purchase reply.
 */
package com.calvotor.sgn.appmodulekit.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.calvotor.ErrorGameReset.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private ActivityController<GameActivity> game;
    private PurchaseManager manager;

    @Before
    public void startGame() {
        // Resets the store's catalogue, purchases and flags so no test sees another's state.
        PlayStore.reset();
        PlayStore.addInAppProduct("gem100", "100 Gems", "A pouch of gems", 1990000, "USD");
        // vip.basic has a free trial and vip.gold has none; prices are in millionths, so 4990000
        // reads as $4.99.
        PlayStore.addSubscription("vip.basic", "VIP Basic", "Basic perks", 4990000, "USD", true);
        PlayStore.addSubscription("vip.gold", "VIP Gold", "All perks", 9990000, "USD", false);
        // setup runs create, start and resume, so the purchase plug-in is built and registered
        // before each test.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        manager = PurchaseManager.getInstance();
    }

    private void initialize() {
        manager.Initialize("IAP", "OnInit", "OnSetupFinished", "OnSetupFailed", "OnSuccess", "OnFailure",
                "OnRestore", "OnDeferred", "OnRestoreFinished", "OnRestoreFailure");
        // Billing answers are posted to the main looper; idle runs them so statuses and messages
        // are in place.
        idle();
    }

    private void requestProducts() {
        manager.clearRequestProductInfo();
        manager.addRequestInAppProductInfo("gem100");
        manager.addRequestSubsProductInfo("vip.basic", 1, 1);
        // Both subscriptions share group 1, with vip.gold at grade 2 over vip.basic's grade 1.
        manager.addRequestSubsProductInfo("vip.gold", 1, 2);
        manager.requestProductInfo();
        idle();
    }

    private String buy(String productId) {
        manager.buy(productId, "account-7", "profile-3");
        idle();
        // Reads the newest transaction. With none, max keeps the index at 0, which
        // getTransactionId answers with null, as the first test shows.
        return manager.getTransactionId(Math.max(0, manager.getTransactionNum() - 1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Each message to Unity is logged under UnityPlayer.TAG as observer.method(argument).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void initializeSplitsOwnedPurchasesIntoTransactionsAndOwnedSubscriptions() {
        // The flag is set for gem100 and vip.gold and unset for vip.basic. In-app purchases become
        // transactions either way. A subscription with the flag set goes to the owned list, and
        // one without it becomes a transaction.
        Purchase gem = PlayStore.addPurchase("gem100", true);
        Purchase newSub = PlayStore.addPurchase("vip.basic", false);
        Purchase ownedSub = PlayStore.addPurchase("vip.gold", true);

        initialize();

        assertEquals(PurchaseManager.Status.Success.ordinal(), manager.getInitializeStatus());
        assertEquals(Arrays.asList("IAP.OnInit()"), unityMessages());
        assertEquals(2, manager.getTransactionNum());
        assertEquals(gem.getOrderId(), manager.getTransactionId(0));
        assertEquals(newSub.getOrderId(), manager.getTransactionId(1));
        assertNull(manager.getTransactionId(2));
        assertEquals(1, manager.getPurchasedSubsTransactionNum());
        assertEquals(ownedSub.getOrderId(), manager.getPurchasedSubsTransactionId(0));
    }

    @Test
    public void failedSetupMarksFailedAndKeepsTheErrorUntilCleared() {
        // The setup answer is BILLING_UNAVAILABLE, and its numeric code, 3, appears in the message
        // Unity gets.
        PlayStore.setSetupResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);

        initialize();

        assertEquals(PurchaseManager.Status.Failed.ordinal(), manager.getInitializeStatus());
        assertEquals(Arrays.asList("IAP.OnSetupFailed(response code 3)"), unityMessages());
        assertTrue(manager.isError());
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, manager.getErrorCode());
        manager.clearError();
        assertFalse(manager.isError());
    }

    @Test
    public void productInfoReachesUnityWithPricesOfThePaidOffer() throws Exception {
        initialize();
        requestProducts();

        assertEquals(PurchaseManager.Status.Success.ordinal(), manager.getRequestProductInfoStatus());
        String message = unityMessages().get(1);
        assertTrue(message.startsWith("IAP.OnSetupFinished(%7B%22detail%22"));
        // Index 1 is the product reply after IAP.OnInit(). substring(20, length - 1) drops the 20
        // characters of IAP.OnSetupFinished( and the closing parenthesis, leaving URL-encoded JSON
        // with one detail per requested product.
        JSONObject json = new JSONObject(URLDecoder.decode(message.substring(20, message.length() - 1), "UTF-8"));
        assertEquals(3, json.getJSONArray("detail").length());

        assertEquals("$1.99", manager.getPrice("gem100"));
        assertEquals("100 Gems", manager.getTitle("gem100"));
        assertEquals("A pouch of gems", manager.getContent("gem100"));
        assertEquals("inapp", manager.getProductType("gem100"));
        // vip.basic lists its free-trial offer first; the price is the paid offer's.
        assertEquals("$4.99", manager.getPrice("vip.basic"));
        assertEquals("USD", manager.getPriceCurrencyCode("vip.basic"));
        assertEquals(4.99, manager.getPriceAmount("vip.basic"), 0.0001);
        assertEquals(9.99, manager.getPriceAmount("vip.gold"), 0.0001);
        // A product the request did not return gives null.
        assertNull(manager.getPrice("unknown"));
    }

    @Test
    public void unsupportedFeatureAbandonsTheProductRequest() {
        // With this feature reported as unsupported, requestProductInfo gives up: Unity gets
        // OnSetupFailed naming the feature, the status stays None, and no product data is stored.
        PlayStore.setFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE, false);
        initialize();

        requestProducts();

        assertEquals(Arrays.asList("IAP.OnInit()", "IAP.OnSetupFailed(subscriptionsUpdate is not supported.)"), unityMessages());
        assertEquals(PurchaseManager.Status.None.ordinal(), manager.getRequestProductInfoStatus());
        assertNull(manager.getTitle("gem100"));
    }

    @Test
    public void paidPurchaseBecomesAnOpenTransaction() throws Exception {
        initialize();
        requestProducts();
        // Makes the next purchase flow end paid; without it the flow ends canceled, as the next
        // test shows.
        PlayStore.payNextFlow();

        String txnId = buy("gem100");

        assertEquals(PurchaseManager.PurchaseStatus.Success.ordinal(), manager.getPurchaseStatus());
        // Index 2, since OnInit and OnSetupFinished come first; the argument is the new
        // transaction id.
        assertEquals("IAP.OnSuccess(" + txnId + ")", unityMessages().get(2));
        assertEquals("gem100", manager.getProductId(txnId));
        assertEquals("account-7", manager.getObfuscatedAccountId(txnId));
        assertEquals("profile-3", manager.getObfuscatedProfileId(txnId));
        assertFalse(manager.isPromotionCode(txnId));
        JSONObject receipt = new JSONObject(manager.getReceipt(txnId));
        assertEquals(txnId, receipt.getString("orderId"));

        // The transaction string bundles the account id as uniq_id, the receipt and signature in
        // Base64, the product id, and the transaction id.
        JSONObject json = new JSONObject(manager.getTransactionString(txnId));
        assertEquals("account-7", json.getString("uniq_id"));
        assertEquals(manager.getReceipt(txnId), new String(Base64.decode(json.getString("data"), Base64.DEFAULT)));
        assertEquals(manager.getSignature(txnId), new String(Base64.decode(json.getString("signature"), Base64.DEFAULT)));
        assertEquals("gem100", json.getString("product_id"));
        assertEquals(txnId, json.getString("transaction_id"));
    }

    @Test
    public void canceledAndFailedPurchasesReportFailure() {
        initialize();
        requestProducts();

        // No flow was set, so PlayStore cancels it: the status is Canceled, OnFailure has no
        // argument, and no transaction exists.
        buy("gem100");
        assertEquals(PurchaseManager.PurchaseStatus.Canceled.ordinal(), manager.getPurchaseStatus());
        assertEquals("IAP.OnFailure()", unityMessages().get(2));
        assertEquals(0, manager.getTransactionNum());

        // A product absent from the request makes buy return false at once, with Failed set
        // without running the looper.
        assertFalse(manager.buy("not.in.catalogue", null, null));
        assertEquals(PurchaseManager.PurchaseStatus.Failed.ordinal(), manager.getPurchaseStatus());
    }

    @Test
    public void pendingPurchaseIsDeferredUntilPaid() {
        initialize();
        requestProducts();
        // The next flow ends pending: Unity gets OnDeferred, and no transaction exists until the
        // store completes the purchase.
        PlayStore.holdNextFlowPending();

        buy("gem100");
        assertTrue(manager.hasPendingPurchase());
        assertEquals(0, manager.getTransactionNum());
        assertTrue(unityMessages().get(2).startsWith("IAP.OnDeferred("));

        PlayStore.completePendingPurchases();
        idle();
        assertFalse(manager.hasPendingPurchase());
        assertEquals(1, manager.getTransactionNum());
        // Completion arrives as message 3, an OnSuccess for what is now the single transaction.
        assertEquals("IAP.OnSuccess(" + manager.getTransactionId(0) + ")", unityMessages().get(3));
    }

    @Test
    public void subscriptionOfTheSameGroupReplacesTheOwnedOne() {
        // The flag is set, so vip.basic starts in the owned list.
        PlayStore.addPurchase("vip.basic", true);
        initialize();
        requestProducts();

        // Grade 2 over grade 1: the old subscription ends at once.
        PlayStore.payNextFlow();
        buy("vip.gold");
        // Pause and resume make the manager query purchases again, which is when the replaced
        // vip.basic leaves the owned list.
        game.pause().resume();
        idle();
        assertEquals(0, manager.getPurchasedSubsTransactionNum());

        // Back to grade 1: deferred, so the owned grade 2 stays.
        manager.consumePurchase(manager.getTransactionId(0));
        PlayStore.payNextFlow();
        buy("vip.basic");
        game.pause().resume();
        idle();
        // Two transactions after resume: vip.gold, returned from the owned list as in the consume
        // test, and the new vip.basic.
        assertEquals(2, manager.getTransactionNum());
    }

    @Test
    public void consumeGoesThroughBillingForInAppAndMovesSubscriptionsToOwned() {
        initialize();
        requestProducts();
        PlayStore.payNextFlow();
        String gem = buy("gem100");
        PlayStore.payNextFlow();
        String sub = buy("vip.gold");

        // An in-app consume goes through billing, so its status is read after idle.
        assertTrue(manager.consumePurchase(gem));
        idle();
        assertEquals(PurchaseManager.Status.Success.ordinal(), manager.getConsumeStatus());
        // A subscription consume completes at once, with no looper run, and moves the transaction
        // to the owned list.
        assertTrue(manager.consumePurchase(sub));
        assertEquals(0, manager.getTransactionNum());
        assertEquals(sub, manager.getPurchasedSubsTransactionId(0));
        // The purchase query after resume lists the owned subscription as a transaction again.
        game.pause().resume();
        idle();
        assertEquals(1, manager.getTransactionNum());
        assertEquals(sub, manager.getTransactionId(0));

        // A second consume of the same gem finds no transaction, so it returns false and sets
        // Failed.
        assertFalse(manager.consumePurchase(gem));
        assertEquals(PurchaseManager.Status.Failed.ordinal(), manager.getConsumeStatus());
    }

    @Test
    public void ownedSubscriptionsAreRestoredAndFoundByTransactionId() throws Exception {
        Purchase basic = PlayStore.addPurchase("vip.basic", true);
        Purchase gold = PlayStore.addPurchase("vip.gold", true);
        initialize();

        // restore sends its messages without a looper run: one OnRestore per owned subscription in
        // store order, then OnRestoreFinished.
        manager.restore();

        assertEquals(Arrays.asList("IAP.OnInit()", "IAP.OnRestore(" + basic.getOrderId() + ")",
                "IAP.OnRestore(" + gold.getOrderId() + ")", "IAP.OnRestoreFinished()"), unityMessages());
        // Owned subscriptions are found by transaction id too, with the store's original JSON and
        // signature in Base64; an unknown id gives null.
        JSONObject json = new JSONObject(manager.getTransactionString(gold.getOrderId()));
        assertEquals("vip.gold", json.getString("product_id"));
        assertEquals(gold.getOriginalJson(), new String(Base64.decode(json.getString("data"), Base64.DEFAULT)));
        assertEquals(gold.getSignature(), new String(Base64.decode(json.getString("signature"), Base64.DEFAULT)));
        assertNull(manager.getTransactionString("unknown"));
    }

    @Test
    public void lifecycleRedoesSetupOnlyAfterInitializeAndDestroyEndsTheConnection() throws Exception {
        // Lifecycle events before Initialize leave setup undone, so the status stays None.
        game.pause().stop().start().resume();
        idle();
        assertEquals(PurchaseManager.Status.None.ordinal(), manager.getInitializeStatus());

        initialize();
        PlayStore.addPurchase("gem100", false);
        // After Initialize, resume sets billing up again: a second OnInit is sent, and the
        // purchase added meanwhile becomes a transaction.
        game.pause().resume();
        idle();
        assertEquals(1, manager.getTransactionNum());
        assertEquals(Arrays.asList("IAP.OnInit()", "IAP.OnInit()"), unityMessages());

        // Reads the private mBillingClient by reflection to check the connection after destroy.
        Field client = PurchaseManager.class.getDeclaredField("mBillingClient");
        client.setAccessible(true);
        BillingClient connected = (BillingClient) client.get(manager);
        // destroy reaches the manager through GameActivity.onDestroy and the hook; the client ends
        // its connection and the field is cleared.
        game.pause().stop().destroy();
        assertFalse(connected.isReady());
        assertNull(client.get(manager));
    }
}
