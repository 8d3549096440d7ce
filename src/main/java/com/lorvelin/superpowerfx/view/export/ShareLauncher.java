package com.lorvelin.superpowerfx.view.export;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Starts the store and share screens of other apps from the given activity.
 */
public class ShareLauncher {
    private static final int shareRequestCode = 301;
    private final Activity activity;

    public ShareLauncher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when no store app is
     * installed.
     */
    public void openStore(String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public void openStorePage(String packageName) {
        openStore(packageName);
    }

    /**
     * Offers the video to other apps through a chooser. It is started for a result, so the
     * activity's onActivityResult runs when the user comes back.
     */
    public void share(File video) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        // A file Uri: BaseApplication's VM policy lets it leave the app.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
        activity.startActivityForResult(Intent.createChooser(intent, null), shareRequestCode);
    }
}
