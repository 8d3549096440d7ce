/*
 * Checks camera, microphone and, below Android 13, storage permissions for an activity, asks for
 * the missing ones, and turns the outcome into a PermissionResult. requestPermissions checks and,
 * if needed, asks with request code 172. The activity then passes the platform's reply to
 * onRequestPermissionsResult, which checks again and, on denial, builds a title and message for
 * the first denied permission. checkPermissions fills the shared deniedPermissions list and
 * allGranted flag that both steps read.
 */
package com.lorvelin.superpowerfx.view.record_video_activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.kujo.superpower.R;

import java.util.ArrayList;

public class PermissionRequester {
  private boolean allGranted = false;
  private AppCompatActivity activity;
  private final String[] requiredPermissions;
  private ArrayList<String> deniedPermissions = new ArrayList<>();

  PermissionRequester(AppCompatActivity activity) {
    this.activity = activity;
    // Android 13 (TIRAMISU) and later leave WRITE_EXTERNAL_STORAGE out of the request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requiredPermissions = new String[] {
          Manifest.permission.CAMERA,
          Manifest.permission.RECORD_AUDIO
      };
    }
    else {
      requiredPermissions = new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.CAMERA,
          Manifest.permission.RECORD_AUDIO
      };
    }
  }

  /**
   * Outcome of a check; title and message stay empty strings unless the result is built for a
   * denial.
   */
  public static class PermissionResult {
    private String title = "";
    private String message = "";
    private boolean granted;

    public PermissionResult(boolean granted) {
      this.granted = granted;
    }

    public PermissionResult(boolean granted, String title, String message) {
      this.granted = granted;
      this.title = title;
      this.message = message;
    }

    public String getTitle() {
      return title;
    }

    public String getMessage() {
      return message;
    }

    public boolean isGranted() {
      return this.granted;
    }
  }

  private boolean checkPermissions(String[] permissions) {
    // Cleared first so the list holds only this check's denials; the loop goes on after a denial
    // to collect every missing permission.
    deniedPermissions.clear();
    boolean allPermissionsGranted = true;
    for (String permission : permissions)
      if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
        deniedPermissions.add(permission);
        allPermissionsGranted = false;
      }
    allGranted = allPermissionsGranted;
    return allPermissionsGranted;
  }

  private PermissionResult buildDenialResult() {
    // Only the first denied permission, in the order checked, picks the text; a permission not
    // listed below gives empty strings.
    if (deniedPermissions.isEmpty())
      return new PermissionResult(false);
    String denied = deniedPermissions.get(0);
    String title = "";
    String message = "";
    if (denied.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      title = activity.getString(R.string.access_denied_storage_header);
      message = activity.getString(R.string.access_denied_storage_msg);
    }
    else if (denied.equals(Manifest.permission.CAMERA)) {
      title = activity.getString(R.string.access_denied_camera_header);
      message = activity.getString(R.string.access_denied_camera_msg);
    }
    else if (denied.equals(Manifest.permission.RECORD_AUDIO)) {
      title = activity.getString(R.string.access_denied_microphone_header);
      message = activity.getString(R.string.access_denied_microphone_msg);
    }
    return new PermissionResult(false, title, message);
  }

  PermissionResult requestPermissions() {
    boolean granted = checkPermissions(requiredPermissions);
    if (!granted)
      ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), 172);
    return new PermissionResult(granted);
  }

  public boolean getAllGranted() {
    return allGranted;
  }

  PermissionResult onRequestPermissionsResult(String[] permissions, int[] grantResults) {
    // Re-checks the real state of the returned permissions instead of reading grantResults. An
    // interrupted request returns none; then all required permissions are re-checked.
    allGranted = checkPermissions(permissions.length > 0 ? permissions : requiredPermissions);
    if (!allGranted)
      return buildDenialResult();
    return new PermissionResult(true);
  }
}
