/*
 * Bridges native code to platform services: save-data load and store through OwnSaveData, image
 * downloads whose results return through native callbacks, an installed-app check and a text share
 * sheet. Each download starts its own thread, decodes the image, converts it with
 * AssetsLoader.convertBmp and reports to a native success or failure callback on that thread. The
 * three download variants differ only in which callback pair they use and whether the failure
 * carries the URL. Everything that needs an activity takes it from OwnGameController.Instance, so
 * a controller and an initialised AssetsLoader must exist first.
 */
package com.dratatec.ownengine;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Keep;

import com.dratatec.ownengine.io.AssetsLoader;
import com.dratatec.ownengine.io.OwnSaveData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@Keep
public class OwnUtilities {
    /**
     * Created lazily on the first getInstance call and then kept.
     */
    private static OwnUtilities Instance;

    public static OwnUtilities getInstance() {
        if (Instance == null) Instance = new OwnUtilities();
        return Instance;
    }

    private OwnUtilities() {

    }

    /**
     * A new OwnSaveData is built on each call from the two ids; nothing is cached here between
     * load and save.
     */
    public String doLoad(String facebookId, String googleId) {
        return new OwnSaveData(OwnGameController.Instance.getActivity(),facebookId,googleId).load();
    }

    public void doSave(String facebookId, String dataToSave, String googleId) {
        new OwnSaveData(OwnGameController.Instance.getActivity(),facebookId,googleId).save(dataToSave);
    }

    public native void onSuccessDownloadImage(String url, int[][] imageData);

    public native void onSuccessDownloadImage2(String url, int[][] imageData);

    public native void onSuccessDownloadImage3(String url, int[][] imageData);

    public native void onFailedDownloadImage();

    public native void onFailedDownloadImage2(String url);

    public native void onFailedDownloadImage3(String url);

    public void downloadImageFromLink(final String urlString) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap result = null;
                try {
                    InputStream inputStream = new URL(urlString).openStream();
                    // decodeStream returns null for data it cannot decode, which is reported as a
                    // failure. Any exception other than an IOException escapes the thread, and then
                    // neither callback fires.
                    result = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (result == null) throw new IOException("not an image: " + urlString);
                    // convertBmp recycles the decoded bitmap, so it must not be used after this
                    // call.
                    OwnUtilities.this.onSuccessDownloadImage(urlString, AssetsLoader.getInstance().convertBmp(result));

                    return;

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

                // Reached only after an IOException, including the one thrown above for data that
                // would not decode.
                OwnUtilities.this.onFailedDownloadImage();
            }
        }).start();
    }

    /**
     * Same flow as downloadImageFromLink, but the failure callback receives the URL.
     */
    public void downloadImageFromLink2(final String urlString) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap result = null;
                try {
                    InputStream inputStream = new URL(urlString).openStream();
                    result = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (result == null) throw new IOException("not an image: " + urlString);
                    OwnUtilities.this.onSuccessDownloadImage2(urlString, AssetsLoader.getInstance().convertBmp(result));

                    return;

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

                OwnUtilities.this.onFailedDownloadImage2(urlString);
            }
        }).start();
    }

    /**
     * Same flow again, with the third callback pair.
     */
    public void downloadImageFromLink3(final String urlString) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap result = null;
                try {
                    InputStream inputStream = new URL(urlString).openStream();
                    result = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (result == null) throw new IOException("not an image: " + urlString);
                    OwnUtilities.this.onSuccessDownloadImage3(urlString, AssetsLoader.getInstance().convertBmp(result));

                    return;

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

                OwnUtilities.this.onFailedDownloadImage3(urlString);
            }
        }).start();
    }

    /**
     * The uri argument is a package name; getPackageInfo throws NameNotFoundException when no such
     * package is installed, and that becomes false.
     */
    public boolean isInstallApp(OwnActivity activity, String uri) {
        PackageManager pm = activity.getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }
    public void shareText(String txt){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
        sendIntent.setType("text/plain");
        // Any result comes back to the activity under request code 2102.
        OwnGameController.Instance.getActivity().startActivityForResult(sendIntent, 2102);
    }
}
