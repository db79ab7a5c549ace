/*
 * Robolectric tests of Sns's static share and install-check calls. Each test builds a fresh
 * GameActivity and calls Sns without giving it a context. It then reads the intent Sns started
 * back from that activity's shadow and checks its action, type, extras, package and component.
 */
package com.calvotor.sxc.sxcsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.calvotor.ErrorGameReset.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SnsTest {
    private GameActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private Intent nextStarted() {
        // Robolectric removes each started intent it returns, so each share is read by its own
        // call, and the second share in a test gets a second call.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void checkInstallAcceptsNullAndInstalledPackagesOnly() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.sns";
        shadowOf(activity.getPackageManager()).installPackage(info);

        // A null name counts as installed; only the registered package passes, not an unknown one.
        assertTrue(Sns.checkInstall(null));
        assertTrue(Sns.checkInstall("com.example.sns"));
        assertFalse(Sns.checkInstall("com.example.missing"));
    }

    @Test
    public void filesGoAsContentUrisToOnePackage() {
        String shot = new File(activity.getFilesDir(), "shot.png").getPath();
        String external = new File(activity.getExternalFilesDir(null), "shot2.png").getPath();

        // The four slots after the class name take images and the last slot takes a video. The
        // empty and null slots are dropped, and with images present the video path is left out.
        Sns.share("Score 100", "com.example.sns", "com.example.sns.Post", shot, "", external, null, "/ignored.mp4");

        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals("image/*", intent.getType());
        assertEquals("Score 100", intent.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Each URI is the FileProvider authority, then the root the file sits under, then the file
        // name, in the order passed. The root is files for getFilesDir and external_files for
        // getExternalFilesDir.
        assertEquals(Arrays.asList(
                Uri.parse("content://com.calvotor.ErrorGameReset.fileprovider/files/shot.png"),
                Uri.parse("content://com.calvotor.ErrorGameReset.fileprovider/external_files/shot2.png")), uris);
        assertEquals("com.example.sns", intent.getPackage());
        assertEquals("com.example.sns.Post", intent.getComponent().getClassName());

        // FileProvider keeps its roots for the process, and each test has its own data folder, so
        // the video case shares this test.
        String video = new File(activity.getFilesDir(), "play.mp4").getPath();
        // No text, an empty class name and only a video give ACTION_SEND with one Uri extra
        // instead of a list. There is no EXTRA_TEXT and no component, though the package is still
        // set.
        Sns.share(null, "com.example.sns", "", null, null, null, null, video);

        intent = nextStarted();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals(Uri.parse("content://com.calvotor.ErrorGameReset.fileprovider/files/play.mp4"),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(intent.hasExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.sns", intent.getPackage());
        assertNull(intent.getComponent());
    }

    @Test
    public void textWithoutPackageGoesThroughChooser() {
        Sns.share("Hello", null, null, null, null, null, null, null);

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(intent.hasExtra(Intent.EXTRA_STREAM));
        // Intent has no value equality, so the two are compared through toUri(0); the cast shows
        // the extra holds one Intent rather than an array.
        assertEquals(intent.toUri(0), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INITIAL_INTENTS)).toUri(0));
    }
}
