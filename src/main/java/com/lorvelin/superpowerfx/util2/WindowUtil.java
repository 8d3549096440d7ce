package com.lorvelin.superpowerfx.util2;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class WindowUtil {
    /**
     * Below KitKat there is no sticky immersive flag, so only the navigation and status bars are
     * hidden.
     */
    public static void setImmersive(Activity activity) {
        boolean immersiveStickySupported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
        int flags = immersiveStickySupported ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Shows dialog in fullscreen mode
     */
    public static void showFullscreenDialog(androidx.appcompat.app.AlertDialog dialog, Activity activity) {
        // The window is made unfocusable before show() so that showing it does not take focus from
        // the immersive activity; focus is given back only after the activity's system UI flags
        // are copied onto the dialog.
        try {
            //Set the dialog to not focusable
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        //Show the dialog!
        try {
            dialog.show();
        } catch (Exception e) {
            // A failed show is only reported; the flag steps below still run.
            timber.log.Timber.e(e);
        }

        try {
            //Copy the activity's system ui visibility to the dialog
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());
            //Clear the not focusable flag from the window
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
