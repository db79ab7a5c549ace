/*
 * A single Robolectric test that drives the game the way Unity's scripts do. It covers the
 * notification channel, checking for and sharing to installed apps, the purchase flow against
 * PlayStore, and an ad connect against a local AdServer. After each step it runs the main looper,
 * because results arrive as posted tasks. It then prints the messages sent to Unity, read back
 * from the UnityPlayer log.
 */
package com.calvotor.ErrorGameReset;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.calvotor.ribbon.PnoteSupport;
import com.calvotor.sgn.appmodulekit.iap.PurchaseManager;
import com.calvotor.sxc.sxcsns.Sns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jp.jalvevik.sdk.FailConnectReason;
import jp.jalvevik.sdk.JalveVik;
import jp.jalvevik.sdk.JalveVikListener;
import standin.AdServer;

/**
 * Starts the game's activity and makes the calls Unity's scripts make, printing what comes back.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        // setup runs create, start and resume, so the plug-ins exist and have had their lifecycle
        // calls.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        PnoteSupport.initializeChannel();
        // Reads back, by its fixed id, the channel that initializeChannel created.
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("com.calvotor.pnote.channel");
        System.out.println("Channel: " + channel.getId() + " / " + channel.getName() + " / "
                + channel.getDescription() + " / importance " + channel.getImportance());

        PackageInfo sns = new PackageInfo();
        sns.packageName = "com.example.sns";
        // Registers the package with the shadow package manager so checkInstall sees it as
        // installed; the missing name is never registered.
        shadowOf(activity.getPackageManager()).installPackage(sns);
        System.out.println("checkInstall(com.example.sns) = " + Sns.checkInstall("com.example.sns"));
        System.out.println("checkInstall(com.example.missing) = " + Sns.checkInstall("com.example.missing"));

        // Two small files under the activity's files directory serve as the images to share.
        String shot1 = screenshot(activity, "shot1.png");
        String shot2 = screenshot(activity, "shot2.png");
        // With a target named, this prints the intent started for it. With null target names, the
        // next share starts a chooser, and its wrapped intent is read from EXTRA_INTENT.
        Sns.share("I scored 100!", "com.example.sns", "com.example.sns.PostActivity", shot1, shot2, null, null, null);
        print("Shared to one app", shadowOf(activity).getNextStartedActivity());
        Sns.share("I scored 100!", null, null, shot1, shot2, null, null, null);
        // getNextStartedActivity consumes each started intent, so each call reads the share just
        // made.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println("Shared through " + chooser.getAction());
        print("  with", chooser.getParcelableExtra(Intent.EXTRA_INTENT));

        // The store's console holds one in-app product and one subscription with a free trial.
        PlayStore.addInAppProduct("gem100", "100 Gems", "A pouch of gems", 1990000, "USD");
        // Prices are in millionths of a unit: 4990000 shows as $4.99, as PurchaseManagerTest
        // asserts.
        PlayStore.addSubscription("vip.monthly", "VIP", "Monthly perks", 4990000, "USD", true);
        PurchaseManager iap = PurchaseManager.getInstance();
        iap.Initialize("IAPObserver", "OnInitialized", "OnSetupFinished", "OnSetupFailed", "OnPurchaseSuccess",
                "OnPurchaseFailure", "OnPurchaseRestore", "OnPurchaseDeferred", "OnRestoreFinished", "OnRestoreFailure");
        // Purchase results are posted to the main looper, so each step runs it before reading a
        // status.
        runMainLooper();
        System.out.println("Initialize status: " + iap.getInitializeStatus());
        iap.clearRequestProductInfo();
        iap.addRequestInAppProductInfo("gem100");
        // Group 1, grade 1; the group and grade let a later subscription in the same group replace
        // this one.
        iap.addRequestSubsProductInfo("vip.monthly", 1, 1);
        iap.requestProductInfo();
        runMainLooper();
        System.out.println("Product info status: " + iap.getRequestProductInfoStatus() + "; vip.monthly: "
                + iap.getTitle("vip.monthly") + " / " + iap.getContent("vip.monthly") + " / " + iap.getPrice("vip.monthly")
                + " / " + iap.getPriceAmount("vip.monthly") + " " + iap.getPriceCurrencyCode("vip.monthly")
                + " / " + iap.getProductType("vip.monthly"));
        // Bought without a profile id; the account id becomes the transaction's uniq_id.
        iap.buy("gem100", "player-42", null);
        runMainLooper();
        System.out.println("Purchase status: " + iap.getPurchaseStatus() + ", transactions: " + iap.getTransactionNum());
        iap.restore();
        // restore is read without running the looper; PurchaseManagerTest shows its messages
        // arrive at once.
        printUnityMessages();

        // The ad server's stand-in holds the game's app: a reward zone and an interstitial zone,
        // and two networks, the first of which the SDK does not know.
        try (AdServer adServer = new AdServer()) {
            // Zones come back only for the ids connect asks for. In the network order, adcolony
            // maps to AdNetType.UNKNOWN and maio maps to MAIO.
            adServer.register("game-app", "game-key", new JSONArray()
                    .put(new JSONObject().put("zone_id", "reward-zone").put("ad_type", "REWARD").put("maio", "maio-reward"))
                    .put(new JSONObject().put("zone_id", "interstitial-zone").put("ad_type", "INTERSTITIAL").put("maio", "maio-inter")),
                    new JSONObject().put("order", new JSONArray().put("adcolony").put("maio")).put("maio_id", "maio-game"));
            // JalveVikConnect reads this property on its worker thread, so it must be set before
            // connect.
            System.setProperty("jalvevik.server.url", adServer.getUrl());

            JalveVik.connect(activity, "game-app", "game-key", Arrays.asList("reward-zone", "interstitial-zone"),
                    new JalveVikListener() {
                        @Override
                        public void onConnectFailed(FailConnectReason reason) {
                            System.out.println("Ads: connect failed, " + reason + ": " + JalveVik.getLastErrorMessage());
                        }

                        @Override
                        public void onVideoAdsAvailabilityChange(String zoneId, boolean isAvailable) {
                            System.out.println("Ads: " + zoneId + " available = " + isAvailable);
                        }

                        @Override
                        public void onVideoAdsFinished(String zoneId, boolean isCompleted) {
                            System.out.println("Ads: " + zoneId + " finished, watched to the end = " + isCompleted);
                        }
                    }, JalveVik.TYPE_UNITY);
            // Waits up to 500 rounds of 10 ms, about five seconds, running the main looper each
            // round so the posted connect result takes effect.
            for (int i = 0; i < 500 && !JalveVik.isConnect(); i++) {
                Thread.sleep(10);
                runMainLooper();
            }
            System.out.println("Ads: connected = " + JalveVik.isConnect() + ", SDK " + JalveVik.getVersion()
                    + ", reward-zone ready = " + JalveVik.isReady("reward-zone"));
            JalveVik.showReward("reward-zone");
            System.out.println("Ads: showInterstitial(reward-zone), a reward zone:");
            JalveVik.showInterstitial("reward-zone");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoAdsSdk")) {
                System.out.println("Ads: the SDK logs " + item.msg);
            }
        }
    }

    /** Runs what the plug-ins posted to the main thread, as Unity's player does between frames. */
    private static void runMainLooper() {
        // idle runs every task already due on the main looper; the messages those tasks sent to
        // Unity are printed afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        printUnityMessages();
    }

    /**
     * Index of the first unprinted log entry; it is static, so it persists across calls and each
     * message is printed once.
     */
    private static int unityMessagesPrinted = 0;

    private static void printUnityMessages() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
        for (; unityMessagesPrinted < messages.size(); unityMessagesPrinted++) {
            System.out.println("Unity receives " + messages.get(unityMessagesPrinted).msg);
        }
    }

    private static String screenshot(GameActivity activity, String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        return file.getPath();
    }

    private static void print(String label, Intent intent) {
        // Prints the share intent's action, MIME type, target, text and attached file URIs.
        System.out.println(label + ": " + intent.getAction() + " " + intent.getType() + " to " + intent.getComponent()
                + " package " + intent.getPackage() + " text \"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\" streams "
                + intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
