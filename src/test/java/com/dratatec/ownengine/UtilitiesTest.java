/*
 * Exercises the OwnUtilities singleton against the test's Robolectric activity: strings saved
 * under two ids, image downloads and the callbacks they answer through, the installed-package
 * check and text sharing.
 */
package com.dratatec.ownengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class UtilitiesTest extends EngineTest {
    private final OwnUtilities utilities = OwnUtilities.getInstance();

    @Test
    public void saveAndLoadKeepOneStringPerFacebookAndGoogleId() {
        utilities.doSave("fb1", "level 3", "g1");
        // Saving again under the same Facebook id but another Google id keeps the first string, so
        // the key is the pair of ids.
        utilities.doSave("fb1", "level 7", "g2");
        assertEquals("level 3", utilities.doLoad("fb1", "g1"));
        assertEquals("level 7", utilities.doLoad("fb1", "g2"));
        // A Facebook id paired with a Google id it was never saved under loads an empty string,
        // not null.
        assertEquals("", utilities.doLoad("fb2", "g1"));
    }

    @Test
    public void downloadedImagesReachTheGameAsABGRPixels() throws Exception {
        File file = File.createTempFile("image", ".png");
        Bitmap image = Bitmap.createBitmap(new int[] {0xFF112233, 0x80445566}, 2, 1, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file URI lets the download methods read the local PNG without a server.
        String url = file.toURI().toString();
        utilities.downloadImageFromLink(url);
        // Element 2 of the callback's arguments carries the pixels: row 0 is {width, height} and
        // row 1 the pixels, where ARGB 0xFF112233 (A FF, R 11, G 22, B 33) arrives as 0xFF332211
        // with red and blue swapped.
        int[][] data = (int[][]) await("onSuccessDownloadImage")[2];
        assertArrayEquals(new int[] {2, 1}, data[0]);
        assertEquals(0xFF332211, data[1][0]);

        utilities.downloadImageFromLink2(url);
        await("onSuccessDownloadImage2");
        utilities.downloadImageFromLink3(url);
        await("onSuccessDownloadImage3");
    }

    @Test
    public void aFailedDownloadReachesTheFailureCallbacks() throws Exception {
        // A URI to a file that does not exist fails each variant; the second and third hand the
        // URL back as argument 1.
        String url = new File("missing.png").toURI().toString();
        utilities.downloadImageFromLink(url);
        await("onFailedDownloadImage");
        utilities.downloadImageFromLink2(url);
        assertEquals(url, await("onFailedDownloadImage2")[1]);
        utilities.downloadImageFromLink3(url);
        assertEquals(url, await("onFailedDownloadImage3")[1]);

        // A readable file that is not an image still fails, so decoding, not only fetching, leads
        // to the failure callback.
        File page = File.createTempFile("page", ".html");
        Files.write(page.toPath(), "<html></html>".getBytes("UTF-8"));
        utilities.downloadImageFromLink(page.toURI().toString());
        await("onFailedDownloadImage");
    }

    @Test
    public void isInstallAppFindsAnInstalledPackageByName() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        // Robolectric's shadow package manager registers the package, so only that name is
        // reported as installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(utilities.isInstallApp(activity, "com.example.other"));
        assertFalse(utilities.isInstallApp(activity, "com.example.none"));
    }

    @Test
    public void shareTextStartsASendIntentForResult2102() {
        utilities.shareText("my score");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2102, started.requestCode);
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals("text/plain", started.intent.getType());
        assertEquals("my score", started.intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
