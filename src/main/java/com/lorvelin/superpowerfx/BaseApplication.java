/*
 * Sets up app-wide services once the application is created. It starts the SoundManager with the
 * application context, gets the FfmpegController instance, and starts Mobile Ads initialization,
 * which logs the status it returns. It then installs a new VM policy.
 */
package com.lorvelin.superpowerfx;

import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.util.SoundManager;
import com.google.android.gms.ads.MobileAds;

import timber.log.Timber;

public class BaseApplication extends MultiDexApplication {

    private SoundManager soundManager;
    private FfmpegController ffmpegController;

    @Override
    public void onCreate() {
        super.onCreate();

        soundManager = SoundManager.init(getApplicationContext());
        initFfmpegController();
        MobileAds.initialize(this, status -> Timber.d(status.toString()));

        // The builder sets no detections or penalties, so this replaces the VM policy in effect
        // with one that checks nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    private void initFfmpegController() {
        ffmpegController = FfmpegController.getInstance();
    }
}
