/*
 * Checks that initializeChannel creates the notification channel with its fixed id, name,
 * description and high importance, and that a static flag stops it from creating the channel
 * again.
 */
package com.calvotor.ribbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.calvotor.ErrorGameReset.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PnoteSupportTest {

    @Test
    public void createsTheFixedChannelOnce() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Clears the static guard so the channel is created even if another test already created
        // it.
        PnoteSupport.isInitializeChannel = false;

        PnoteSupport.initializeChannel();

        NotificationChannel channel = manager.getNotificationChannel("com.calvotor.pnote.channel");
        assertEquals("プッシュ通知", channel.getName());
        assertEquals("プッシュ配信のお知らせです。", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        manager.deleteNotificationChannel("com.calvotor.pnote.channel");
        PnoteSupport.initializeChannel();
        // The deleted channel is not recreated, because the guard set by the first call turns the
        // second call into a no-op.
        assertNull(manager.getNotificationChannel("com.calvotor.pnote.channel"));
    }
}
